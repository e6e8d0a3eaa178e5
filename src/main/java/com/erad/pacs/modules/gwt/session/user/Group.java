/*
 * Holds the identifier string of the administrators' group as a constant.
 */
package com.erad.pacs.modules.gwt.session.user;

public class Group {

    public static final String ADMIN_GROUP_ID = "admin";
}
