package io.cloudx.sdk.internal.jni_bridge;

public final class R {
  private R() {}
}
