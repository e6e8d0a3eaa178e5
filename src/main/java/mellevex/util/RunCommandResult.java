/*
 * Immutable result of Helper.runCommandEx: exit code, captured standard output and standard error
 * text. Exit code -1 with the exception text as the error marks a command that could not be run.
 */
package mellevex.util;

public class RunCommandResult
    {
    private final int exitCode;
    private final String output;
    private final String error;

    public RunCommandResult(int exitCode, String output, String error)
        {
        this.exitCode = exitCode;
        this.output = output;
        this.error = error;
        }

    public int getExitCode()
        {
        return exitCode;
        }

    public String getOutput()
        {
        return output;
        }

    public String getError()
        {
        return error;
        }
    }
