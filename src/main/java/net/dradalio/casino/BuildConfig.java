package net.dradalio.casino;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.dradalio.casino";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1812;
  public static final String VERSION_NAME = "3.1.6";
}
