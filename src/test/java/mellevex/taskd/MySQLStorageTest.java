/*
 * Exercises the Storage from Taskd directly against TASKQUEUE, which is emptied before each test.
 * Rows are added with addTask, then listing, existence, reading, moving, renaming, content
 * changes, deletion and priority rewriting are checked. Filter arguments to move, delete and
 * changeRelPri are SQL literals that carry their own quotes, such as "'2'" and "'waiting'". A
 * plain name such as "b'b" is passed unquoted, and the storage must still match it exactly.
 */
package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;
import mellevex.imsession.IMEnv;
import mellevex.util.CreateTaskFile;
import org.junit.Before;
import org.junit.Test;

import java.sql.ResultSet;

import static org.junit.Assert.*;

public class MySQLStorageTest
    {
    private final Storage storage = Taskd.getStorage();

    @Before
    public void clearQueue() throws Exception
        {
        IMEnv.getDB().createStatement().executeUpdate("DELETE FROM TASKQUEUE");
        }

    private void add(Queue queue, String name, String jobid, String subjobid, String taskid, int pri)
        {
        // The content is "content of " plus the name, so reads can be checked; the job, subjob and
        // task IDs and the priority are what the move and delete filters act on.
        assertTrue(storage.addTask(queue, name, "content of " + name, "script", null, null, jobid, subjobid, taskid, "", "", "", pri, 0));
        }

    @Test
    public void singleTasks()
        {
        add(Queue.WAITING, "a", "j", "s", "1", 5);
        add(Queue.WAITING, "b'b", "j", "s", "2", 1);
        add(Queue.WAITING, "c", "j", "s", "3", 3);
        // With a limit of 2, the names come back lowest priority value first: b'b (1), then c (3),
        // while a (5) is cut off.
        assertArrayEquals(new String[]{"b'b", "c"}, storage.getTaskNamesFromQueue(Queue.WAITING, 2, true));
        assertTrue(storage.isTaskExists(Queue.WAITING, "b'b"));
        assertFalse(storage.isTaskExists(Queue.FAILED, "a"));
        assertEquals("content of b'b", storage.readTask(Queue.WAITING, "b'b"));
        assertTrue(storage.moveTask(Queue.WAITING, "a", Queue.FAILED, "a2"));
        // Reading the old name after the move gives an empty string rather than failing.
        assertEquals("", storage.readTask(Queue.WAITING, "a"));
        assertTrue(storage.renameTask("a2", "a3"));
        assertTrue(storage.modifyContent("a3", "new content"));
        assertEquals("new content", storage.readTask(Queue.FAILED, "a3"));
        // modifyContent returns false for a name that no longer exists.
        assertFalse(storage.modifyContent("a", "x"));
        assertTrue(storage.deleteTask(Queue.FAILED, "a3"));
        assertFalse(storage.deleteTask(Queue.FAILED, "a3"));
        }

    @Test
    public void moveAndDeleteByJob()
        {
        add(Queue.WAITING, "t1", "j1", "s1", "1", 0);
        add(Queue.WAITING, "t2", "j1", "s1", "2", 0);
        add(Queue.FAILED, "t3", "j1", "s2", "3", 0);
        add(Queue.WAITING, "t4", "j2", "s1", "4", 0);
        // The fourth argument lists task IDs to leave out. Job j1's waiting tasks are t1 (ID 1)
        // and t2 (ID 2), so excluding '2' moves t1 alone, and t3 in FAILED is skipped by the
        // 'waiting' filter.
        assertTrue(storage.move("j1", null, null, "'2'", "'waiting'", Queue.SUSPENDED));
        assertArrayEquals(new String[]{"t1"}, storage.getTaskNamesFromQueue(Queue.SUSPENDED));
        assertTrue(storage.move("j1", "s1", "2", null, null, Queue.SUSPENDED));
        assertTrue(storage.isTaskExists(Queue.SUSPENDED, "t2"));
        // Excluding task ID 1 deletes t2 but spares t1.
        assertTrue(storage.delete("j1", "s1", null, "'1'"));
        assertFalse(storage.isTaskExists(Queue.SUSPENDED, "t2"));
        assertTrue(storage.isTaskExists(Queue.SUSPENDED, "t1"));
        // A job-only delete removes j1's tasks from every queue, t1 in SUSPENDED and t3 in FAILED,
        // and leaves j2's t4.
        assertTrue(storage.delete("j1", null, null, null));
        assertArrayEquals(new String[0], storage.getTaskNamesFromQueue(Queue.SUSPENDED));
        assertArrayEquals(new String[0], storage.getTaskNamesFromQueue(Queue.FAILED));
        assertArrayEquals(new String[]{"t4"}, storage.getTaskNamesFromQueue(Queue.WAITING));
        }

    @Test
    public void changeRelPriRewritesNameAndPriority() throws Exception
        {
        CreateTaskFile.createTask("T", "cases.MoveLateObject", TaskType.JavaClass, new TimeType(TimeType.TimeMode.normal), TaskCollapseType.Normal, "j1");
        add(Queue.WAITING, "other.1.2.3.4.R0000", "j2", "s", "t", 0);
        // For j1's waiting tasks, the R field at the end of the name becomes R0005 and TQPRI
        // becomes 5; the other job's task keeps its R0000 name.
        assertTrue(storage.changeRelPri(5, "j1", null, null, "'waiting'"));
        ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT TQNAME, TQPRI FROM TASKQUEUE WHERE TQJOBID='j1'");
        assertTrue(rs.next());
        assertTrue(rs.getString(1), rs.getString(1).matches("T\\.[^.]+\\.JavaClass\\.normal\\.Normal\\.R0005"));
        assertEquals(5, rs.getInt(2));
        assertTrue(storage.isTaskExists(Queue.WAITING, "other.1.2.3.4.R0000"));
        }
    }
