package com.obrevik.babystory;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obrevik.babystory";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.388.45x";
  // Field from build type: release
  public static final int VERSION_CODE = 6388;
}
