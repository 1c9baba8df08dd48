package com.nornebex.iread;

public final class R {
  private R() {}

  public static final class color {
    public static int launch_screen_background = 2131099766;
    public static int primary_dark = 2131100424;
    public static int watching_widget_background = 2131100447;
    public static int watching_widget_heading = 2131100448;
    public static int watching_widget_text = 2131100449;
    private color() {}
  }

  public static final class drawable {
    public static int assets_add = 2131230839;
    public static int assets_default = 2131230840;
    public static int assets_default_poster_2 = 2131230841;
    public static int assets_default_poster_3 = 2131230842;
    public static int assets_douban = 2131230843;
    public static int assets_qrcode = 2131230844;
    public static int assets_search = 2131230845;
    public static int assets_tmdb = 2131230846;
    public static int calendar_widget_icon = 2131230858;
    public static int common_assets_app = 2131230859;
    public static int common_assets_calendarwidget = 2131230860;
    public static int common_assets_moment = 2131230861;
    public static int common_assets_redbook = 2131230862;
    public static int common_assets_wechat = 2131230863;
    public static int common_themes_christmas = 2131230883;
    public static int common_themes_halloween = 2131230884;
    public static int common_themes_kites = 2131230885;
    public static int common_themes_lanterns = 2131230886;
    public static int common_themes_sakura = 2131230887;
    public static int launch_screen_logo = 2131230922;
    public static int node_modules_nornebex_reactnativeui_src_assets_arrow = 2131230982;
    public static int node_modules_nornebex_reactnativeui_src_assets_clear = 2131230983;
    public static int node_modules_reactnativecalendars_src_calendar_img_next = 2131230984;
    public static int node_modules_reactnativecalendars_src_calendar_img_previous = 2131230985;
    public static int node_modules_reactnativecalendars_src_img_down = 2131230986;
    public static int node_modules_reactnativecalendars_src_img_up = 2131230987;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230988;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230989;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230990;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230991;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230992;
    public static int watching_poster_background = 2131231015;
    public static int watching_search_background = 2131231016;
    public static int watching_search_icon = 2131231017;
    public static int watching_widget_background = 2131231018;
    private drawable() {}
  }

  public static final class id {
    public static int calendar_widget_image = 2131296367;
    public static int watching_empty = 2131296788;
    public static int watching_poster_0 = 2131296789;
    public static int watching_poster_1 = 2131296790;
    public static int watching_poster_2 = 2131296791;
    public static int watching_poster_3 = 2131296792;
    public static int watching_posters = 2131296793;
    public static int watching_search = 2131296794;
    public static int watching_tile_0 = 2131296795;
    public static int watching_tile_1 = 2131296796;
    public static int watching_tile_2 = 2131296797;
    public static int watching_tile_3 = 2131296798;
    public static int watching_title_0 = 2131296799;
    public static int watching_title_1 = 2131296800;
    public static int watching_title_2 = 2131296801;
    public static int watching_title_3 = 2131296802;
    public static int watching_widget = 2131296803;
    private id() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131361859;
    private integer() {}
  }

  public static final class layout {
    public static int calendar_widget = 2131492895;
    public static int launch_screen = 2131492916;
    public static int watching_widget = 2131492996;
    private layout() {}
  }

  public static final class mipmap {
    public static int icon = 2131623936;
    public static int icon_round = 2131623937;
    private mipmap() {}
  }

  public static final class string {
    public static int CodePushDeploymentKey = 2131820544;
    public static int app_name = 2131820577;
    public static int app_name_debug = 2131820578;
    public static int app_name_release = 2131820579;
    public static int calendar_widget_description = 2131820587;
    public static int calendar_widget_name = 2131820588;
    public static int watching_widget_description = 2131820796;
    public static int watching_widget_empty = 2131820797;
    public static int watching_widget_heading = 2131820798;
    public static int watching_widget_name = 2131820799;
    public static int watching_widget_search = 2131820800;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131886093;
    private style() {}
  }

  public static final class xml {
    public static int calendar_widget_info = 2132017152;
    public static int filepaths = 2132017155;
    public static int watching_widget_info = 2132017160;
    private xml() {}
  }
}
