package vip.openyc.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060032;
    public static int iconBackground = 0x7f060082;
    public static int splashscreen_background = 0x7f0603cd;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_emoji_houses = 0x7f08007a;
    public static int assets_icon = 0x7f08007b;
    public static int assets_loginbg = 0x7f08007c;
    public static int ic_launcher_background = 0x7f08013a;
    public static int node_modules_exporouter_assets_arrow_down = 0x7f080193;
    public static int node_modules_exporouter_assets_error = 0x7f080194;
    public static int node_modules_exporouter_assets_file = 0x7f080195;
    public static int node_modules_exporouter_assets_forward = 0x7f080196;
    public static int node_modules_exporouter_assets_pkg = 0x7f080197;
    public static int node_modules_exporouter_assets_sitemap = 0x7f080198;
    public static int node_modules_exporouter_assets_unmatched = 0x7f080199;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f08019a;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f08019b;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f08019c;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08019d;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08019e;
    public static int rn_edit_text_material = 0x7f0801b1;
    public static int splashscreen_logo = 0x7f0801b3;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0048;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_background = 0x7f100001;
    public static int ic_launcher_foreground = 0x7f100002;
    public static int ic_launcher_round = 0x7f100003;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f120001;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f120002;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f120003;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f120004;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f120005;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f120006;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f120007;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f120008;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f120009;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f12000a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f12000b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f12000c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f12000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f12000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f12000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f120010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f120011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f120012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f120013;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f120014;
    public static int node_modules_expogooglefonts_materialsymbols_100thin_materialsymbols_100thin = 0x7f120015;
    public static int node_modules_expogooglefonts_materialsymbols_200extralight_materialsymbols_200extralight = 0x7f120016;
    public static int node_modules_expogooglefonts_materialsymbols_300light_materialsymbols_300light = 0x7f120017;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f120018;
    public static int node_modules_expogooglefonts_materialsymbols_500medium_materialsymbols_500medium = 0x7f120019;
    public static int node_modules_expogooglefonts_materialsymbols_600semibold_materialsymbols_600semibold = 0x7f12001a;
    public static int node_modules_expogooglefonts_materialsymbols_700bold_materialsymbols_700bold = 0x7f12001b;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001d;
    public static int expo_runtime_version = 0x7f1300a6;
    public static int expo_splash_screen_resize_mode = 0x7f1300a7;
    public static int expo_system_ui_user_interface_style = 0x7f1300a8;
    public static int react_native_dev_server_ip = 0x7f130162;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f140288;
  }
}
