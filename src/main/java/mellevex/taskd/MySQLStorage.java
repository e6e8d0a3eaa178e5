/*
 * Stores task-queue entries as rows of one database table, each row keyed by queue name (TQQUEUE)
 * and task name (TQNAME) and holding the task content plus job, patient and priority columns. Each
 * query method builds a SQL string, runs it on the connection from IMEnv.getDB() with a statement
 * closed by try-with-resources, and catches errors, returning false, null or an empty string
 * instead of throwing. Queues share the one table, so moving a task between queues only rewrites
 * its TQQUEUE column. fillInfoObjects is the path that turns stored rows back into TaskObject
 * instances and hands them to the info collector.
 */
package mellevex.taskd;

import com.mysql.jdbc.exceptions.jdbc4.MySQLTransactionRollbackException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public class MySQLStorage implements Storage
    {
    /**
     * Table name is read from the TASKQUEUETBL environment setting once per instance, when the
     * object is created, and every query in this class uses it.
     */
    private String tableName = mellevex.imsession.IMEnv.getEnv("TASKQUEUETBL");
    
    /**
     * Shorthand for the full overload with limit 0, which means no limit, and with the rows left
     * in whatever order the database returns them.
     */
    public String[] getTaskNamesFromQueue(Queue queue)
        {
        return getTaskNamesFromQueue(queue, 0, false);
        }
    /**
     * Returns the names of all tasks in one queue, or null if the query fails, which callers can
     * tell apart from an empty array when the queue has no tasks.
     */
    public String[] getTaskNamesFromQueue(Queue queue, int limit, boolean orderByPriority)
        {
        String query="SELECT TQNAME FROM "+tableName+" WHERE TQQUEUE='"+queue.getName()+"'";
        // Sorts by TQPRI ascending, so the lowest priority value comes first.
        if (orderByPriority)
            query += " order by TQPRI ";
        // Zero means no LIMIT clause; for example, limit 5 appends " limit 5" and returns at most
        // five names.
        if(limit!=0)
            query+=" limit "+limit;
        String [] result=null;
        try
            {
            Connection db=mellevex.imsession.IMEnv.getDB();
            try(Statement stmt= db.createStatement();
                ResultSet rs=stmt.executeQuery(query);)
                {
                ArrayList<String> names = new ArrayList<>();
                while (rs.next())
                    {
                    names.add(rs.getString("TQNAME"));
                    }
                // The array is sized from the list, so an empty result set gives a zero-length
                // array, not null.
                result=names.toArray(new String[names.size()]);
                }
            }
        catch(Exception ex){mellevex.util.Helper.ERRORLOG("NewTaskd.MySQLStorage",mellevex.util.Helper.toString(ex));}
        return result;
        }

    /**
     * The constructor does no work and opens no connection; each method fetches the connection
     * itself when it runs.
     */
    public MySQLStorage() throws SQLException
        {
        }

    /**
     * True when at least one row matches the queue and task name; any query error is logged and
     * reported as false, the same as a missing task.
     */
    public boolean isTaskExists(Queue queue, String name)
        {
        String query="SELECT 1 FROM "+tableName+" WHERE TQQUEUE='"+queue.getName()+"' AND TQNAME='"+mellevex.util.Helper.sqlEncode(name)+"'";
        mellevex.util.Helper.DEBUG("taskexists query:"+query);
        try
            {
            Connection db=mellevex.imsession.IMEnv.getDB();
            try (Statement stmt=db.createStatement();
                ResultSet rs=stmt.executeQuery(query);)
                {
                boolean ret = rs.next();
                mellevex.util.Helper.DEBUG("returns:"+ret);
                return ret;
                }
            }
        catch(Exception ex){mellevex.util.Helper.ERRORLOG("NewTaskd.MySQLStorage",mellevex.util.Helper.toString(ex));}
        return false;
        }

    /**
     * Returns the first matching row's content; both a missing task and a failed query fall
     * through to the error log and return an empty string.
     */
    public String readTask(Queue fromQueue, String taskName)
        {
        String query="SELECT TQCONTENT FROM "+tableName+" WHERE TQQUEUE='"+fromQueue.getName()+"' AND TQNAME='"+mellevex.util.Helper.sqlEncode(taskName)+"'";
        try
            {
            Connection db=mellevex.imsession.IMEnv.getDB();
            try (Statement stmt=db.createStatement();
                ResultSet rs=stmt.executeQuery(query);)
                {
                if (rs.next())
                    {
                    return rs.getString("TQCONTENT");
                    }
                }
            }
        catch(Exception ex)
            {mellevex.util.Helper.ERRORLOG("NewTaskd.MySQLStorage",mellevex.util.Helper.toString(ex));}
        mellevex.util.Helper.ERRORLOG("Content is empty for task (orig):"+taskName+" Q:"+fromQueue);
        return "";
        }

    /**
     * Moves and renames a task in one UPDATE; the result is true only when exactly one row
     * changed, so no match, or more than one row with the same queue and name, gives false.
     */
    public boolean moveTask(Queue fromQueue, String fromName, Queue toQueue, String toName)
        {
        String query="UPDATE "+tableName+" SET TQQUEUE='"+toQueue.getName()+"', TQNAME='"+mellevex.util.Helper.sqlEncode(toName)+"' WHERE TQQUEUE='"+fromQueue.getName()+"' AND TQNAME='"+mellevex.util.Helper.sqlEncode(fromName)+"'";
        mellevex.util.Helper.DEBUG("query:"+query);
        try
            {
            Connection db=mellevex.imsession.IMEnv.getDB();
            try (Statement stmt=db.createStatement();)
                {
                int updated=stmt.executeUpdate(query);
                return updated==1;
                }
            }
        catch(Exception ex)
            {mellevex.util.Helper.ERRORLOG("NewTaskd.MySQLStorage",mellevex.util.Helper.toString(ex));}
        return false;
        }

    /**
     * The existence check runs as a separate query first, so a task that is not there returns
     * false without a DELETE being sent.
     */
    public boolean deleteTask(Queue fromQueue, String taskName)
        {
        if (isTaskExists(fromQueue, taskName))
            {
            String query="DELETE FROM "+tableName+" WHERE TQQUEUE='"+fromQueue.getName()+"' AND TQNAME='"+mellevex.util.Helper.sqlEncode(taskName)+"'";
            mellevex.util.Helper.DEBUG("deletetask query:"+query);
            try
                {
                Connection db=mellevex.imsession.IMEnv.getDB();
                try (Statement stmt=db.createStatement();)
                    {
                    // The affected-row count is not read, so once the task was found, a DELETE
                    // that runs without error reports true even if the row is already gone.
                    stmt.executeUpdate(query);
                    mellevex.util.Helper.DEBUG("deletetask query returns true");
                    return true;
                    }
                }
            catch(Exception ex)
                {mellevex.util.Helper.ERRORLOG("NewTaskd.MySQLStorage",mellevex.util.Helper.toString(ex));}
            }
        mellevex.util.Helper.DEBUG("deletetask query returns false");
        return false;
        }

    /**
     * Inserts one row; pri and relpri go in as plain numbers, and every string value except the
     * queue name passes through sqlEncode.
     */
    public boolean addTask(Queue queue, String taskName, String content, String scriptName, String studyUID, String peer,
                           String jobid, String subjobid, String taskid, String pname, String pid, String accno, int pri, int relpri)
        {
        // Only these three optional values are turned from null into empty strings; the other
        // string arguments reach sqlEncode unchanged.
        if(scriptName==null) scriptName="";
        if(studyUID==null) studyUID="";
        if(peer==null) peer="";
        String query="INSERT INTO "+tableName+" (TQQUEUE, TQNAME, TQCONTENT, TQSCRIPTNAME, STYIUID, TQPEER, TQJOBID, TQSUBJOBID, TQTASKID, TQPATIENTNAME, TQPATIENTID, TQACCNO, TQPRI, TQRELPRI) VALUES ('"+queue.getName()+"', '"+mellevex.util.Helper.sqlEncode(taskName)+"', '"+mellevex.util.Helper.sqlEncode(content)+"', '"+mellevex.util.Helper.sqlEncode(scriptName)+"', '"+mellevex.util.Helper.sqlEncode(studyUID)+"', '"+mellevex.util.Helper.sqlEncode(peer)+"', "
                                       + "'"+mellevex.util.Helper.sqlEncode(jobid)+"', '"+mellevex.util.Helper.sqlEncode(subjobid)+"', '"+mellevex.util.Helper.sqlEncode(taskid)+"', '"+mellevex.util.Helper.sqlEncode(pname)+"', '"+mellevex.util.Helper.sqlEncode(pid)+"', '"+mellevex.util.Helper.sqlEncode(accno)+"', "+pri+", "+relpri+" )";
        mellevex.util.Helper.DEBUG("addTask insert query:"+query);
        try
            {
            Connection db=mellevex.imsession.IMEnv.getDB();
            try (Statement stmt=db.createStatement();)
                {
                stmt.executeUpdate(query);
                }
            // True means the INSERT ran without an exception; the row count is not checked.
            return true;
            }
        catch(Exception ex)
            {
            mellevex.util.Helper.ERRORLOG("NewTaskd.MySQLStorage",mellevex.util.Helper.toString(ex));
            }
        return false;
        }

    /**
     * Matches on task name alone, across every queue, and succeeds only when exactly one row is
     * updated.
     */
    public boolean modifyContent(String taskName, String content)
        {
        String query="UPDATE "+tableName+" SET TQCONTENT='"+mellevex.util.Helper.sqlEncode(content)+"' WHERE TQNAME='"+mellevex.util.Helper.sqlEncode(taskName)+"'";
        mellevex.util.Helper.DEBUG("query:"+query);
        try
            {
            Connection db=mellevex.imsession.IMEnv.getDB();
            // retry the update when the transaction is rolled back (e.g. deadlock)
            for (int i = 0; i < 20; i++)
                {
                // A new statement is created on the same connection for each attempt; only the
                // rollback exception is caught here, so any other error leaves the loop for the
                // outer catch.
                try (Statement stmt=db.createStatement();)
                {
                int updated=stmt.executeUpdate(query);
                return updated==1;
                }
                catch (MySQLTransactionRollbackException rb)
                    {
                    mellevex.util.Helper.DEBUG("MySQLTransactionRollbackException, retry:"+i);
                    }
                }
            // Reached only after all 20 attempts ended in a rollback exception, and the method
            // then returns false.
            mellevex.util.Helper.ERRORLOG("MySQLTransactionRollbackException tried 20 times and didn't succeed");
            }
        catch(Exception ex)
            {mellevex.util.Helper.ERRORLOG("NewTaskd.MySQLStorage(modifyContent-new)",mellevex.util.Helper.toString(ex));}
        return false;
        }

    /**
     * Loads failed tasks, and suspended ones too while their count stays within suspendedLimit,
     * into the info collector; it also shows or clears an admin message about too many suspended
     * tasks.
     */
    public boolean fillInfoObjects(int suspendedLimit)
        {
        try
            {
            String mesName = "taskd-suspended-gui";
            Connection db=mellevex.imsession.IMEnv.getDB();
            int actSuspended = 0;
            String countQuery = "SELECT count(*) FROM "+tableName +" WHERE TQQUEUE='"+Queue.SUSPENDED +"' ";
            mellevex.util.Helper.DEBUG("countQuery:"+countQuery);
            try (Statement stmt=db.createStatement();
                ResultSet rs=stmt.executeQuery(countQuery);)
                {
                     // count(*) gives a single row, so the loop stores that one value;
                     // actSuspended stays 0 if no row comes back.
                     while (rs.next())
                        {actSuspended = rs.getInt(1);}
                }
            mellevex.util.Helper.DEBUG("actsuspended: "+actSuspended);
            String query="SELECT * FROM "+tableName+" WHERE TQQUEUE='"+Queue.FAILED+"' ";
            // Equal to the limit still counts as within it; for example, limit 100 with 100
            // suspended loads them and removes the message, while 101 loads only failed tasks.
            if(actSuspended<=suspendedLimit)
                {
                query = query+" OR TQQUEUE='"+Queue.SUSPENDED+"'";
                // Removing the message here means it disappears once the suspended count falls
                // back to the limit or below.
                mellevex.util.IMMessage.delete(mesName);
                }
            else
                {
                java.util.List<String> mes = new java.util.ArrayList<>();
                mes.add(mellevex.util.LocalizedMessage.getCompoundMessage("TASKD_TOO_MUCH_SUSPENDED",new java.text.Format[]{null}, new Object[]{actSuspended}, false));
                // The message goes to the admin group and repeats the current suspended count.
                mellevex.util.IMMessage.createMessage(mesName, mes, null, new String[]{com.erad.pacs.modules.gwt.session.user.Group.ADMIN_GROUP_ID}, 10000000L, 0L, false);
                }
            mellevex.util.Helper.DEBUG("query:"+query);
            try (Statement stmt=db.createStatement();
                ResultSet rs=stmt.executeQuery(query);)
                {
                while (rs.next())
                    {
                    String taskName=rs.getString("TQNAME");
                    String content=rs.getString("TQCONTENT");
                    String queue=rs.getString("TQQUEUE");
                    // Rows missing a name, content or queue are logged and skipped, because the
                    // steps below need all three.
                    if(taskName==null || content==null || queue==null )
                        {
                        mellevex.util.Helper.ERRORLOG("something is null! taskName: "+taskName+" content: "+content+" queue: "+ queue);
                        continue;
                        }
                    TaskObject taskObj=Taskd.createTaskObjectFromName(taskName);
                    // A task whose content fails to load or parse is still passed to the collector
                    // below, with whatever state it reached.
                    try
                    {
                    taskObj.loadFromTaskContent(content);
                    taskObj.generateTaskSpecificData();
                    }
                                catch(Throwable ex)
                {
                        mellevex.util.Helper.defaultCatch(ex);
                        }
                    try
                    {
                    // The queue column is upper-cased before the enum lookup, so a lower-case
                    // value like "failed" maps to Queue.FAILED; an unknown value throws, and the
                    // catch below logs it and skips only this task.
                    Taskd.getInfoCollector().addTask(taskObj, Queue.valueOf(queue.toUpperCase()));
                    }
                    catch(Throwable th)
                        {
                        mellevex.util.Helper.ERRORLOG("Couldn't add to infocollector this task:"+taskObj.getActFileName()+" error was:"+mellevex.util.Helper.throwable2String(th));
                        }
                    }
                }
                // True whenever both queries ran, even if single rows were skipped or could not be
                // added.
                return true;
                }
        catch(Throwable ex)
        {
        mellevex.util.Helper.defaultCatch(ex);
        return false;
        }
        }

    /**
     * Deletes every row of a job, narrowed by subjob and then by one task id; exceptTasks is only
     * used when taskid is null.
     */
    public boolean delete(String jobid, String subjobid, String taskid, String exceptTasks)
        {
        String query="DELETE FROM "+tableName+" WHERE TQJOBID='"+mellevex.util.Helper.sqlEncode(jobid)+"'";
        if (subjobid!=null)
            query+=" AND TQSUBJOBID='"+mellevex.util.Helper.sqlEncode(subjobid)+"'";
        if (taskid!=null)
            query+=" AND TQTASKID='"+mellevex.util.Helper.sqlEncode(taskid)+"'";
        else if (exceptTasks!=null)
            query+=" AND TQTASKID NOT IN( "+exceptTasks+" )";
        mellevex.util.Helper.DEBUG("storage delete query:"+query);
        try
            {
            Connection db=mellevex.imsession.IMEnv.getDB();
            try (Statement stmt=db.createStatement();)
                {
                stmt.executeUpdate(query);
                return true;
                }
            }
        catch(Exception ex)
            {mellevex.util.Helper.ERRORLOG("NewTaskd.MySQLStorage",mellevex.util.Helper.toString(ex));}
        return false;
        }

    /**
     * Moves every row that matches the non-null filters into toQueue; fromQueues, like
     * exceptTasks, must be a ready SQL list.
     */
    public boolean move(String jobid, String subjobid, String taskid, String exceptTasks, String fromQueues, Queue toQueue)
        {
        String query="UPDATE "+tableName+" SET TQQUEUE='"+toQueue.getName()+"'";
        // Each filter adds a clause that starts with " AND", so they can be joined in any
        // combination.
        String where="";
        if (jobid!=null)
            where+=" AND TQJOBID='"+mellevex.util.Helper.sqlEncode(jobid)+"'";
        if (subjobid!=null)
            where+=" AND TQSUBJOBID='"+mellevex.util.Helper.sqlEncode(subjobid)+"'";
        if (taskid!=null)
            where+=" AND TQTASKID='"+mellevex.util.Helper.sqlEncode(taskid)+"'";
        else if (exceptTasks!=null)
            where+=" AND TQTASKID NOT IN( "+exceptTasks+" )";
        if (fromQueues!=null)
            where+=" AND TQQUEUE IN( "+fromQueues+" )";
        // substring(4) drops the leading " AND" from the first clause; for example, " AND
        // TQJOBID='7'" becomes " TQJOBID='7'". If every filter is null, the UPDATE has no WHERE
        // clause and applies to every row.
        if (where.length()>0)
            query+=" WHERE "+where.substring(4);
        mellevex.util.Helper.DEBUG("dbase move query:"+query);
        try
            {
            Connection db=mellevex.imsession.IMEnv.getDB();
            try(Statement stmt=db.createStatement();)
                {
                stmt.executeUpdate(query);
                return true;
                }
            }
        catch(Exception ex)
            {mellevex.util.Helper.defaultCatch(ex);}
        return false;
        }

    /**
     * Sets a new relative priority, adds it to TQPRI, and writes it into the task name, for the
     * rows picked by the same " AND" filter scheme as move.
     */
    public boolean changeRelPri(int relpri, String jobid, String subjobid, String taskid, String queues)
        {
        // MySQL applies single-table SET assignments left to right, so TQPRI is raised by the new
        // relpri value, not the old one.
        String query="UPDATE "+tableName+" SET TQRELPRI="+relpri+",TQPRI=TQPRI+TQRELPRI, ";
        // The nested substring_index calls pick the sixth dot-separated field of the name, and
        // replace puts 'R' plus relpri padded to four digits in its place; for example, relpri 7
        // gives R0007.
        query+="TQNAME=replace( TQNAME, substring_index( substring_index(TQNAME, '.', 6), '.', -1), 'R"+String.format("%04d",relpri)+"') ";
        String where="";
        if (jobid!=null)
            where+=" AND TQJOBID='"+mellevex.util.Helper.sqlEncode(jobid)+"'";
        if (subjobid!=null)
            where+=" AND TQSUBJOBID='"+mellevex.util.Helper.sqlEncode(subjobid)+"'";
        if (taskid!=null)
            where+=" AND TQTASKID='"+mellevex.util.Helper.sqlEncode(taskid)+"'";
        if (queues!=null)
            where+=" AND TQQUEUE IN( "+queues+" )";
        // As in move, no filters means no WHERE clause, so the change reaches every row.
        if (where.length()>0)
            query+=" WHERE "+where.substring(4);
        mellevex.util.Helper.DEBUG("changerelpri query:"+query);
        try
            {
            Connection db=mellevex.imsession.IMEnv.getDB();
            try(Statement stmt=db.createStatement();)
                {
                stmt.executeUpdate(query);
                return true;
                }
            }
        catch(Exception ex)
            {mellevex.util.Helper.defaultCatch(ex);}
        return false;
        }

    /**
     * Renames by name alone, in whatever queue the task is in, and reports true only when exactly
     * one row changed.
     */
    public boolean renameTask(String fromName, String toName)
        {
        String query="UPDATE "+tableName+" SET TQNAME='"+mellevex.util.Helper.sqlEncode(toName)+"' WHERE TQNAME='"+mellevex.util.Helper.sqlEncode(fromName)+"'";
        mellevex.util.Helper.DEBUG("renameTask query:"+query);
        try
            {
            Connection db=mellevex.imsession.IMEnv.getDB();
            try (Statement stmt=db.createStatement();)
                {
                int updated=stmt.executeUpdate(query);
                return updated==1;
                }
            }
        catch(Exception ex)
            {mellevex.util.Helper.ERRORLOG("NewTaskd.MySQLStorage",mellevex.util.Helper.toString(ex));}
        return false;
        }
    }
