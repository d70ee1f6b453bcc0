package net.pelvevik.androidcolocator.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.pelvevik.androidcolocator.lib";
  public static final String BUILD_TYPE = "development";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "2.1.0-2-gce3cffe";
}
