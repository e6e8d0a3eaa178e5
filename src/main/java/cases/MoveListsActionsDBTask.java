/*
 * Converts users' list and action data to database lists one batch at a time and re-queues itself
 * as a task until the work table has no users left. runCommand takes the next batch of user IDs
 * from MoveListsActionsToolbox and converts each user who has no DB list yet. It then deletes the
 * handled IDs from the work table and creates a new task for this same class. An empty batch drops
 * the work table and ends the chain.
 */
package cases;

import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;
import com.erad.pacs.modules.gwt.exception.EPException;
import com.erad.pacs.modules.gwt.exception.OwnXMLParseException;
import com.erad.pacs.toolbox.ListDbToolbox;
import com.erad.pacs.toolbox.MoveListsActionsToolbox;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Executable script to convert the users' lists and actions clobs to DB lists in batches.
 * It schedules itself again until no users are left.
 */
public class MoveListsActionsDBTask extends IMScript {

    /**
     * Takes no options, so any argv is accepted.
     */
    @Override
    protected boolean parseArguments(String[] argv, Properties prpArgs) {

        return true;
    }
    
    /*
      * Gets the users and for each user without a DB list calls the conversion from clob sources
      * If the processed users could be removed from the work table, a new Task is scheduled immediately 
     */
    @Override
    protected int runCommand(Properties prpArgs, int retry, IMScriptContext taskContext) {
        Date start = new Date();
        List<String> doneUserIds = new ArrayList<String>();
        List<String> userIds = MoveListsActionsToolbox.getNextUserIds();
        // An empty batch is the end condition: the work table is dropped and no new task is
        // created.
        if (userIds.size() == 0) {
            MoveListsActionsToolbox.dropWorkTable();
            Helper.INFOLOG("Move lists and actions to DB finished");
            return 0;
        }

        int converted = 0;
        for (String userId : userIds) {
            try {
                // Users who already have a DB list are skipped but still marked done, as are users
                // whose conversion returns false; only successful conversions raise converted.
                if (!ListDbToolbox.hasUserList(userId)) {
                    if (MoveListsActionsToolbox.moveListsActions(userId, true)) {
                        converted++;
                    }
                }
                doneUserIds.add(userId);
            } catch (EPException | OwnXMLParseException | SQLException ex) {
                Helper.ERRORLOG("User "+userId+" not converted. " + ex.getLocalizedMessage());
                Helper.EXCEPTIONLOG(ex);
            }

        }
        // If deletion fails, 0 is returned before the next task is created, so the chain stops.
        if (!MoveListsActionsToolbox.deleteUserIds(doneUserIds)) {
            Helper.ERRORLOG("Cannot delete converted users from the work table. Aborting task.");
            return 0;
        }
        Helper.INFOLOG("MoveListsActionsDBTask finished. Batch size: "+MoveListsActionsToolbox.TASK_WORK_LIMIT+ " Converted: " + converted
                + " Run time: " + (new Date().getTime() - start.getTime()) +" msec");

        String casesDir = IMEnvBase.getEnv("CASES_HOME");
        // The command is the last path segment of CASES_HOME plus the class name, e.g.
        // /srv/app/cases gives cases.MoveListsActionsDBTask.
        int pos = casesDir.lastIndexOf('/');
        if (pos != -1) {
            casesDir = casesDir.substring(pos + 1);
        }
        String command = casesDir + ".MoveListsActionsDBTask";
        // The new task carries this job's ID from taskContext.
        CreateTaskFile.createTask("MOVE_LISTS_ACTIONS_DB", command, TaskType.JavaClass, new TimeType(TimeType.TimeMode.normal), TaskCollapseType.Normal, taskContext.getJobId());
        return 0;
    }

    @Override
    protected List<String> getResources(Properties args) {
        ArrayList<String> resources = new ArrayList<String>();
        resources.add("System.DB");
        resources.add("System.DISK");
        return resources;
    }
}
