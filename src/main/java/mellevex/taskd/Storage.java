/*
 * Persistence operations on tasks kept in named queues: listing, reading, adding, moving, renaming
 * and deleting tasks, and changing their content or relative priority. Taskd gets one
 * implementation through getStorage and uses it to drain the WAITING queue. CreateTaskFile adds
 * new tasks through it.
 */
package mellevex.taskd;

public interface Storage
    {
    public String[] getTaskNamesFromQueue(Queue queue);
    /**
     * Taskd passes limit 0 with priority ordering and treats a null result as nothing to run.
     */
    public String[] getTaskNamesFromQueue(Queue queue, int limit, boolean orderByPriority);
    public boolean isTaskExists(Queue queue, String name);
    public String readTask(Queue fromQueue, String taskName);
    public boolean moveTask(Queue fromQueue, String fromName, Queue toQueue, String toName);
    public boolean deleteTask(Queue fromQueue, String taskName);
    public boolean addTask(Queue queue, String taskName, String content, String scriptName, String studyUID, String peer,
                           String jobid, String subjobid, String taskid, String pname, String pid, String accno, int pri, int relpri);
    public boolean modifyContent(String taskName, String content);
    public boolean fillInfoObjects(int suspendedLimit);
    public boolean delete(String jobid, String subjobid, String taskid, String exceptTasks);
    public boolean move(String jobid, String subjobid, String taskid, String exceptTasks, String fromQueues, Queue toQueue);
    public boolean changeRelPri(int relpri, String jobid, String subjobid, String taskid, String queues);
    public boolean renameTask(String fromName, String toName);
    }
