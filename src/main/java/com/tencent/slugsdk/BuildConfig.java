package com.tencent.slugsdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tencent.slugsdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "allGameNoPlayVideo";
  public static final int VERSION_CODE = 136;
  public static final String VERSION_NAME = "2.18.9";
  public static final String FLAVOR_game = "allGame";
  public static final String FLAVOR_playVdieo = "noPlayVideo";
  public static final boolean USE_VIDEO_SDK = false;
}
