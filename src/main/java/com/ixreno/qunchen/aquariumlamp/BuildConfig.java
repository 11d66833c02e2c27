package com.ixreno.qunchen.aquariumlamp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixreno.qunchen.aquariumlamp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "app";
  public static final int VERSION_CODE = 835;
  public static final String VERSION_NAME = "2.1.670";
}
