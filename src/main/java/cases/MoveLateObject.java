/*
 * Moves a DICOM object that arrived late for one study into the study named in that study's moveto
 * properties file under TMP. parseArguments fills the properties from command-line options.
 * runCommand reads and validates the moveto file and finds the late object. It then has the
 * external copyDicomFiles tool write a modified copy into a per-thread work directory while
 * holding a JVM-wide lock on the target study. Finally it hands that single file to
 * storeDICOMFile. cleanup later drops the object's STORESCPREG reference unless the legacy flag is
 * set, and getProperty exposes the study UID.
 */
package cases;

import mellevex.imsession.IMEnvBase;
import mellevex.repohandler.Repository;
import mellevex.repohandler.RepositoryHandler;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LockMgr;
import mellevex.util.ReferenceCounter;
import mellevex.util.RunCommandResult;
import mellevex.util.Syslog;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

public class MoveLateObject extends IMScript  {

    private static final String STUDY = "study";
    private static final String FILE = "file";
    private static final String MOUNT = "mount";
    private static final String SENDERDEVICE = "senderDevice";
    private static final String SENDERADDR = "senderAddr";
    private static final String SENDERAE = "senderAE";
    /**
     * Property keys shared by parseArguments, runCommand, cleanup and getProperty; the option
     * letter each one comes from is listed in parseArguments.
     */
    private static final String LEGACY = "legacy";

    /**
     * These are static, so the logger and lock manager are shared by every instance in the JVM;
     * per-study locks from LOCK_MGR therefore serialize concurrent runs that target the same
     * study.
     */
    private static Syslog GENLOGGER = new Syslog("MoveLateObject", 0, IMEnvBase.getEnv("LOG_FACILITY"));
    private static LockMgr LOCK_MGR = new LockMgr();
    /**
     * Timeout handed to LOCK_MGR.lock, 5 * 60 = 300, in whatever unit LockMgr expects.
     */
    private static long LOCK_TIMEOUT = 5 * 60L;

    @Override
    protected boolean parseArguments(String[] argv, Properties prpArgs) {
        // A null argv rejects the task outright and leaves prpArgs untouched.
        if (argv == null) {
            Helper.DEBUG("MoveLateObject.parseArguments", "argv is null");
            return false;
        }

        /*
            study: -s <StudyUID>
            file: -f <FileName>
            mount: -m <mountName>
            senderDevice: -H <senderDevice>
            senderAddr: -i <senderIP>
            senderAE: -a <senderAE>
            legacy: -L
         */

        boolean bReturn = true;
        try {
            // Letters followed by a colon take a value, so -s 1.2.3 stores study=1.2.3, while -L
            // takes none and only sets legacy to true.
            GetOpt   go   = new GetOpt(argv, "Lf:s:m:H:i:a:");
            String   opt  = null;
            while (null != (opt = go.getNextOption())) {
                if ("s".equals(opt)) {
                    prpArgs.setProperty(STUDY, go.getArgument());
                } else if ("f".equals(opt)) {
                    prpArgs.setProperty(FILE, go.getArgument());
                } else if ("m".equals(opt)) {
                    prpArgs.setProperty(MOUNT, go.getArgument());
                } else if ("H".equals(opt)) {
                    prpArgs.setProperty(SENDERDEVICE, go.getArgument());
                } else if ("i".equals(opt)) {
                    prpArgs.setProperty(SENDERADDR, go.getArgument());
                } else if ("a".equals(opt)) {
                    prpArgs.setProperty(SENDERAE, go.getArgument());
                } else if ("L".equals(opt)) {
                    prpArgs.setProperty(LEGACY, "true");
                } else {
                    // An unknown option marks the parse as failed, but the loop still reads the
                    // remaining options.
                    Helper.DEBUG("MoveLateObject.parseArguments", "unrecognized option " + opt);
                    bReturn = false;
                }
            }
            // GetOpt reports its own problems, such as a value missing after -s, through getError
            // rather than through the loop.
            if (0 != go.getError()) {
                Helper.DEBUG("MoveLateObject.parseArguments", "parseArgument error");
                bReturn = false;
            }
        } catch (Throwable th) {
            Helper.DEBUG("MoveLateObject.parseArguments", "parseArgument exception: " + th.toString());
            bReturn = false;
        }
        return bReturn;
    }
    
    /*
    Moves a late DICOM object received for an obsolete study to the actual resulting study.

        1. Read MOVETO file.
        2. Validate MOVETO file content.
        3. Locate the resulting study and the late object.
        4. Create a work directory and lock the resulting study.
        5. Write the file list for copyDicomFiles.
        6. Run copyDicomFiles, which writes the modified object to the work directory, and update the UID file.
        7. Store the modified object into the resulting study.
        8. Delete the work directory.
     */
    @Override
    protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {

        // Missing study or file returns 0, like the other parameter and file errors below that are
        // not logged as a retry.
        String study = prpArgs.getProperty(STUDY);
        if (study == null || study.isEmpty()) {
            GENLOGGER.syslog(3, "Error in parameters: Study missing");
            return 0;
        }
        String file = prpArgs.getProperty(FILE);
        if (file == null || file.isEmpty()) {
            GENLOGGER.syslog(3, "Error in parameters: File missing");
            return 0;
        }
        // The moveto file for the late object's study is TMP/moveto.<study>, e.g. moveto.1.2.3 for
        // study 1.2.3, and recRead loads it as properties.
        Path tempDir = Paths.get(IMEnvBase.getEnv("TMP"));
        Path moveToFile = tempDir.resolve("moveto." + study);
        IMProperties prpMoveTo = new IMProperties();

        // 1.
        if (!prpMoveTo.recRead(moveToFile.toString())) {
            GENLOGGER.syslog(3, "moveto file '" + moveToFile.toString() + "' does not exists or could not be loaded");
            return 0;
        }

        // 2.
        // NewStudyUID
        String newStudyUid = prpMoveTo.getProperty("NewStudyUID");
        // A missing NewStudyUID is the only content error that returns 1 with a retry message; a
        // missing UIDFile or ModFile returns 0.
        if (newStudyUid == null || newStudyUid.isEmpty()) {
            GENLOGGER.syslog(6, "moveto file '" + moveToFile.toString() + "' content is not valid : missing attribute NewStudyUID - retry");
            return 1;
        }
        // UIDFile
        String uidFileName = prpMoveTo.getProperty("UIDFile");
        if (uidFileName == null || uidFileName.isEmpty()) {
            GENLOGGER.syslog(3, "moveto file '" + moveToFile.toString() + "' content is not valid : missing attribute UIDFile");
            return 0;
        }
        // Relative names in the moveto file resolve against the process working directory.
        Path uidFile = Paths.get(uidFileName).toAbsolutePath();
        if (!Files.isRegularFile(uidFile)) {
            GENLOGGER.syslog(3, "UID file '" + uidFileName + "' does not exist");
            return 0;
        }
        // ModFile
        String modFileName = prpMoveTo.getProperty("ModFile");
        if (null == modFileName || modFileName.isEmpty()) {
            GENLOGGER.syslog(3, "moveto file '" + moveToFile.toString() + "' content is not valid : missing attribute ModFile");
            return 0;
        }
        Path modFile = Paths.get(modFileName).toAbsolutePath();

        if (!Files.isRegularFile(modFile)) {
            GENLOGGER.syslog(3, "Mod file '" + modFileName + "' does not exist");
            return 0;
        }
        GENLOGGER.syslog(7, "moveto file '" + moveToFile.toString() + "' validated: OK");

        // Touch the moveto, UID and mod files
        try {
            // All three files get the same current timestamp; an IOException skips the remaining
            // files but is otherwise ignored, so the move still proceeds.
            FileTime now = FileTime.from(Instant.now());
            Files.setLastModifiedTime(moveToFile, now);
            Files.setLastModifiedTime(uidFile, now);
            Files.setLastModifiedTime(modFile, now);
        } catch (IOException ignore) {
        }

        // 3.
        // Locate the new dicom study in the repository
        String newStudyDir = RepositoryHandler.getLocation(Repository.DICOM, newStudyUid);
        // When the target study is not in the repository, its own moveto file shows that it is
        // itself being moved, so the run continues; with neither, the run returns -1, the value
        // used with the 'fail' message.
        if (newStudyDir == null) {
            if (!Files.exists(tempDir.resolve("moveto." + newStudyUid))) {
                GENLOGGER.syslog(3, "Study " + newStudyUid + " could not be located in repository and has no 'moveto' file, probably gone - fail");
                return -1;
            }
            GENLOGGER.syslog(6, "Study " + newStudyUid + " could not be located in repository, but has a 'moveto' file - continue");
        }

        Path filePath;
        if ("true".equals(prpArgs.getProperty(LEGACY))) {
            filePath = tempDir.resolve("obsolete").resolve(study).resolve(file);
        } else if (prpArgs.containsKey(MOUNT)) {
            filePath = Paths.get(Repository.DICOM.getLocation()).toAbsolutePath().resolve(prpArgs.getProperty(MOUNT)).resolve("tmp").resolve(study + "_" + file);
        } else {
            filePath = Paths.get(IMEnvBase.getEnv("IMAGE_TMP")).toAbsolutePath().resolve(study + "_" + file);
        }
        if (!Files.isRegularFile(filePath)) {
            GENLOGGER.syslog(3, "Late object '" + filePath.toString() + "' does not exist");
            return 0;
        }

        // Declared outside the try so the finally block can remove the directory on every exit
        // after it is assigned, including the early returns.
        Path workDir = null;
        try {
            // 4.
            // Create an empty directory under TMP.
            // This has to be unique per target study and per thread within this JVM.
            // Get the thread id for easier multi-thread separation (same StudyUID and ThreadID should make it save to have a unique directory name)
            workDir = tempDir.resolve("moveto." + newStudyUid + ".workdir" + Thread.currentThread().getId());
            try {
                // createDirectory fails if the directory already exists, so a leftover directory
                // for this study and thread returns 1 instead of reusing it.
                Files.createDirectory(workDir);
            } catch (FileAlreadyExistsException e) {
                GENLOGGER.syslog(3, "Working directory '" + workDir.toString() + "' already exists - retry");
                return 1;
            } catch (IOException e) {
                GENLOGGER.syslog(3, "Working directory '" + workDir.toString() + "' could not be created - retry");
                return 1;
            }

            // Lock the target study
            if (!LOCK_MGR.lock(newStudyUid, LOCK_TIMEOUT)) {
                return 1;
            }
            try {

                // 5.
                // Create a filelist file in the work dir, for copyDicomFiles to process
                Path fileList = workDir.resolve("filelist");
                // The list holds a single line, the path of the late object.
                Helper.writeTextFile(fileList.toString(), filePath.toString() + "\n");

                // 6.
                // Process the object file with copyDicomFiles...
                String[] copyDicomFiles = new String[]{IMEnvBase.getEnv("UTILS_HOME") + "/bin/copyDicomFiles", "-d", workDir.toString(), "-f", fileList.toString(), "-l", uidFile.toString(), "-m", modFile.toString()};
                // copyDicomFiles writes the modified object into workDir using the UID file (-l)
                // and mod file (-m) from the moveto file; its standard output is captured in
                // resCopy and later replaces the UID file.
                RunCommandResult resCopy = Helper.runCommandEx(copyDicomFiles, null);
                if (resCopy.getExitCode() != 0) {
                    GENLOGGER.syslog(3, "Executing cmd " + Arrays.toString(copyDicomFiles) + " exited with error code " + resCopy.getExitCode() + "; [" + resCopy.getError() + "]");
                    return 1;
                }

                try {
                    // filelist must be gone before step 7, which takes the first entry in workDir
                    // as the new object, so a failed delete returns 1.
                    Files.deleteIfExists(fileList);
                } catch (IOException e) {
                    GENLOGGER.syslog(3, "Deleting '" + fileList.toString() + "' failed: " + e.toString());
                    return 1;
                }

                Helper.DEBUG("MoveLateObject:: copyDicomFiles output: [" + resCopy.getOutput() + "]");

                // Write the copyDicomFiles output to the work dir and move it atomically over the UID file
                Path wdirUidList = workDir.resolve("uidlist");
                try {
                    Helper.DEBUG("MoveLateObject:: writing copyDicomFiles output to " + wdirUidList.toString());
                    Helper.writeTextFile(wdirUidList.toString(), resCopy.getOutput());
                    Files.move(wdirUidList, uidFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    GENLOGGER.syslog(3, "Moving '" + wdirUidList.toString() + "' to '" + uidFile.toString() + "' failed: " + e.toString());
                    return 1;
                }
            } finally {
                // Released in finally so that every return inside steps 5 and 6 frees the study;
                // the store in step 7 runs without the lock.
                LOCK_MGR.release(newStudyUid);
            }

            // 7.
            // Store the new file...
            // There must be only one object in the work directory
            Path newFile = null;
            // Files.list gives no order, hence the single-file requirement; an empty directory
            // makes get() throw NoSuchElementException, which is caught here and turned into a
            // return of 1.
            try (Stream<Path> workFiles = Files.list(workDir)) {
                newFile = workFiles.findFirst().get();
            } catch (Exception e) {
                GENLOGGER.syslog(3, "New file was not found: " + e.toString());
                return 1;
            }
            // -f gets only the file name and -t the full path, while -D passes the fixed tag
            // DELTA_STORESCP_REG_LATE_OBJECT.
            ArrayList<String> storeDicomFile = new ArrayList<>(16);
            storeDicomFile.add(IMEnvBase.getEnv("UTILS_HOME") + "/bin/storeDICOMFile");
            storeDicomFile.add("-f");
            storeDicomFile.add(newFile.getFileName().toString());
            storeDicomFile.add("-s");
            storeDicomFile.add(newStudyUid);
            storeDicomFile.add("-t");
            storeDicomFile.add(newFile.toString());
            storeDicomFile.add("-D");
            storeDicomFile.add("DELTA_STORESCP_REG_LATE_OBJECT");

            // Pass on the sender, if known
            if (prpArgs.containsKey(SENDERDEVICE)) {
                storeDicomFile.add("-H");
                storeDicomFile.add(prpArgs.getProperty(SENDERDEVICE));
            } else if (prpArgs.containsKey(SENDERADDR) && prpArgs.containsKey(SENDERAE)) {
                storeDicomFile.add("-i");
                storeDicomFile.add(prpArgs.getProperty(SENDERADDR));
                storeDicomFile.add("-a");
                storeDicomFile.add(prpArgs.getProperty(SENDERAE));
            }

            String[] storeDicomFileCmd = storeDicomFile.toArray(new String[storeDicomFile.size()]);
            RunCommandResult resStore = Helper.runCommandEx(storeDicomFileCmd, null);
            if (resStore.getExitCode() != 0) {
                GENLOGGER.syslog(3, "Executing cmd " + Arrays.toString(storeDicomFileCmd) + " exited with error code " + resStore.getExitCode() + "; [" + resStore.getError() + "]");
                return 1;
            }

        } finally {
            // 8.
            // Delete the work directory, if it exists
            if (workDir != null && Files.isDirectory(workDir)) {
                Helper.removeDirectoryRecursively(workDir.toString());
            }
        }
        return 0;
    }

    /**
     * Removes the STORESCPREG reference of the late object. Skipped if the legacy property is set.
     */
    @Override
    protected void cleanup(Properties args) {
        // Legacy runs, and runs missing study or file, return without touching the reference
        // counter.
        if ("true".equals(args.getProperty(LEGACY))) {
            return;
        }
        String study = args.getProperty(STUDY);
        if (study == null || study.isEmpty()) {
            return;
        }
        String file = args.getProperty(FILE);
        if (file == null || file.isEmpty()) {
            return;
        }

        // Builds the key from the same parts as the non-legacy object name, e.g. mount m1, study
        // 1.2.3 and file img5 give m1_1.2.3_img5, or 1.2.3_img5 without a mount, and removes the
        // move_late_object reference under STORESCPREG.
        String storeRefcountId;
        if (args.containsKey(MOUNT)) {
            storeRefcountId = args.getProperty(MOUNT) + "_" + study + "_" + file;
        } else {
            storeRefcountId = study + "_" + file;
        }
        ReferenceCounter.removeReference("STORESCPREG", storeRefcountId, "move_late_object");
    }

    /**
     * Adds the System.DISK resource
     *
     * @return list of resources
     */
    @Override
    protected List<String> getResources(Properties args) {
        // Unlike MoveListsActionsDBTask, no System.DB resource is declared.
        ArrayList<String> resources = new ArrayList<>();
        resources.add("System.DISK");
        return resources;
    }

    @Override
    protected String getDisplayName(Properties args) {
        return "Moves a late object received for a merged/split study to the result study";
    }

    @Override
    protected String getProperty(String property, Properties args) {
        // For 1PST the study UID is returned, or 'Unknown study' when it is absent; every other
        // property goes to IMScript.
        if ("1PST".equals(property)) {
            return args.getProperty(STUDY, "Unknown study");
        }
        return super.getProperty(property, args);
    }
}
