/*
 * Holds the settings that CoralManager.init reads: a log configuration and an optional
 * native-library loader. Both are set through the builder and fixed once built.
 */
package com.tencent.coral;

import com.tencent.coral.common.CoralSoLoader;
import com.tencent.coral.log.LogConfig;

public class CoralInitConfig {
    private final LogConfig logConfig;
    private final CoralSoLoader loader;

    public static class Builder{
        private CoralSoLoader loader = null;
        private LogConfig logConfig = null;

        public Builder logConfig(LogConfig logConfig) {
            this.logConfig = logConfig;
            return this;
        }

        public Builder soLoader(CoralSoLoader loader) {
            this.loader = loader;
            return this;
        }

        public Builder defaultSoLoader() {
            loader = new CoralManager.DefaultSoLoader();
            return this;
        }

        public CoralInitConfig build() {
            return new CoralInitConfig(this);
        }
    }

    private CoralInitConfig(Builder builder) {
        logConfig = builder.logConfig;
        loader = builder.loader;
    }

    public LogConfig getLogConfig() {
        // A missing log configuration yields a new default LogConfig on each call, so callers
        // never receive null here.
        return logConfig == null ? new LogConfig() : logConfig;
    }

    /**
     * May be null, in which case init skips loading the library and goes straight to directory
     * setup.
     */
    public CoralSoLoader getLoader() {
        return loader;
    }
}
