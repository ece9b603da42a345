package io.cloudx.adapter.mintegral;

public final class R {
  private R() {}

  public static final class raw {
    public static int keep = 2131886087;

    private raw() {}
  }
}
