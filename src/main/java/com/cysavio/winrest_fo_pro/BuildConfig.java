package com.cysavio.winrest_fo_pro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cysavio.winrest_fo_pro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 22322;
  public static final String VERSION_NAME = "2024.0";
}
