/*
 * Single-value enum whose constant is written into task names and task content.
 */
package com.erad.pacs.modules.gwt.descriptors.taskd;

public enum TaskCollapseType {
    Normal
}
