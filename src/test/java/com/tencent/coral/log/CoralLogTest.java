/*
 * Tests that CoralLog's static wrappers reach CoralLogNativeManager, whose natives are shadowed to
 * append a description of each call to a shared list. Log calls must carry their level code and
 * the calling thread's name. Uploads return task ids counting up from 1, and each result fed into
 * the private native callback must reach only the listener of that task, and only once. setUp
 * clears the list and the counter.
 */
package com.tencent.coral.log;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CoralLogTest.ShadowNative.class)
public class CoralLogTest {

    /** Records what reaches the coral natives; uploads get task ids 1, 2, 3... */
    @Implements(CoralLogNativeManager.class)
    public static class ShadowNative {
        /**
         * Synchronized because the writer thread also appends to it.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Since upload returns ++lastTask, the first upload after setUp gets id 1.
         */
        static long lastTask;

        @Implementation
        protected static void setLogLevel(int level) {
            calls.add("level " + level);
        }

        @Implementation
        protected static void write(int level, String tag, String msg, String threadName) {
            calls.add(level + " " + tag + " " + msg + " @" + threadName);
        }

        @Implementation
        protected static void enableConsoleLog(boolean enable) {
            calls.add("console " + enable);
        }

        @Implementation
        protected static void flush() {
            calls.add("flush");
        }

        @Implementation
        protected static long uploadLogFile(boolean auto, String businessKey, String userId, String hardWareDesc,
                                            String appVersion, String userCity, String logFilePath, String extraInfo) {
            // The arguments are joined with "|" in native order, so each test string shows which
            // field the wrapper filled.
            return upload(String.join("|", "" + auto, businessKey, userId, hardWareDesc, appVersion, userCity, logFilePath, extraInfo));
        }

        @Implementation
        protected static long uploadTaskLogFile(String businessKey, String userId, long startTime, long endTime) {
            return upload(businessKey + "|" + userId + "|" + startTime + "|" + endTime);
        }

        @Implementation
        protected static String getMergeFile(String[] paths) {
            return String.join("+", paths);
        }

        @Implementation
        protected static String getLastDaysFile(int days) {
            return "last" + days;
        }

        private static long upload(String call) {
            calls.add(call);
            return ++lastTask;
        }
    }

    @Before
    public void setUp() {
        ShadowNative.calls.clear();
        ShadowNative.lastTask = 0;
    }

    /**
     * Calls the private static result callback by reflection, as the native side would, and turns
     * any reflection failure into a test failure.
     */
    private static void nativeResult(long taskId, int code, String msg) {
        try {
            Method m = CoralLogNativeManager.class.getDeclaredMethod("onNativeLogUploadCallback", long.class, int.class, String.class);
            m.setAccessible(true);
            m.invoke(null, taskId, code, msg);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void logCallsReachNativeWithLevelCodeAndCallerThread() throws Exception {
        // Joined before the other calls, so the writer's entry is always first and carries its own
        // thread name.
        Thread writer = new Thread(() -> CoralLog.i("T", "on writer"), "writer");
        writer.start();
        writer.join();
        String me = " @" + Thread.currentThread().getName();
        CoralLog.v("T", "v");
        CoralLog.d("T", "d");
        CoralLog.w("T", "w");
        CoralLog.e("T", "e", new IllegalStateException("boom"));
        CoralLog.setLogLevel(LogLevel.kFatal);
        CoralLog.enableConsoleLog(true);
        CoralLog.flushFileLog();

        List<String> calls = ShadowNative.calls;
        // The level codes are v 1, d 2, i 3 and w 4.
        assertEquals(asList("3 T on writer @writer", "1 T v" + me, "2 T d" + me, "4 T w" + me), calls.subList(0, 4));
        // An error log is code 5, and the throwable's stack trace follows the message after a
        // newline.
        assertTrue(calls.get(4), calls.get(4).startsWith("5 T e\njava.lang.IllegalStateException: boom\n"));
        // kFatal reaches native as 6.
        assertEquals(asList("level 6", "console true", "flush"), calls.subList(5, 8));
        assertEquals("a.log+b.log", CoralLog.getMergeFile(new String[]{"a.log", "b.log"}));
        assertEquals("last2", CoralLog.getLastDaysFile(2));
    }

    @Test
    public void eachUploadResultReachesItsListenerOnce() {
        List<String> results = new ArrayList<>();
        CoralLog.uploadFile("key", "user", "1.0", "/log/a.xlog", "extra", (code, msg) -> results.add("file " + code + msg));
        CoralLog.autoUploadFile("key", "user", null, "city", "/log/b.xlog", (code, msg) -> results.add("auto " + code + msg));
        CoralLog.uploadTaskLogFile("key", "user", 10, 20, (code, msg) -> results.add("task " + code + msg));

        List<String> calls = ShadowNative.calls;
        // The wrapper fills the hardware field with "android" and leaves the user city empty.
        assertEquals("false|key|user|android|1.0||/log/a.xlog|extra", calls.get(0));
        // The null app version arrives as an empty field, and the last field is a number the
        // wrapper fills in.
        assertTrue(calls.get(1), calls.get(1).matches("true\\|key\\|user\\|android\\|\\|city\\|/log/b\\.xlog\\|\\d+"));
        assertEquals("key|user|10|20", calls.get(2));

        // Task 2 is the auto upload. Its second result, the unknown id 99, and anything else after
        // delivery are dropped, so results follow the callback order 2, 3, 1 rather than upload
        // order.
        nativeResult(2, 0, "ok");
        nativeResult(2, 0, "again");
        nativeResult(99, 0, "unknown");
        nativeResult(3, -1, "fail");
        nativeResult(1, 0, "ok");
        assertEquals(asList("auto 0ok", "task -1fail", "file 0ok"), results);
    }
}
