package app.zenvanix;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2130903040;

    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_launcher_page = 2130837504;
    public static int ic_share_log = 2130837505;

    private drawable() {}
  }

  public static final class style {
    public static int AppTheme = 2131034112;
    public static int LauncherTheme = 2131034113;

    private style() {}
  }

  public static final class string {
    public static int app_name = 2130968576;
    public static int open_launcher = 2130968577;
    public static int open_launcher_long = 2130968578;
    public static int share_log = 2130968579;
    public static int share_log_long = 2130968580;

    private string() {}
  }

  public static final class color {
    public static int ember = 2130771968;
    public static int ground = 2130771969;

    private color() {}
  }

  public static final class xml {
    public static int shortcuts = 2131099648;

    private xml() {}
  }
}
