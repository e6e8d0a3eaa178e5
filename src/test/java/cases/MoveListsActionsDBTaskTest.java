/*
 * Drives the MOVE_LISTS_ACTIONS_DB upgrade task through taskd. The task turns the XML lists and
 * actions in USERS into USERLIST rows and clears those columns, taking user IDs from a
 * MOVE_LISTS_ACTIONS_WORK table. The test seeds more users than TASK_WORK_LIMIT, so one run cannot
 * finish the work. It checks that converted users are emptied, an already converted user is
 * untouched and a malformed user stays queued in the work table. Once that user is repaired, a
 * second upgrade must drop the work table.
 */
package cases;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;
import com.erad.pacs.toolbox.MoveListsActionsToolbox;
import mellevex.imsession.IMEnv;
import mellevex.taskd.Queue;
import mellevex.taskd.Taskd;
import mellevex.util.CreateTaskFile;
import org.junit.Test;

import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.Assert.*;

public class MoveListsActionsDBTaskTest {

    /**
     * Reads the first column of the first row; the callers' count(*) queries always return exactly
     * one row.
     */
    private static int count(String query) throws Exception {
        ResultSet rs = IMEnv.getDB().createStatement().executeQuery(query);
        rs.next();
        return rs.getInt(1);
    }

    // the README's upgrade step, then taskd until the queue is empty
    private static void upgrade() throws Exception {
        CreateTaskFile.createTask("MOVE_LISTS_ACTIONS_DB", "cases.MoveListsActionsDBTask", TaskType.JavaClass, new TimeType(TimeType.TimeMode.normal), TaskCollapseType.Normal, "upgrade");
        // Caps the runs at ten so a task that keeps requeueing itself cannot loop forever; the
        // assertion after the loop then fails.
        for (int pass = 0; pass < 10 && Taskd.getStorage().getTaskNamesFromQueue(Queue.WAITING).length > 0; pass++) {
            Taskd.runWaitingTasks();
        }
        assertEquals(0, Taskd.getStorage().getTaskNamesFromQueue(Queue.WAITING).length);
    }

    @Test
    public void convertsUsersInBatchesThroughTaskd() throws Exception {
        Statement stmt = IMEnv.getDB().createStatement();
        // Drops the work table too, since the test creates it afresh from USERS.
        for (String query : new String[]{"DELETE FROM TASKQUEUE", "DELETE FROM USERS", "DELETE FROM USERLIST", "DROP TABLE IF EXISTS MOVE_LISTS_ACTIONS_WORK"}) {
            stmt.executeUpdate(query);
        }
        // 'bad' has unclosed XML that cannot convert, and 'done' has an empty list with NULL
        // actions and already owns a USERLIST row.
        StringBuilder users = new StringBuilder("INSERT INTO USERS VALUES ('bad', '<lists><list name=\"x\">', NULL), ('done', '<lists/>', NULL)");
        // The loop runs from 0 to TASK_WORK_LIMIT inclusive, giving LIMIT+1 convertible users, one
        // more than the limit, so the work needs more than one task pass.
        for (int i = 0; i <= MoveListsActionsToolbox.TASK_WORK_LIMIT; i++) {
            users.append(", ('u" + i + "', '<lists><list name=\"l\">a</list></lists>', '<actions><action name=\"act\">b</action></actions>')");
        }
        stmt.executeUpdate(users.toString());
        stmt.executeUpdate("INSERT INTO USERLIST VALUES ('done', 'list', 'kept', 'k')");
        // The work table lists every user, including 'bad' and 'done'.
        stmt.executeUpdate("CREATE TABLE MOVE_LISTS_ACTIONS_WORK AS SELECT USERID FROM USERS");
        upgrade();

        int converted = MoveListsActionsToolbox.TASK_WORK_LIMIT + 1;
        assertEquals(converted, count("SELECT count(*) FROM USERLIST WHERE USERID LIKE 'u%' AND LISTTYPE='list' AND NAME='l' AND CONTENT='a'"));
        assertEquals(converted, count("SELECT count(*) FROM USERLIST WHERE USERID LIKE 'u%' AND LISTTYPE='action' AND NAME='act' AND CONTENT='b'"));
        assertEquals(0, count("SELECT count(*) FROM USERS WHERE USERID LIKE 'u%' AND (LISTS IS NOT NULL OR ACTIONS IS NOT NULL)"));
        assertEquals(1, count("SELECT count(*) FROM USERLIST WHERE USERID='done'"));
        // 'done' keeps its single existing row, and its LISTS column is not cleared.
        assertEquals(1, count("SELECT count(*) FROM USERS WHERE USERID='done' AND LISTS IS NOT NULL"));
        assertEquals(1, count("SELECT count(*) FROM MOVE_LISTS_ACTIONS_WORK WHERE USERID='bad'"));

        // Repairing 'bad' lets the next upgrade empty the work table, after which the table itself
        // must be gone.
        stmt.executeUpdate("UPDATE USERS SET LISTS='<lists/>' WHERE USERID='bad'");
        upgrade();
        assertEquals(0, count("SELECT count(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND TABLE_NAME='MOVE_LISTS_ACTIONS_WORK'"));
    }
}
