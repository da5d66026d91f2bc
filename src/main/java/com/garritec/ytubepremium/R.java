package com.garritec.ytubepremium;

public final class R {

  private R() {}

  public static final class color {
    public static int colorPrimary                     = 0x7f060035;
    public static int iconBackground                   = 0x7f06006d;
    public static int splashscreen_background          = 0x7f0603b8;

    private color() {}
  }

  public static final class drawable {
    public static int activation_background_premium       = 0x7f080077;
    public static int bg_button                           = 0x7f08007b;
    public static int bg_card                             = 0x7f08007c;
    public static int bg_input                            = 0x7f08007d;
    public static int bg_logo_ring                        = 0x7f08007e;
    public static int bg_splash                           = 0x7f08007f;
    public static int ic_launcher_background              = 0x7f0800f2;
    public static int node_modules_exporouter_assets_arrow_down = 0x7f08018c;
    public static int node_modules_exporouter_assets_arrow_right = 0x7f08018d;
    public static int node_modules_exporouter_assets_checkmark = 0x7f08018e;
    public static int node_modules_exporouter_assets_error = 0x7f08018f;
    public static int node_modules_exporouter_assets_file = 0x7f080190;
    public static int node_modules_exporouter_assets_forward = 0x7f080191;
    public static int node_modules_exporouter_assets_pkg = 0x7f080192;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f080193;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f080194;
    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f080195;
    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f080196;
    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f080197;
    public static int node_modules_exporouter_assets_sitemap  = 0x7f080198;
    public static int node_modules_exporouter_assets_unmatched = 0x7f080199;
    public static int rn_edit_text_material               = 0x7f0801ac;
    public static int splashscreen_logo                   = 0x7f0801ae;

    private drawable() {}
  }

  public static final class id {
    public static int btn_back_to_main      = 0x7f0a0086;
    public static int btn_validate          = 0x7f0a0087;
    public static int device_list_container = 0x7f0a00c0;
    public static int et_code               = 0x7f0a00e4;
    public static int et_server_url         = 0x7f0a00e5;
    public static int iv_logo               = 0x7f0a015a;
    public static int layout_main           = 0x7f0a0161;
    public static int layout_picker         = 0x7f0a0162;
    public static int layout_server_url     = 0x7f0a0163;
    public static int progress_bar          = 0x7f0a01eb;
    public static int progress_bar_picker   = 0x7f0a01ec;
    public static int tv_error              = 0x7f0a0282;
    public static int tv_picker_error       = 0x7f0a0283;
    public static int tv_picker_subtitle    = 0x7f0a0284;
    public static int tv_version            = 0x7f0a0285;

    private id() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0049;

    private integer() {}
  }

  public static final class layout {
    public static int activity_splash_login = 0x7f0d001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher            = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_monochrome = 0x7f0f0002;
    public static int ic_launcher_round      = 0x7f0f0003;

    private mipmap() {}
  }

  public static final class raw {
    public static int assets_scripts_main                                                = 0x7f110000;
    public static int keep                                                               = 0x7f110001;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f110002;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f110003;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f110004;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f110005;

    private raw() {}
  }

  public static final class string {
    public static int app_name                          = 0x7f120021;
    public static int expo_splash_screen_resize_mode    = 0x7f1200a7;
    public static int expo_system_ui_user_interface_style = 0x7f1200a8;
    public static int react_native_dev_server_ip        = 0x7f12017e;
    public static int share_into_scheme                 = 0x7f120186;

    private string() {}
  }

  public static final class style {
    public static int AppTheme                    = 0x7f13000d;
    public static int Theme_App_SplashScreen      = 0x7f13028a;

    private style() {}
  }

  public static final class xml {
    public static int locales_config = 0x7f150003;
    public static int update_file_paths = 0x7f15000a;

    private xml() {}
  }
}
