/*
 * Immutable holder of a TimeMode, whose value CreateTaskFile puts into task names and task
 * content.
 */
package com.erad.pacs.modules.gwt.descriptors.taskd;

public class TimeType {

    public enum TimeMode {
        normal
    }

    private final TimeMode timeMode;

    public TimeType(TimeMode timeMode) {
        this.timeMode = timeMode;
    }

    public TimeMode getTimeMode() {
        return timeMode;
    }
}
