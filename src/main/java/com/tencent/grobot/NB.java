/*
 * Static entry points that pass open and close parameter strings to OtherBusiness; the class
 * cannot be instantiated.
 */
package com.tencent.grobot;

import com.tencent.grobot.biz.other.OtherBusiness;

public class NB {
    private NB() {
        throw new UnsupportedOperationException("Can not create an object.");
    }

    public static void open(String params) {
        OtherBusiness.open(params);
    }

    public static void close(String params) {
        OtherBusiness.close(params);
    }
}
