package io.cloudx.adapter.mintegral;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.cloudx.adapter.mintegral";
  public static final String BUILD_TYPE = "release";
  public static final String MINTEGRAL_SDK_VERSION_NAME = "17.0.91";
  public static final String ADAPTER_VERSION_NAME = "3.0.0";
}
