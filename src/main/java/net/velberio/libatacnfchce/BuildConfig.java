package net.velberio.libatacnfchce;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "net.velberio.libatacnfchce";
  public static final String VERSION_NAME = "1.1.0";
}
