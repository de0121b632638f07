package net.renvezo.galaxyreload;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class color {
    public static int icon_background = 2131034207;

    private color() {}
  }

  public static final class drawable {
    public static int ic_guard = 2131165329;

    private drawable() {}
  }

  public static final class id {
    public static int fade_duration_slider = 2131230913;
    public static int fade_duration_value = 2131230914;
    public static int guard_reset = 2131230939;
    public static int guard_switch = 2131230940;
    public static int license_list = 2131230973;
    public static int license_search = 2131230974;
    public static int license_text = 2131230975;
    public static int module_enabled = 2131231011;
    public static int motion_enabled = 2131231019;
    public static int network_speed_spacing_slider = 2131231057;
    public static int network_speed_spacing_value = 2131231058;
    public static int settings_tabs = 2131231148;

    private id() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;
    public static int legal_back = 2131689532;
    public static int legal_catalog_hint = 2131689533;
    public static int legal_distribution_notices = 2131689534;
    public static int legal_license_text = 2131689535;
    public static int legal_load_error = 2131689536;
    public static int legal_no_results = 2131689537;
    public static int legal_notices = 2131689538;
    public static int legal_reference_only = 2131689539;
    public static int legal_search = 2131689540;
    public static int legal_title = 2131689541;
    public static int reload_action = 2131689667;
    public static int reload_cli_check_note = 2131689668;
    public static int reload_cli_command = 2131689669;
    public static int reload_cli_copy = 2131689670;
    public static int reload_cli_heading = 2131689671;
    public static int reload_cli_install = 2131689672;
    public static int reload_cli_note = 2131689673;
    public static int reload_cli_tab = 2131689674;
    public static int reload_heading = 2131689675;
    public static int reload_info_tab = 2131689676;
    public static int reload_intro = 2131689677;
    public static int reload_requirements = 2131689678;
    public static int reload_requirements_title = 2131689679;
    public static int reload_root_allowed = 2131689680;
    public static int reload_root_check = 2131689681;
    public static int reload_root_denied = 2131689682;
    public static int reload_root_timeout = 2131689683;
    public static int reload_root_title = 2131689684;
    public static int reload_root_unknown = 2131689685;
    public static int reload_root_waiting = 2131689686;
    public static int reload_scope = 2131689687;
    public static int reload_status_busy = 2131689688;
    public static int reload_status_cli = 2131689689;
    public static int reload_status_cli_conflict = 2131689690;
    public static int reload_status_contract_unavailable = 2131689691;
    public static int reload_status_done = 2131689692;
    public static int reload_status_failed = 2131689693;
    public static int reload_status_locked = 2131689694;
    public static int reload_status_ready = 2131689695;
    public static int reload_status_setup = 2131689696;
    public static int reload_status_unknown = 2131689697;
    public static int reload_status_unlock = 2131689698;
    public static int reload_status_unsupported = 2131689699;
    public static int reload_tab = 2131689700;
    public static int reload_version = 2131689701;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131755019;

    private style() {}
  }

  public static final class xml {
    public static int locales_config = 2131886080;

    private xml() {}
  }
}
