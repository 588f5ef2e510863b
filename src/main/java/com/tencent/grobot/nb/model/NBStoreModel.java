package com.tencent.grobot.nb.model;

/**
 * One stored chat message: its timestamp and its JSON value.
 */
public class NBStoreModel {
    public long timestamp;
    public String value;
}
