package com.tencent.salmon.pingpong;

/**
 * Connection information.
 *
 */
 public final class ConnInfo {

    /**
     * The uuid remote returned.
     */
    public String uuid;

    /**
     * Heartbeat interval.
     */
    public int heartbeat;

    /**
     * The extra alias information of connection.
     */
    public String alias;

    /**
     * The extra data remote returned.
     */
    public byte[] data;

    /**
     * The <code>data</code>'s type, such as JSON etc.
     */
    public String type;

    /**
     * Private and unused in Java, so instances only come from reflection or native code.
     */
    private ConnInfo() {
        // Intentionally empty
    }

    /**
     * Leaves out data and type.
     */
    @Override
    public String toString() {
        return "ConnInfo{" +
                "uuid='" + uuid + '\'' +
                ", heartbeat=" + heartbeat +
                ", alias='" + alias + '\'' +
                '}';
    }
}
