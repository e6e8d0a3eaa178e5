/*
 * Builds a new task and adds it to the WAITING queue with relative priority 0.
 */
package mellevex.util;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;
import mellevex.taskd.Queue;
import mellevex.taskd.TaskObject;
import mellevex.taskd.Taskd;

import java.util.concurrent.atomic.AtomicLong;

public class CreateTaskFile
    {
    private static final AtomicLong counter = new AtomicLong();

    public static boolean createTask(String name, String command, TaskType type, TimeType time, TaskCollapseType collapse, String jobId)
        {
        int relpri = 0;
        // Unique per call: current milliseconds, process id and a per-process counter joined by
        // dashes.
        String taskId = System.currentTimeMillis() + "-" + ProcessHandle.current().pid() + "-" + counter.incrementAndGet();
        // relpri is 0 here, so the name ends in R0000; %04d pads the number to four digits.
        String taskName = name + "." + taskId + "." + type + "." + time.getTimeMode() + "." + collapse + ".R" + String.format("%04d", relpri);
        TaskObject task = new TaskObject(taskName);
        // Written as Properties text, then serialized again by getContent before storage.
        task.loadFromTaskContent("COMMAND=" + command + "\nTYPE=" + type + "\nTIMEMODE=" + time.getTimeMode() + "\nCOLLAPSE=" + collapse + "\nJOBID=" + jobId + "\nRETRY=0\n");
        // The script name given to storage is the command's first space-separated word; priority
        // and relative priority are both 0.
        return Taskd.getStorage().addTask(Queue.WAITING, taskName, task.getContent(), command.split(" ")[0], "", "", jobId, "", taskId, "", "", "", 0, relpri);
        }
    }
