package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers of the SDK. Its files live under the app's external files dir.
 */
public class FileUtil {

    /**
     * The app's external files dir, or null without a context or storage.
     */
    public static String getExFileDir(Context context) {
        if (context == null) {
            return null;
        }
        File dir = context.getExternalFilesDir(null);
        return dir == null ? null : dir.getAbsolutePath();
    }

    /**
     * True for an existing file or directory; a null path is false.
     */
    public static boolean checkFileExsits(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean checkDirExsits(String path) {
        return path != null && new File(path).isDirectory();
    }

    public static boolean createDirs(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Creates an empty file and its missing parent directories; true if the file exists after.
     */
    public static boolean createFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                createDirs(parent.getPath());
            }
            return file.createNewFile() || file.isFile();
        } catch (IOException e) {
            LogUtil.e("TGPA", "create file failed:" + e.toString());
            return false;
        }
    }

    /**
     * True when the file is gone afterwards, so a missing file counts as deleted.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    public static String getStringFromFile(String path) throws IOException {
        return new String(file2ByteArray(path), "UTF-8");
    }

    public static void saveFile(String path, String content) throws IOException {
        createFile(path);
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static byte[] file2ByteArray(String path) throws IOException {
        return HttpUtil.readAll(new FileInputStream(path));
    }

    /**
     * Zips a file, or a directory with everything below it, into zipPath.
     */
    public static boolean compress(String srcFileOrDir, String zipPath) {
        ArrayList<String> files = new ArrayList<>();
        files.add(srcFileOrDir);
        return compressMultiFiles(files, zipPath);
    }

    /**
     * Zips each file (or directory tree) of the list into zipPath, under its own name.
     */
    public static boolean compressMultiFiles(ArrayList<String> files, String zipPath) {
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new FileOutputStream(zipPath));
            for (String path : files) {
                File file = new File(path);
                if (!file.exists()) {
                    LogUtil.e("TGPA", "no such file to compress:" + path);
                    return false;
                }
                addToZip(zip, file, file.getName());
            }
            zip.close();
            zip = null;
            return true;
        } catch (IOException e) {
            LogUtil.e("TGPA", "compress failed:" + e.toString());
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void addToZip(ZipOutputStream zip, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            zip.putNextEntry(new ZipEntry(entryName + "/"));
            zip.closeEntry();
            if (children != null) {
                for (File child : children) {
                    addToZip(zip, child, entryName + "/" + child.getName());
                }
            }
            return;
        }
        zip.putNextEntry(new ZipEntry(entryName));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                zip.write(buffer, 0, length);
            }
        } finally {
            in.close();
        }
        zip.closeEntry();
    }

    /**
     * Empties a directory. Mode 0 deletes only its files; any other mode also deletes its
     * sub-directories with their contents. The directory itself stays.
     */
    public static void clearFiles(String dir, int mode) {
        File[] children = new File(dir).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory() && mode != 0) {
                clearFiles(child.getPath(), mode);
            }
            if (child.isFile() || mode != 0) {
                LogUtil.v("TGPA", child.getPath() + " deleted:" + child.delete());
            }
        }
    }
}
