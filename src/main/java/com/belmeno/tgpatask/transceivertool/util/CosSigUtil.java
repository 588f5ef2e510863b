package com.belmeno.tgpatask.transceivertool.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Ids and digests for uploads and events.
 */
public class CosSigUtil {

    /**
     * A random id of 32 lowercase hex characters, usable as a DNS label.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The MD5 of the bytes as 32 lowercase hex characters.
     */
    public static String md5(byte[] data) {
        MessageDigest digest = newMd5();
        digest.update(data);
        return toHex(digest.digest());
    }

    /**
     * The MD5 of a file's content, or "" when it can't be read.
     */
    public static String getFileMD5(String path) {
        MessageDigest digest = newMd5();
        try {
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, length);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogUtil.e("TGPA", "md5 of file failed:" + e.toString());
            return "";
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newMd5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
        }
        return hex.toString();
    }
}
