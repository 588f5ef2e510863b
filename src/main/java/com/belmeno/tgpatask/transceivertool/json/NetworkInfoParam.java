/*
 * Carries the settings of one network detection. The object is built once through the nested
 * Builder and read back through getters only, so a built object's numbers don't change.
 */
package com.belmeno.tgpatask.transceivertool.json;

import java.util.ArrayList;

/**
 * Settings of a delay, loss or bandwidth detection, made with the Builder: count probes of size
 * bytes per IP, sotimeout ms per probe, at most waittime ms overall, duration ms of download, and
 * the game's session id.
 */
public class NetworkInfoParam {
    private int count;
    private int size;
    private int sotimeout;
    private int waittime;
    private int duration;
    private String localSessionId;
    /**
     * Holds the same list object given to the Builder, not a copy, so changes to that list show
     * through getIps.
     */
    private ArrayList<String> ips;

    private NetworkInfoParam(Builder builder) {
        count = builder.count;
        size = builder.size;
        sotimeout = builder.sotimeout;
        waittime = builder.waittime;
        duration = builder.duration;
        localSessionId = builder.localSessionId;
        ips = builder.ips;
    }

    public int getCount() {
        return count;
    }

    public int getSize() {
        return size;
    }

    public int getSotimeout() {
        return sotimeout;
    }

    public int getWaittime() {
        return waittime;
    }

    public int getDuration() {
        return duration;
    }

    public String getLocalSessionId() {
        return localSessionId;
    }

    public ArrayList<String> getIps() {
        return ips;
    }

    /**
     * Each setter stores its value and returns the builder for chaining. build can be called more
     * than once; each call makes a new object, and all of them share the same ips list.
     */
    public static class Builder {
        /**
         * Numeric settings left unset build as 0.
         */
        private int count;
        private int size;
        private int sotimeout;
        private int waittime;
        private int duration;
        private String localSessionId = "";
        /**
         * Unset ips build as an empty list; ips(null) builds with null.
         */
        private ArrayList<String> ips = new ArrayList<>();

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder sotimeout(int sotimeout) {
            this.sotimeout = sotimeout;
            return this;
        }

        public Builder waittime(int waittime) {
            this.waittime = waittime;
            return this;
        }

        public Builder duration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder localSessionId(String localSessionId) {
            this.localSessionId = localSessionId;
            return this;
        }

        public Builder ips(ArrayList<String> ips) {
            this.ips = ips;
            return this;
        }

        public NetworkInfoParam build() {
            return new NetworkInfoParam(this);
        }
    }
}
