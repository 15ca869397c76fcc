package com.pelvalin.taxi.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pelvalin.taxisapsan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Chocolate";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "5.3.6";
}
