package com.tencent.slugsdk.util;

import android.net.Uri;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SlugFile {

    /**
     * Name of a url's file in the local cache and in the assets: the md5 of the url in hex, "_", and
     * the url's last path segment, then ext when it is given. For example
     * "https://h.example/b/index.min.js" gives "&lt;md5&gt;_index.min.js".
     */
    public static String getMd5FileName(String url, String ext) {
        byte[] md5;
        try {
            md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String name = String.format("%032x", new BigInteger(1, md5));
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment != null) {
            name += "_" + segment;
        }
        return ext == null ? name : name + ext;
    }
}
