/*
 * Task daemon entry point: it starts the substitute RMI object, has storage fill its info objects,
 * then polls the WAITING queue about once a second forever. Each waiting task is loaded and run.
 * It is then deleted on success, moved to FAILED and recorded in the info collector on failure, or
 * otherwise saved back with its raised retry count. The storage is created once, lazily, and
 * shared.
 */
package mellevex.taskd;

import java.sql.SQLException;

public class Taskd
    {
    private static final int SUSPENDED_LIMIT = 1000;
    private static final InfoCollector infoCollector = new InfoCollector();
    private static Storage storage;

    public static TaskObject createTaskObjectFromName(String name)
        {
        return new TaskObject(name);
        }

    public static InfoCollector getInfoCollector()
        {
        return infoCollector;
        }

    public static synchronized Storage getStorage()
        {
        // Created on first use under the class lock; if construction throws SQLException, it
        // becomes IllegalStateException and storage stays null, so the next call tries again.
        if (storage == null)
            {
            try
                {
                storage = new MySQLStorage();
                }
            catch (SQLException ex)
                {
                throw new IllegalStateException(ex);
                }
            }
        return storage;
        }

    public static void runWaitingTasks()
        {
        // A null array means nothing runs in this pass.
        String[] names = getStorage().getTaskNamesFromQueue(Queue.WAITING, 0, true);
        if (names == null)
            return;
        for (String name : names)
            {
            TaskObject task = createTaskObjectFromName(name);
            task.loadFromTaskContent(getStorage().readTask(Queue.WAITING, name));
            int result = task.run();
            // Results other than 0 and -1 fall to the last branch, which writes back the content
            // with its incremented RETRY.
            if (result == 0)
                getStorage().deleteTask(Queue.WAITING, name);
            else if (result == -1)
                {
                getStorage().moveTask(Queue.WAITING, name, Queue.FAILED, name);
                getInfoCollector().addTask(task, Queue.FAILED);
                }
            else
                getStorage().modifyContent(name, task.getContent());
            }
        }

    public static void main(String[] args) throws InterruptedException
        {
        TaskToolbox.inTaskdVM = true;
        RmiSubstituteIfaceObject.main(args);
        // Stops the RMI object when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(RmiSubstituteIfaceObject::stop));
        getStorage().fillInfoObjects(SUSPENDED_LIMIT);
        while (true)
            {
            runWaitingTasks();
            // An interrupt during the sleep throws out of main and ends the loop.
            Thread.sleep(1000);
            }
        }
    }
