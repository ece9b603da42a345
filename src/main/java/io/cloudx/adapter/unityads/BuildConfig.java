package io.cloudx.adapter.unityads;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.cloudx.adapter.unityads";
  public static final String BUILD_TYPE = "release";
  public static final String UNITY_SDK_VERSION_NAME = "4.17.0";
  public static final String ADAPTER_VERSION_NAME = "3.0.0";
}
