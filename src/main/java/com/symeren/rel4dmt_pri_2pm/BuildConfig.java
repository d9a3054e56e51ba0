package com.symeren.rel4dmt_pri_2pm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.symeren.rel4dmt_pri_2pm";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "3.2";
  // Fields from build type: debug
  public static final long TIMESTAMP = 1523813703868L;
}
