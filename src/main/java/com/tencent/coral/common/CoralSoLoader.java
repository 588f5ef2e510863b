/*
 * Contract for loading the native library, where loadLibrary returns whether loading succeeded.
 */
package com.tencent.coral.common;

/**
 * 封装so加载
 *
 */
public interface CoralSoLoader {
    boolean loadLibrary();
}
