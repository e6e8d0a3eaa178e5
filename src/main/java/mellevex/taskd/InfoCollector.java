/*
 * Keeps a task list per queue behind one lock; Taskd records failed tasks here.
 */
package mellevex.taskd;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class InfoCollector
    {
    private final Map<Queue, List<TaskObject>> tasks = new EnumMap<>(Queue.class);

    public synchronized void addTask(TaskObject task, Queue queue)
        {
        tasks.computeIfAbsent(queue, q -> new ArrayList<>()).add(task);
        }

    public synchronized List<TaskObject> getTasks(Queue queue)
        {
        // Returns a copy, so callers can change the list without touching the collector; an
        // unknown queue gives an empty list.
        return new ArrayList<>(tasks.getOrDefault(queue, new ArrayList<>()));
        }
    }
