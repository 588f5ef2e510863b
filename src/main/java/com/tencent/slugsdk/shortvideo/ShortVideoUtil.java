package com.tencent.slugsdk.shortvideo;

public class ShortVideoUtil {

    /**
     * Counts under 10000 as they are, larger ones in 万 with one decimal: 12345 gives "1.2万".
     */
    public static String countFormat(int count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        return (count / 1000) / 10f + "万";
    }
}
