/*
 * Lists the kinds of task; JavaClass, its one constant, is what every shown test passes.
 */
package com.erad.pacs.modules.gwt.descriptors.taskd;

public enum TaskType {
    JavaClass
}
