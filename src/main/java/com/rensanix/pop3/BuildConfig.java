package com.rensanix.pop3;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.example.popsot";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.1.2";

  public static final String EXE_SHA256 = "6587d499f4ea6d08";
}
