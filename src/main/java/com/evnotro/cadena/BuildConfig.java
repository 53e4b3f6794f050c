package com.evnotro.cadena;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evnotro.cadena";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.14.315";
  public static final int VERSION_CODE = 315;
  public static final Boolean REPORT_CRASH = true;
}
