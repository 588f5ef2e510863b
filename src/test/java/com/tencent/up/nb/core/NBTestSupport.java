/*
 * Provides the helpers the NB core tests share. resetSingletons isolates GlobalUtil and ResManager
 * between tests. bundle builds zip bytes that write puts on disk or a test server sends, and await
 * then waits for the asynchronous load while running the main looper.
 */
package com.tencent.up.nb.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.GlobalUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Shared by the NB core tests: fresh singletons, bundle zips and waiting on the main looper. */
public final class NBTestSupport {
    /**
     * destroy clears GlobalUtil, and ResManager's private static mInstance is set to null through
     * reflection so that the next test does not get the previous instance; if that field is
     * renamed, getDeclaredField throws NoSuchFieldException.
     */
    public static void resetSingletons() throws Exception {
        GlobalUtil.getInstance().destroy();
        Field f = ResManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A bundle zip holding module_config.json (the given JSON) and the two V1 entry files. */
    public static byte[] bundle(String config) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try block closes the zip, which writes its central directory, before toByteArray
        // copies the bytes; reading them earlier would give an incomplete archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String[][] entries = {{"module_config.json", config},
                    {"base.android.jsbundle", "var core;"}, {"index.android.jsbundle", "var page;"}};
            for (String[] e : entries) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    public static void write(File file, byte[] data) throws IOException {
        // Creates missing parent folders so that callers can write straight into module
        // subfolders.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /**
     * Each round idles the main looper, so callbacks that worker threads post there get to run,
     * then sleeps 10 ms; after ten seconds it throws an AssertionError instead of hanging.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
