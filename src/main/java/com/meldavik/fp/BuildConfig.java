package com.meldavik.fp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.meldavik.fp";
  public static final String BUILD_TYPE = "release";
}
