package com.huawei.hms.baselegacyapi;

public final class R {
  private R() {}

  public static final class color {
    public static int emui_color_gray_1 = 2131099750;
    public static int emui_color_gray_10 = 2131099751;
    public static int emui_color_gray_7 = 2131099752;
    private color() {}
  }

  public static final class id {
    public static int enable_service_text = 2131296437;
    private id() {}
  }

  public static final class layout {
    public static int activity_endisable_service = 2131492892;
    private layout() {}
  }

  public static final class string {
    public static int hms_apk_not_installed_hints = 2131820652;
    public static int hms_bindfaildlg_message = 2131820653;
    public static int hms_bindfaildlg_title = 2131820654;
    public static int hms_confirm = 2131820655;
    public static int hms_is_spoof = 2131820656;
    public static int hms_spoof_hints = 2131820657;
    private string() {}
  }

  public static final class style {
    public static int Base_Translucent = 2131886370;
    private style() {}
  }
}
