package com.belmeno.tgpatask;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.belmeno.tgpatask";
  @Deprecated
  public static final String APPLICATION_ID = "com.belmeno.tgpatask";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "common";
  public static final int VERSION_CODE = 134;
  public static final String VERSION_NAME = "1.3.4.1";
  // Fields from flavor: common
  public static final boolean FEATURE = false;
  public static final boolean OVERSEA = false;
}
