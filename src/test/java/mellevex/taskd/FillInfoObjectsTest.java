/*
 * Checks Storage.fillInfoObjects against a task-count limit. It creates three MOVE_LATE_OBJECT
 * tasks, one per job, moves one to FAILED and suspends the other two. With a limit of 1, the two
 * suspended tasks exceed it: an admin-group taskd-suspended-gui message reports the count, and
 * those tasks are not collected one by one, while the failed task is. With a limit of 2, the
 * message is gone and both suspended tasks are collected.
 */
package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;
import mellevex.imsession.IMEnv;
import mellevex.util.CreateTaskFile;
import org.junit.Test;

import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.Assert.*;

public class FillInfoObjectsTest
    {
    private static boolean collected(Queue queue, String study)
        {
        // A match needs both the study, compared with get1PST, and the display name of the
        // late-object task.
        return Taskd.getInfoCollector().getTasks(queue).stream().anyMatch(task -> study.equals(task.get1PST())
                && "Moves a late object received for a merged/split study to the result study".equals(task.getDisplayName()));
        }

    @Test
    public void fillInfoObjectsOverAndUnderTheLimit() throws Exception
        {
        Statement stmt = IMEnv.getDB().createStatement();
        stmt.executeUpdate("DELETE FROM TASKQUEUE");
        for (String study : new String[]{"1.1", "2.2", "3.3"})
            CreateTaskFile.createTask("MOVE_LATE_OBJECT", "cases.MoveLateObject -s \"" + study + "\" -f \"f\"", TaskType.JavaClass, new TimeType(TimeType.TimeMode.normal), TaskCollapseType.Normal, study);
        Storage storage = Taskd.getStorage();
        // The first argument is the job ID, which createTask set to the study, so only task 1.1
        // moves.
        storage.move("1.1", null, null, null, null, Queue.FAILED);
        // The queue filter is a quoted SQL literal and selects every task still waiting, here 2.2
        // and 3.3.
        storage.move(null, null, null, null, "'waiting'", Queue.SUSPENDED);

        assertTrue(storage.fillInfoObjects(1));
        ResultSet rs = stmt.executeQuery("SELECT TEXT, GROUPS FROM IMMESSAGE WHERE NAME='taskd-suspended-gui'");
        assertTrue(rs.next());
        // " 2 " is the number of suspended tasks, which is over the limit of 1.
        assertTrue(rs.getString(1), rs.getString(1).contains(" 2 "));
        assertEquals(com.erad.pacs.modules.gwt.session.user.Group.ADMIN_GROUP_ID, rs.getString(2));
        assertTrue(collected(Queue.FAILED, "1.1"));
        assertFalse(collected(Queue.SUSPENDED, "2.2"));

        assertTrue(storage.fillInfoObjects(2));
        assertFalse(stmt.executeQuery("SELECT 1 FROM IMMESSAGE WHERE NAME='taskd-suspended-gui'").next());
        assertTrue(collected(Queue.SUSPENDED, "2.2"));
        assertTrue(collected(Queue.SUSPENDED, "3.3"));
        }
    }
