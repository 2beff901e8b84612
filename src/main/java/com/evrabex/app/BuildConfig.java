package com.evrabex.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.evrabex.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.1.0";
  public static final String DEFAULT_BASE_URL = "https://api.app.example/api/v1/";
  public static final String GOOGLE_WEB_CLIENT_ID = "";
}
