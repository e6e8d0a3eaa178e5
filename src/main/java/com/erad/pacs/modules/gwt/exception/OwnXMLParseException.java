/*
 * Checked exception carrying a message; addRows wraps any XML parsing failure in it.
 */
package com.erad.pacs.modules.gwt.exception;

public class OwnXMLParseException extends Exception {

    public OwnXMLParseException(String message) {
        super(message);
    }
}
