package com.pelmetro.businfo.android.pro;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelmetro.businfo.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "legacy";
  public static final int VERSION_CODE = 123;
  public static final String VERSION_NAME = "4.0.10";
}
