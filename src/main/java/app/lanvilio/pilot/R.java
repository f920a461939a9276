package app.lanvilio.pilot;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f060063;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f080097;

    public static int ic_launcher_foreground = 0x7f080098;

    public static int splash = 0x7f0800ec;

    private drawable() {
    }
  }

  public static final class layout {
    public static int activity_main = 0x7f0c0021;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0001;

    public static int ic_launcher_foreground = 0x7f0e0002;

    public static int ic_launcher_round = 0x7f0e0003;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f110021;

    public static int custom_url_scheme = 0x7f110063;

    public static int package_name = 0x7f1100e3;

    public static int title_activity_main = 0x7f1100fd;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 0x7f12000b;

    public static int AppTheme_NoActionBar = 0x7f12000c;

    public static int AppTheme_NoActionBarLaunch = 0x7f12000d;

    private style() {
    }
  }

  public static final class xml {
    public static int config = 0x7f140000;

    public static int file_paths = 0x7f140001;

    private xml() {
    }
  }
}
