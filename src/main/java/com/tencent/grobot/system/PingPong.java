/*
 * Initializes the Salmons SDK once per process. Double-checked locking on a private flag keeps
 * concurrent callers from both running setup.
 */
package com.tencent.grobot.system;

import android.content.Context;

import com.tencent.salmon.Salmons;

public class PingPong {

	// 有且只会初始化一次.
	public static void initSDK(Context ctx, boolean isTest) {
		if (!Holder.INSTANCE.hasInited) {
			synchronized (Holder.INSTANCE.lock) {
				if (! Holder.INSTANCE.hasInited) {
					Salmons.Config config = new Salmons.Config();
					config.timeout = 15 * 1000;
					// Only the first call's isTest sets logging; later calls change nothing.
					config.loggable = isTest;
					Salmons.initSDK(ctx, config);
					Holder.INSTANCE.hasInited = true;
				}
			}
		}
	}

	private PingPong() {

	}


	private final Object lock = new Object();
	private boolean hasInited = false;

	private static final class Holder {
		public static final PingPong INSTANCE = new PingPong();
	}

}
