/*
 * Computes MD5 digests and renders them as lowercase hex, two characters per byte. getFileMD5
 * streams a file into the digest and hands the 16-byte result to bytesToHexString, while getMD5
 * hashes a string and does the same zero-padded formatting inline.
 */
package com.tencent.up.nb.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    private static final String TAG = "MD5Util";

    /**
     * Returns "" when the path is not a regular file (missing or a directory), null when opening
     * or reading fails, and "" if an exception escapes the outer block.
     */
    public static String getFileMD5(String filePath) {
        try {

            File file = new File(filePath);
            if(!file.isFile()){
                return "";
            }
            MessageDigest digest = null;
            FileInputStream in = null;
            byte[] buffer = new byte[1024];
            int len;
            try {
                digest = MessageDigest.getInstance("MD5");
                in = new FileInputStream(file);
                // A read may return fewer than 1024 bytes, so only len bytes go into the digest
                // each pass.
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }

                return null;
            }
            byte[] temp = digest.digest();
            return bytesToHexString(temp);
        }catch (Exception e){
            TLog.e(TAG,"getFileMD5 Exception1 "+e);
        }

        return "";

    }
    public static String getMD5(String data) {

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash is of that encoding of the
            // string.
            md.update(data.getBytes());
            byte[] m = md.digest();
            StringBuilder sb = new StringBuilder();


            for (byte byteCode : m) {
                // Masking with 0xff turns a negative byte such as -1 into 255, so toHexString
                // gives "ff" rather than "ffffffff"; values under 16 get a leading zero, e.g. 10
                // becomes "0a".
                int temp = byteCode & 0xff;
                if (temp < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(temp));
            }

            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            TLog.e("EncodeUtil","getMD5 "+e.toString());
            e.printStackTrace();
        }

        return null;

    }

    public static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input yields null, not an empty string.
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
