package com.evbelor.lib.mt800;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evbelor.lib.mt800";
  @Deprecated
  public static final String LEGACY_APPLICATION_ID = "com.evbelor.lib.mt800";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20022001;
  public static final String VERSION_NAME = "1.0.5.6";

  public static final String CUSTOMER_CODE = "QUDAO";
}
