package com.draberen.iot.crashreport;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.draberen.iot.crashreport";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodDev";
  public static final int VERSION_CODE = 763;
  public static final String VERSION_NAME = "v7.63";
  public static final String DROPBOX_APPKEY = "YOUR_DROPBOX_APPKEY";
  public static final String FLAVOR_release = "prod";
  public static final String FLAVOR_dev = "dev";
}
