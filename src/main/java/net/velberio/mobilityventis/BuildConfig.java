package net.velberio.mobilityventis;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "net.velberio.mobilityventis";
  public static final String VERSION_NAME = "6.31.3";
}
