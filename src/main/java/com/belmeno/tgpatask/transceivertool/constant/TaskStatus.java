package com.belmeno.tgpatask.transceivertool.constant;

/**
 * Life cycle of a command task in TransceiverManager's task list.
 */
public enum TaskStatus {
    TODO(0),
    DOING(1),
    REDO(2),
    DONE(3),
    FAILED(4),
    DISCARD(5),
    UPLOAD(6);

    private int key;

    TaskStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return this.key;
    }
}
