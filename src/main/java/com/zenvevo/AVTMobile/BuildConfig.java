package com.zenvevo.AVTMobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zenvevo.AVTMobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodStandart";
  public static final String FLAVOR_MODE = "prod";
  public static final String FLAVOR_POSSIBILITY = "standart";
  public static final int VERSION_CODE = 1733;
  public static final String VERSION_NAME = "5.4.2";
  // Fields from product flavor: prodStandart
  public static final String BASE_URL = "https://api.service.example/";
}
