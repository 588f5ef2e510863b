package com.tencent.tmgp.WePop;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tencent.tmgp.WePop";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1528;
  public static final String VERSION_NAME = "1.41.2";
}
