/*
 * Formats the current local time; DatePattern holds one pattern to pass via getFormat().
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public enum DatePattern {
        PATTERN2("yyyy-MM-dd HH:mm:ss");

        private String format;

        DatePattern(String format) {
            this.format = format;
        }

        public String getFormat() {
            return format;
        }
    }

    /**
     * The current local time in a SimpleDateFormat pattern.
     */
    public static String getCurrentTime(String pattern) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe;
        // Locale.ENGLISH keeps the output independent of the device language.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }
}
