/*
 * Moves each user's LISTS and ACTIONS XML text from the USERS table into USERLIST, one row per
 * child element of the XML root, working from a table of pending user ids. A caller fetches a
 * batch of ids with getNextUserIds, converts each id with moveListsActions, and removes the
 * finished ids with deleteUserIds. dropWorkTable removes the work table itself. All methods share
 * the connection from IMEnv.getDB. getNextUserIds and deleteUserIds only log SQL failures, while
 * moveListsActions passes them on to the caller.
 */
package com.erad.pacs.toolbox;

import com.erad.pacs.modules.gwt.exception.EPException;
import com.erad.pacs.modules.gwt.exception.OwnXMLParseException;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class MoveListsActionsToolbox {

    /**
     * Upper bound on how many user ids one getNextUserIds call returns.
     */
    public static final int TASK_WORK_LIMIT = 100;

    public static List<String> getNextUserIds() {
        List<String> userIds = new ArrayList<String>();
        try (Statement stmt = IMEnv.getDB().createStatement();
             ResultSet rs = stmt.executeQuery("SELECT USERID FROM MOVE_LISTS_ACTIONS_WORK LIMIT " + TASK_WORK_LIMIT)) {
            while (rs.next()) {
                userIds.add(rs.getString(1));
            }
        } catch (SQLException ex) {
            // A query failure is logged, not thrown, so the caller gets the ids read before it,
            // possibly an empty list.
            Helper.ERRORLOG("MoveListsActionsToolbox.getNextUserIds", Helper.toString(ex));
        }
        return userIds;
    }

    public static boolean moveListsActions(String userId, boolean removeClobs) throws EPException, OwnXMLParseException, SQLException {
        // Already quoted and escaped, so it is pasted as-is into every statement and every value
        // tuple below.
        String user = "'" + Helper.sqlEncode(userId) + "'";
        List<String> rows = new ArrayList<String>();
        try (Statement stmt = IMEnv.getDB().createStatement()) {
            // Both columns are read before anything is written; a null column adds no rows.
            try (ResultSet rs = stmt.executeQuery("SELECT LISTS, ACTIONS FROM USERS WHERE USERID=" + user)) {
                if (!rs.next()) {
                    // Nothing has been written yet when this is thrown.
                    throw new EPException("No such user: " + userId);
                }
                addRows(rows, user, rs.getString("LISTS"));
                addRows(rows, user, rs.getString("ACTIONS"));
            }
            if (!rows.isEmpty()) {
                // One multi-row INSERT: for example, LISTS with two child elements and ACTIONS
                // with one give three value tuples joined by commas.
                stmt.executeUpdate("INSERT INTO USERLIST (USERID, LISTTYPE, NAME, CONTENT) VALUES " + String.join(", ", rows));
            }
            if (removeClobs) {
                // Runs only after the insert returned, since an insert SQLException leaves the
                // method first; with removeClobs set, the columns are also cleared when no rows
                // were found.
                stmt.executeUpdate("UPDATE USERS SET LISTS=NULL, ACTIONS=NULL WHERE USERID=" + user);
            }
        }
        // False means the user row exists but neither column produced any element.
        return !rows.isEmpty();
    }

    // one row of USERLIST values per element under the clob's root
    private static void addRows(List<String> rows, String user, String clob) throws OwnXMLParseException {
        // A null column contributes nothing and is not an error.
        if (clob == null) {
            return;
        }
        try {
            // The whole text is parsed as one XML document; only the root's direct children are
            // walked, not deeper descendants.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(clob))).getDocumentElement();
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                // Text, comment and other non-element nodes between the children are skipped.
                if (node instanceof Element) {
                    Element element = (Element) node;
                    // Each tuple is (user, tag name, name attribute, text content); an absent name
                    // attribute gives an empty string, because DOM getAttribute returns empty for
                    // it.
                    rows.add("(" + user + ", '" + Helper.sqlEncode(element.getTagName()) + "', '" + Helper.sqlEncode(element.getAttribute("name")) + "', '"
                            + Helper.sqlEncode(element.getTextContent()) + "')");
                }
            }
        } catch (Exception ex) {
            // Any failure, from parser setup or from parsing, becomes OwnXMLParseException with
            // the cause's toString as its message.
            throw new OwnXMLParseException(ex.toString());
        }
    }

    /**
     * Returns false when the delete failed; the failure is logged.
     */
    public static boolean deleteUserIds(List<String> userIds) {
        List<String> quoted = new ArrayList<String>();
        for (String userId : userIds) {
            quoted.add("'" + Helper.sqlEncode(userId) + "'");
        }
        try (Statement stmt = IMEnv.getDB().createStatement()) {
            stmt.executeUpdate("DELETE FROM MOVE_LISTS_ACTIONS_WORK WHERE USERID IN (" + String.join(", ", quoted) + ")");
            return true;
        } catch (SQLException ex) {
            Helper.ERRORLOG("MoveListsActionsToolbox.deleteUserIds", Helper.toString(ex));
            return false;
        }
    }

    public static void dropWorkTable() {
        try (Statement stmt = IMEnv.getDB().createStatement()) {
            // A failure is only logged; the caller gets no signal.
            stmt.executeUpdate("DROP TABLE MOVE_LISTS_ACTIONS_WORK");
        } catch (SQLException ex) {
            Helper.ERRORLOG("MoveListsActionsToolbox.dropWorkTable", Helper.toString(ex));
        }
    }
}
