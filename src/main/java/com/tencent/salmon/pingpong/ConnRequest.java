package com.tencent.salmon.pingpong;

import java.util.Arrays;

/**
 * Ping Pong Request.
 *
 */
public final class ConnRequest {

    /**
     * Sequence sync with a response.
     */
    private long seq;

    /**
     * Sequence as a string.
     */
    private String seqStr;

    /**
     * Command of request.
     */
    private String cmd;

    /**
     * Quality of service.
     */
    private int qos;

    /**
     * Timeout of request.
     */
    private long timeOut;

    /**
     * Timeout as a string.
     */
    private String timeoutStr;

    /**
     * The extra data spread to server-side.
     */
    private byte[] correction;

    /**
     * The extra data spread to server-side, such as JSON, PROTOBUFFER etc.
     */
    private byte[] data;

    /**
     * The <code>data</code>'s type, such as JSON etc.
     */
    private String type;

    /**
     * Gives every field a non-null default. This constructor is private and unused here, so only
     * reflection or native code reaches it.
     */
    private ConnRequest() {
        seq = 0;
        seqStr = "";
        cmd = "";
        qos = 0;
        timeOut = 0;
        timeoutStr = "";
        correction = new byte[0];
        data = new byte[0];
        type = "";
    }

    /**
     * seqStr and timeoutStr hold the numbers as decimal text, e.g. seq 42 gives "42".
     */
    private ConnRequest(final Builder builder) {
        seq = builder.seq;
        seqStr = String.valueOf(builder.seq);
        cmd = builder.cmd;
        qos = builder.qos;
        timeOut = builder.timeOut;
        timeoutStr = String.valueOf(builder.timeOut);
        // The arrays are stored by reference, not copied. Changes to the caller's array after
        // build() show up in the request.
        correction = builder.correction;
        data = builder.data;
        type = builder.type;
    }

    /**
     * Prints whole payload arrays, so the output grows with the size of correction and data.
     */
    @Override
    public String toString() {
        return "Request{" +
                "seq=" + seq +
                ", cmd='" + cmd + '\'' +
                ", qos=" + qos +
                ", timeOut=" + timeOut +
                ", correction=" + Arrays.toString(correction) +
                ", data=" + Arrays.toString(data) +
                ", type='" + type + '\'' +
                '}';
    }

    /**
     * Returns sequence of request.
     * @return      The sequence.
     */
    public long seq() {
        return seq;
    }


    /**
     * Returns cmd of request.
     * @return      The command.
     */
    public String cmd() {
        return cmd;
    }

    /**
     * Returns qos of request.
     * @return      The quality.
     */
    public int qos() {
        return qos;
    }

    /**
     * Returns timeout of request.
     * @return      The timeout.
     */
    public long timeOut() {
        return timeOut;
    }

    /**
     * Returns correction of request.
     * @return      The correction.
     */
    public byte[] correction() {
        return correction;
    }

    /**
     * Returns data of request.
     * @return      The data.
     */
    public byte[] data() {
        return data;
    }

    /**
     * Returns the type of data.
     * @return      The type.
     */
    public String type() {
        return type;
    }

    /**
     * Setters accept null, which replaces the non-null defaults set in the constructor.
     */
    public static final class Builder {

        private long seq;
        private String cmd;
        private int qos;
        private long timeOut;
        private byte[] correction;
        private byte[] data;
        private String type;

        public Builder(){
            seq = 0;
            cmd = "";
            qos = 0;
            // Unlike ConnResponse.Builder, requests default to a timeout of 3000 rather than 0.
            timeOut = 3000;
            correction = new byte[0];
            data = new byte[0];
            type = "";
        }

        public Builder seq(final long seq) {
            this.seq = seq;
            return this;
        }


        public Builder cmd(final String cmd) {
            this.cmd = cmd;
            return this;
        }

        public Builder qos(final int qos) {
            this.qos = qos;
            return this;
        }

        public Builder timeOut(final long timeOut) {
            this.timeOut = timeOut;
            return this;
        }

        public Builder correction(final byte[] correction) {
            this.correction = correction;
            return this;
        }

        public Builder data(final byte[] data) {
            this.data = data;
            return this;
        }

        public Builder type(final String type) {
            this.type = type;
            return this;
        }

        /**
         * Every call builds a new request from the current values, so a builder can be reused.
         */
        public ConnRequest build() {
            return new ConnRequest(this);
        }
    }
}
