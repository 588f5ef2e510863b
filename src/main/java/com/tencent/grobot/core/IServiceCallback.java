package com.tencent.grobot.core;

/**
 * Result callback handed along with a service request; callers pass null when they need none.
 */
public interface IServiceCallback {
}
