package com.tencent.salmon.pingpong;

import java.util.Arrays;

/**
 * Ping Pong Response.
 *
 */
public final class ConnResponse {

    /**
     * Sequence sync with a request.
     */
    long seq;

    /**
     * Sequence as a string.
     */
    String seqStr;

    /**
     * Timeout of response.
     */
    long timeOut;

    /**
     * Timeout as a string.
     */
    String timeoutStr;
    /**
     * The extra data spread from server-side.
     */
    private byte[] correction;

    /**
     * The extra data spread from server-side, such as JSON, PROTOBUFFER etc.
     */
    private byte[] data;

    /**
     * The <code>data</code>'s type, such as JSON etc.
     */
    private String type;


    /**
     * Non-null defaults for every field. Private and unused here, so only reflection or native
     * code reaches it.
     */
    private ConnResponse() {
        seq = 0;
        seqStr = "";
        timeOut = 0;
        timeoutStr = "";
        correction = new byte[0];
        data = new byte[0];
        type = "";
    }

    /**
     * seqStr and timeoutStr hold the numbers as decimal text. Connection.dispatchOnReply parses
     * them back into seq and timeOut, so both forms must agree.
     */
    private ConnResponse(final Builder builder) {
        seq = builder.seq;
        seqStr = builder.seq+"";
        // The arrays are shared with the builder, not copied.
        correction = builder.correction;
        timeOut = builder.timeOut;
        timeoutStr = builder.timeOut+"";
        data = builder.data;
        type = builder.type;
    }

    @Override
    public String toString() {
        return "Response{" +
                "seq=" + seq +
                ", timeOut=" + timeOut +
                ", correction=" + Arrays.toString(correction) +
                ", data=" + Arrays.toString(data) +
                ", type='" + type + '\'' +
                '}';
    }

    /**
     * Returns sequence of response.
     * @return      The sequence.
     */
    public long seq() {
        return seq;
    }

    /**
     * Returns timeout of response.
     * @return      The timeout.
     */
    public long timeOut() {
        return timeOut;
    }

    /**
     * Returns correction of response.
     * @return      The correction.
     */
    public byte[] correction() {
        return correction;
    }

    /**
     * Returns data of response.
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
     * Every value defaults to zero or empty, including timeOut.
     */
    public static final class Builder {

        private long seq;

        private long timeOut;

        private byte[] correction;

        private byte[] data;

        private String type;

        public Builder(){
            seq = 0;
            timeOut = 0;
            correction = new byte[0];
            data = new byte[0];
            type = "";

        }
        public Builder seq(final long seq) {
            this.seq = seq;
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
         * Each call creates a new response, so the builder can be reused.
         */
        public ConnResponse build() {
            return new ConnResponse(this);
        }
    }
}
