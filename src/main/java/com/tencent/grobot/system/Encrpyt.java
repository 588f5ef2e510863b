/*
 * Computes hexadecimal MD5 digests, either of a string's UTF-8 bytes or of everything remaining in
 * an input stream; the string version builds lowercase hex itself.
 */
package com.tencent.grobot.system;

import android.os.Build;

import com.tencent.up.nb.core.utils.MD5Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <p>
 * 加密
 */

public class Encrpyt {
    public static String md5(String value) {
        byte[] md5code = null;
        try {
            // Both branches hash the UTF-8 bytes, and the charset constant is used only from
            // KitKat on. On failure the input string is returned unchanged instead of a digest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                md5code = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            else md5code = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return value;
        }
        final StringBuilder code = new StringBuilder(md5code.length * 2);
        for (byte b : md5code) {
            // Masking maps the signed byte to 0–255, and values below 16 get a leading zero: byte
            // -1 gives ff, byte 10 gives 0a, and the result is 32 characters.
            int i = b & 0xFF;
            if (i < 0x10)
                code.append('0');
            code.append(Integer.toHexString(i));
        }
        return code.toString();
    }

    public static String md5(InputStream ins) throws IOException {
        final int BUFF_SIZE = 256 * 1024;
        DigestInputStream dis = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            dis = new DigestInputStream(ins, md5);
            byte[] data = new byte[BUFF_SIZE];
            while (true) {
                // Reading only drives the data through the DigestInputStream, which updates the
                // digest; the buffer content is discarded.
                int len = dis.read(data);
                if (len <= 0) {
                    break;
                }
            }
            return MD5Util.bytesToHexString(dis.getMessageDigest().digest());

        } catch (NoSuchAlgorithmException e) {
            // ignore
        } finally {
            // Closing the digest stream also closes the caller's stream, including when an
            // IOException propagates.
            if (dis != null) {
                dis.close();
            }
        }
        return null;
    }

    private Encrpyt(){}
}
