package com.tencent.slugsdk.util;

public class TextUitl {

    /**
     * Runs of blanks and line breaks become one space, e.g. "a \n  b" gives "a b".
     */
    public static String delSpace(String text) {
        return text == null ? null : text.replaceAll("\\s+", " ");
    }
}
