// Stand-in for MSDK's text helper.
package com.tencent.msdk.tools;

public class T {
    public static boolean ckIsEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
