package androidx.test.core;

public final class R {
  private R() {}

  public static final class id {
    public static int view_tree_lifecycle_owner = 2131362721;

    private id() {}
  }

  public static final class style {
    public static int WhiteBackgroundDialogTheme = 2132018006;

    public static int WhiteBackgroundTheme = 2132018007;

    private style() {}
  }
}
