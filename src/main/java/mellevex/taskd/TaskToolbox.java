/*
 * Records whether this JVM runs the task daemon; Taskd.main sets the flag.
 */
package mellevex.taskd;

public class TaskToolbox
    {
    static boolean inTaskdVM = false;

    public static boolean isInTaskdVM()
        {
        return inTaskdVM;
        }
    }
