package com.daldania.bozhu;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daldania.bozhu.cqjb";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cqjb";
  public static final int VERSION_CODE = 183;
  public static final String VERSION_NAME = "0.2.82";
  public static final String API_BASE = "https://api.example";
  public static final String BRAND = "AI 助播";
  public static final String OEM_CODE = "cqjb";
  public static final String VERSION_URL = "/apk/oem/cqjb/version.json";
}
