/*
 * Stores and removes named messages in the IMMESSAGE table, with the listed users and groups kept
 * as comma-joined text.
 */
package mellevex.util;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class IMMessage
    {
    public static void createMessage(String name, List<String> lines, String[] users, String[] groups, long validMillis, long delayMillis, boolean persistent) throws SQLException
        {
        // REPLACE INTO replaces any existing row with the same unique key. Null user or group
        // arrays become empty strings. VALIDUNTIL is now plus validMillis, so 60000 keeps the
        // message for one minute after creation.
        String query = "REPLACE INTO IMMESSAGE (NAME, TEXT, USERS, GROUPS, VALIDUNTIL) VALUES ('" + Helper.sqlEncode(name) + "', '" + Helper.sqlEncode(String.join("\n", lines)) + "', '"
                       + Helper.sqlEncode(users == null ? "" : String.join(",", users)) + "', '" + Helper.sqlEncode(groups == null ? "" : String.join(",", groups)) + "', " + (System.currentTimeMillis() + validMillis) + ")";
        // The statement closes after the update, and SQL errors reach the caller.
        try (Statement stmt = mellevex.imsession.IMEnv.getDB().createStatement())
            {
            stmt.executeUpdate(query);
            }
        }

    public static void delete(String name) throws SQLException
        {
        try (Statement stmt = mellevex.imsession.IMEnv.getDB().createStatement())
            {
            stmt.executeUpdate("DELETE FROM IMMESSAGE WHERE NAME='" + Helper.sqlEncode(name) + "'");
            }
        }
    }
