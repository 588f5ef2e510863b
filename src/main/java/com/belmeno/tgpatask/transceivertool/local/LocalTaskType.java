package com.belmeno.tgpatask.transceivertool.local;

/**
 * The "type" of a local task request; UNKNOWN stands for any other value.
 */
public enum LocalTaskType {
    TASK("localTask"),
    MONITOR("localMonitor"),
    UNKNOWN("unknown");

    private String type;

    LocalTaskType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }
}
