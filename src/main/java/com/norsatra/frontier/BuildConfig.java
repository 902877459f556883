package com.norsatra.frontier;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.king.atmoz";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "atmoz";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "2.0.18";
  // Fields from build type: release
  // Fields from product flavor: atmoz
}
