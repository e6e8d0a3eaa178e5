/*
 * Deletes the REFCOUNT rows that match a type, id and owner; any failure, including getting the
 * connection, is logged and not thrown.
 */
package mellevex.util;

import java.sql.Statement;

public class ReferenceCounter
    {
    public static void removeReference(String type, String id, String owner)
        {
        try (Statement stmt = mellevex.imsession.IMEnv.getDB().createStatement())
            {
            stmt.executeUpdate("DELETE FROM REFCOUNT WHERE REFTYPE='" + Helper.sqlEncode(type) + "' AND REFID='" + Helper.sqlEncode(id) + "' AND REFOWNER='" + Helper.sqlEncode(owner) + "'");
            }
        catch (Exception ex)
            {
            Helper.ERRORLOG("ReferenceCounter.removeReference", Helper.toString(ex));
            }
        }
    }
