/*
 * Runs the MOVE_LATE_OBJECT task end to end against real directories and the database. setUp wipes
 * and rebuilds the temp, image-temp and repository trees named by environment variables. It writes
 * a DICOM dump, a UID map, a modification file and a moveto control file keyed by the old study
 * UID, and empties TASKQUEUE and REFCOUNT. Each test builds objects with the external dump2dcm
 * tool, queues tasks through CreateTaskFile and runs Taskd.runWaitingTasks. It then checks the
 * queues, dcmdump output of the stored files, the UID map and the REFCOUNT rows left behind.
 */
package cases;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.Queue;
import mellevex.taskd.Storage;
import mellevex.taskd.Taskd;
import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;
import org.junit.Before;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;

import static org.junit.Assert.*;

public class MoveLateObjectTest {

    /**
     * The study UID the late objects carry in their dump; NEW is the study they must end up in.
     */
    private static final String OLD = "1.2.3";
    private static final String NEW = "9.8.7";
    private final Path tmp = Paths.get(IMEnvBase.getEnv("TMP"));
    private final Path imageTmp = Paths.get(IMEnvBase.getEnv("IMAGE_TMP"));
    private final Path repo = Paths.get(IMEnvBase.getEnv("DICOM_REPOSITORY"));
    private final Storage storage = Taskd.getStorage();

    @Before
    public void setUp() throws Exception {
        // Clears all three trees so files left by an earlier run can neither satisfy nor break the
        // assertions.
        for (Path dir : new Path[]{tmp, imageTmp, repo}) {
            Helper.removeDirectoryRecursively(dir.toString());
        }
        // m1/tmp holds the module-specific late object, and m2/NEW is the target directory the
        // first test reads back from.
        Files.createDirectories(repo.resolve("m1/tmp"));
        Files.createDirectories(repo.resolve("m2/" + NEW));
        Files.createDirectories(imageTmp);
        // The obsolete/OLD directory holds the object that the task finds only when run with -L.
        Files.createDirectories(tmp.resolve("obsolete/" + OLD));
        // The dump sets the study UID to OLD, with its own series and instance UIDs; the first
        // test expects both of those to gain entries in the uids file.
        Files.writeString(tmp.resolve("dump"), "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [1.2.3.4]\n(0020,000d) UI [" + OLD + "]\n(0020,000e) UI [1.2.3.1]\n");
        Files.writeString(tmp.resolve("uids"), OLD + "=" + NEW + "\n");
        // The modification file rewrites the patient name, which the first test then looks for in
        // every stored object.
        Files.writeString(tmp.resolve("mods"), "(0010,0010)=Moved^Patient\n");
        writeMoveTo("NewStudyUID=" + NEW + "\n");
        IMEnv.getDB().createStatement().executeUpdate("DELETE FROM TASKQUEUE");
        IMEnv.getDB().createStatement().executeUpdate("DELETE FROM REFCOUNT");
    }

    /**
     * Callers must end a non-empty prefix with a newline, or it merges with the UIDFile line; an
     * empty prefix leaves NewStudyUID out.
     */
    private void writeMoveTo(String newStudy) throws Exception {
        Files.writeString(tmp.resolve("moveto." + OLD), newStudy + "UIDFile=" + tmp.resolve("uids") + "\nModFile=" + tmp.resolve("mods") + "\n");
    }

    private void makeLateObject(Path path) {
        // A non-zero dump2dcm exit fails the test here, so later failures cannot come from a
        // missing input object.
        assertEquals(0, Helper.runCommandEx(new String[]{"dump2dcm", tmp.resolve("dump").toString(), path.toString()}, null).getExitCode());
    }

    /**
     * Options are appended verbatim and must start with a space; for example, queue("b.dcm", " -m
     * \"m1\"") queues cases.MoveLateObject -s "1.2.3" -f "b.dcm" -m "m1".
     */
    private void queue(String file, String options) {
        assertTrue(CreateTaskFile.createTask("MOVE_LATE_OBJECT", "cases.MoveLateObject -s \"" + OLD + "\" -f \"" + file + "\"" + options,
                TaskType.JavaClass, new TimeType(TimeType.TimeMode.normal), TaskCollapseType.Normal, "job"));
    }

    @Test
    public void movesLateObjectsToTheNewStudy() throws Exception {
        // The three objects cover the three source places: image temp with an OLD_ prefix, module
        // m1's tmp, and the unprefixed legacy directory.
        makeLateObject(imageTmp.resolve(OLD + "_a.dcm"));
        makeLateObject(repo.resolve("m1/tmp/" + OLD + "_b.dcm"));
        makeLateObject(tmp.resolve("obsolete/" + OLD + "/c.dcm"));
        // One REFCOUNT row per object; the test later expects the rows for a and b to be gone and
        // only c's to remain.
        IMEnv.getDB().createStatement().executeUpdate("INSERT INTO REFCOUNT VALUES ('STORESCPREG', '" + OLD + "_a.dcm', 'move_late_object'), "
                + "('STORESCPREG', 'm1_" + OLD + "_b.dcm', 'move_late_object'), ('STORESCPREG', '" + OLD + "_c.dcm', 'move_late_object')");
        queue("a.dcm", "");
        queue("b.dcm", " -m \"m1\"");
        queue("c.dcm", " -L");
        Taskd.runWaitingTasks();

        // Empty WAITING and FAILED queues show that all three tasks finished on the first run
        // without a retry.
        assertArrayEquals(new String[0], storage.getTaskNamesFromQueue(Queue.WAITING));
        assertArrayEquals(new String[0], storage.getTaskNamesFromQueue(Queue.FAILED));
        // Objects a and b keep their OLD_ prefix in the target study, while the legacy object is
        // stored as plain c.dcm.
        for (String stored : new String[]{OLD + "_a.dcm", OLD + "_b.dcm", "c.dcm"}) {
            String dump = Helper.runCommandEx(new String[]{"dcmdump", repo.resolve("m2/" + NEW + "/" + stored).toString()}, null).getOutput();
            assertTrue(dump, dump.contains("StudyInstanceUID") && dump.contains("[" + NEW + "]") && dump.contains("[Moved^Patient]"));
        }
        String uids = Files.readString(tmp.resolve("uids"));
        // Besides the original OLD=NEW line, the uids file must now map the dump's series and
        // instance UIDs.
        assertTrue(uids, uids.contains(OLD + "=" + NEW) && uids.contains("1.2.3.1=") && uids.contains("1.2.3.4="));
        // No leftover working directory may stay in TMP after the run.
        try (java.util.stream.Stream<Path> left = Files.list(tmp)) {
            assertFalse(left.anyMatch(path -> path.getFileName().toString().contains("workdir")));
        }
        ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT REFID FROM REFCOUNT");
        assertTrue(rs.next());
        assertEquals(OLD + "_c.dcm", rs.getString(1));
        assertFalse(rs.next());
    }

    @Test
    public void retriesFailsOrEndsByTheMoveToAndTheObject() throws Exception {
        makeLateObject(imageTmp.resolve(OLD + "_a.dcm"));
        // Without a NewStudyUID line the task is requeued rather than failed, which the RETRY=1
        // marker in its content shows.
        writeMoveTo("");
        queue("a.dcm", "");
        Taskd.runWaitingTasks();
        String[] waiting = storage.getTaskNamesFromQueue(Queue.WAITING);
        assertEquals(1, waiting.length);
        assertTrue(storage.readTask(Queue.WAITING, waiting[0]).contains("RETRY=1"));
        // Deletes the retried task so it does not run again with the next moveto.
        storage.deleteTask(Queue.WAITING, waiting[0]);

        // A NewStudyUID of 4.4.4 is not the NEW that the uids file maps OLD to, and this run must
        // put the task in FAILED.
        writeMoveTo("NewStudyUID=4.4.4\n");
        queue("a.dcm", "");
        Taskd.runWaitingTasks();
        assertEquals(1, storage.getTaskNamesFromQueue(Queue.FAILED).length);
        assertEquals(0, storage.getTaskNamesFromQueue(Queue.WAITING).length);

        // With a valid moveto but no such file, the task simply ends: WAITING stays empty and
        // FAILED still holds only the earlier task.
        writeMoveTo("NewStudyUID=" + NEW + "\n");
        queue("missing.dcm", "");
        Taskd.runWaitingTasks();
        assertEquals(0, storage.getTaskNamesFromQueue(Queue.WAITING).length);
        assertEquals(1, storage.getTaskNamesFromQueue(Queue.FAILED).length);
    }
}
