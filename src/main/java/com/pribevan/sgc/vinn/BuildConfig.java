package com.pribevan.sgc.vinn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pribevan.sgc.vinn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 16018;
  public static final String VERSION_NAME = "0.16.18";
}
