/*
 * Gives a running script the job id of the task it belongs to.
 */
package mellevex.taskd;

public interface IMScriptContext
    {
    public String getJobId();
    }
