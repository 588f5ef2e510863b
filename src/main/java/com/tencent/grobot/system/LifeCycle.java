/*
 * Fans application and activity resume and pause events out to registered listeners, passing
 * isToBack through unchanged. put and remove change the list under a private lock. resume and
 * pause copy the list under that lock and call listeners outside it, so a listener may register or
 * unregister itself during a callback.
 */
package com.tencent.grobot.system;

import java.util.ArrayList;
import java.util.List;

/*
 * 应用和所有 Activity 的生命周期.
 */
public class LifeCycle {

	public interface Listener {
		void onResume(boolean isToBack);
		void onPause(boolean isToBack);
	}

	public static void resume(boolean isToBack) {
		final List<Listener> listeners;
		synchronized (Holder.INSTANCE.lock) {
			listeners = new ArrayList<>(Holder.INSTANCE.listeners);
		}
		for (Listener item : listeners) {
			item.onResume(isToBack);
		}
	}

	public static void pause(boolean isToBack) {
		final List<Listener> listeners;
		synchronized (Holder.INSTANCE.lock) {
			listeners = new ArrayList<>(Holder.INSTANCE.listeners);
		}
		for (Listener item : listeners) {
			item.onPause(isToBack);
		}
	}

	public static void put(Listener listener) {
		synchronized (Holder.INSTANCE.lock) {
			// No duplicate check: a listener added twice is called twice, and each remove drops
			// only one occurrence.
			Holder.INSTANCE.listeners.add(listener);
		}
	}

	public static void remove(Listener listener) {
		synchronized (Holder.INSTANCE.lock) {
			Holder.INSTANCE.listeners.remove(listener);
		}
	}

	private LifeCycle() {

	}


	private static final class Holder {
		static final LifeCycle INSTANCE = new LifeCycle();
	}

	private final List<Listener> listeners = new ArrayList<>();

	private final Object lock = new Object();

}
