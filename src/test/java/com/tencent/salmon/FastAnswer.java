package com.tencent.salmon;

/**
 * Answers as a fast native library does: from another thread while the native call that the
 * answer belongs to is still running. Waits for the answer up to 300 ms before that call returns.
 */
public final class FastAnswer {
    public static void during(Runnable answer) {
        Thread thread = new Thread(answer);
        thread.start();
        try {
            thread.join(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
