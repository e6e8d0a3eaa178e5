/*
 * Shared utilities: level-prefixed logging to standard error, stack-trace formatting, escaping of
 * values for single-quoted SQL literals, file writing, recursive deletion, and running an external
 * command while capturing its output. The file, deletion and command helpers log failures or
 * return them as values instead of throwing.
 */
package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

public class Helper
    {
    private static void log(String level, String msg)
        {
        // Every log call ends here as "LEVEL message"; stack traces span several lines.
        System.err.println(level + " " + msg);
        }

    public static void DEBUG(String msg)
        {
        log("DEBUG", msg);
        }

    public static void DEBUG(String where, String msg)
        {
        log("DEBUG", where + ": " + msg);
        }

    public static void INFOLOG(String msg)
        {
        log("INFO", msg);
        }

    public static void ERRORLOG(String msg)
        {
        log("ERROR", msg);
        }

    public static void ERRORLOG(String where, String msg)
        {
        log("ERROR", where + ": " + msg);
        }

    public static void EXCEPTIONLOG(Throwable th)
        {
        log("EXCEPTION", throwable2String(th));
        }

    public static void defaultCatch(Throwable th)
        {
        log("ERROR", throwable2String(th));
        }

    public static String toString(Exception ex)
        {
        return ex.toString();
        }

    public static String throwable2String(Throwable th)
        {
        StringWriter text = new StringWriter();
        th.printStackTrace(new PrintWriter(text));
        return text.toString();
        }

    public static String sqlEncode(String s)
        {
        // Backslashes are doubled first, then single quotes; for example it's becomes it''s. A
        // null argument throws NullPointerException.
        return s.replace("\\", "\\\\").replace("'", "''");
        }

    public static void writeTextFile(String path, String text)
        {
        try
            {
            // Creates the file or replaces its content, encoded as UTF-8.
            Files.writeString(Paths.get(path), text);
            }
        catch (IOException ex)
            {
            ERRORLOG("writeTextFile " + path, toString(ex));
            }
        }

    public static void removeDirectoryRecursively(String path)
        {
        try (Stream<Path> files = Files.walk(Paths.get(path)))
            {
            // Reverse path order puts each child before its parent, so directories are empty when
            // deleted; the result of each delete is not checked.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        catch (IOException ex)
            {
            ERRORLOG("removeDirectoryRecursively " + path, toString(ex));
            }
        }

    public static RunCommandResult runCommandEx(String[] cmd, File dir)
        {
        try
            {
            // Standard error goes to a temp file, so standard output can be read to the end
            // without the two pipes blocking each other.
            File error = File.createTempFile("runCommand", ".err");
            try
                {
                Process process = new ProcessBuilder(cmd).directory(dir).redirectError(error).start();
                // Reads standard output fully before waiting, decoded with the platform charset.
                String output = new String(process.getInputStream().readAllBytes());
                int exitCode = process.waitFor();
                return new RunCommandResult(exitCode, output, Files.readString(error.toPath()));
                }
            finally
                {
                // The temp file is removed whether the run succeeded or not.
                error.delete();
                }
            }
        catch (Exception ex)
            {
            // Any failure, such as a program that cannot be started, gives exit code -1 and the
            // exception text as the error output.
            return new RunCommandResult(-1, "", toString(ex));
            }
        }
    }
