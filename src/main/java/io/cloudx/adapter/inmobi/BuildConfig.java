package io.cloudx.adapter.inmobi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.cloudx.adapter.inmobi";
  public static final String BUILD_TYPE = "release";
  public static final String INMOBI_SDK_VERSION_NAME = "11.1.1";
  public static final String ADAPTER_VERSION_NAME = "3.0.0";
}
