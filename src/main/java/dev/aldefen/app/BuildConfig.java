package dev.aldefen.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dev.aldefen.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 34000;
  public static final String VERSION_NAME = "0.3.40";
}
