/*
 * Checked exception carrying only a message; MoveListsActionsToolbox throws it for an unknown
 * user.
 */
package com.erad.pacs.modules.gwt.exception;

public class EPException extends Exception {

    public EPException(String message) {
        super(message);
    }
}
