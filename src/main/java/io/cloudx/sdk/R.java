package io.cloudx.sdk;

public final class R {
  private R() {}

  public static final class bool {
    public static int isTablet = 2131034118;

    private bool() {}
  }
}
