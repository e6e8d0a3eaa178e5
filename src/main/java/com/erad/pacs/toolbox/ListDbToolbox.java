/*
 * Checks whether a user already has rows in USERLIST, using one query that stops after the first
 * match.
 */
package com.erad.pacs.toolbox;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ListDbToolbox {

    public static boolean hasUserList(String userId) throws SQLException {
        try (Statement stmt = IMEnv.getDB().createStatement();
             ResultSet rs = stmt.executeQuery("SELECT 1 FROM USERLIST WHERE USERID='" + Helper.sqlEncode(userId) + "' LIMIT 1")) {
            // True when at least one row came back; the statement and result set close on return
            // and on a SQLException.
            return rs.next();
        }
    }
}
