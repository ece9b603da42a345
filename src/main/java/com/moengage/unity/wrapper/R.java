package com.moengage.unity.wrapper;

public final class R {
  private R() {}
}
