package cz.dorvezo.android.commons;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cz.dorvezo.android.commons";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_VERSION = "25.3.79";
}
