package com.alvito.fee;

/**
 * 资源索引。
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_logo = 2131165328;
        public static int ic_note_dot = 2131165336;
        public static int ic_notify_bell = 2131165337;
        public static int ic_notify_drop = 2131165338;
        public static int ic_scan_back = 2131165339;
        public static int ic_scan_torch = 2131165340;
        public static int ic_splash_logo = 2131165342;
        public static int ic_widget_refresh = 2131165343;
        public static int splash_feat_chip = 2131165417;
        public static int update_beta_badge = 2131165421;
        public static int widget_action_bg = 2131165422;
        public static int widget_card_bg = 2131165423;
        public static int widget_card_bg_solid = 2131165424;
        public static int widget_dot = 2131165425;
        public static int widget_pill_done = 2131165426;
        public static int widget_pill_now = 2131165427;
        public static int widget_pill_off = 2131165428;
        public static int widget_pill_room = 2131165429;
        public static int widget_pill_soon = 2131165430;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_scanner = 2131427357;
        public static int activity_settings = 2131427358;
        public static int dialog_update = 2131427375;
        public static int dialog_update_progress = 2131427376;
        public static int item_update_note = 2131427379;
        public static int splash = 2131427440;
        public static int widget_course_row = 2131427442;
        public static int widget_fee = 2131427443;
        public static int widget_fee_preview = 2131427444;
        public static int widget_today = 2131427445;
        public static int widget_today_preview = 2131427446;

        private layout() {}
    }

    public static final class id {
        public static int about_rows = 2131230734;
        public static int autostart_open = 2131230802;
        public static int autostart_row = 2131230803;
        public static int backend_help = 2131230804;
        public static int backend_input = 2131230805;
        public static int backend_save = 2131230806;
        public static int backend_wrap = 2131230807;
        public static int battery_open = 2131230810;
        public static int battery_state = 2131230811;
        public static int fallback = 2131230891;
        public static int fallback_body = 2131230892;
        public static int fallback_retry = 2131230893;
        public static int fallback_title = 2131230894;
        public static int monitor_state = 2131230978;
        public static int monitor_switch = 2131230979;
        public static int note_text = 2131231022;
        public static int open_system = 2131231042;
        public static int perm_alarm = 2131231057;
        public static int perm_notify = 2131231058;
        public static int reset_web = 2131231069;
        public static int scan_back = 2131231081;
        public static int scan_frame = 2131231082;
        public static int scan_hint = 2131231083;
        public static int scan_preview = 2131231084;
        public static int scan_torch = 2131231085;
        public static int settings_content = 2131231105;
        public static int splash = 2131231119;
        public static int splash_feat_1 = 2131231120;
        public static int splash_feat_2 = 2131231121;
        public static int splash_feat_3 = 2131231122;
        public static int splash_feat_4 = 2131231123;
        public static int splash_features = 2131231124;
        public static int splash_hint = 2131231125;
        public static int splash_legal = 2131231126;
        public static int splash_mark = 2131231127;
        public static int splash_name = 2131231128;
        public static int splash_signer = 2131231129;
        public static int splash_status = 2131231130;
        public static int splash_tag = 2131231131;
        public static int update_channel = 2131231204;
        public static int update_check = 2131231205;
        public static int update_cur = 2131231206;
        public static int update_last = 2131231207;
        public static int update_notes = 2131231208;
        public static int update_notes_btn = 2131231209;
        public static int update_notes_empty = 2131231210;
        public static int update_notes_scroll = 2131231211;
        public static int update_notes_title = 2131231212;
        public static int update_progress_bar = 2131231213;
        public static int update_progress_percent = 2131231214;
        public static int update_progress_status = 2131231215;
        public static int update_progress_version = 2131231216;
        public static int update_size = 2131231217;
        public static int update_state = 2131231218;
        public static int update_ver = 2131231219;
        public static int web = 2131231228;
        public static int widget_fee_body = 2131231229;
        public static int widget_fee_d1 = 2131231230;
        public static int widget_fee_d2 = 2131231231;
        public static int widget_fee_d3 = 2131231232;
        public static int widget_fee_dot1 = 2131231233;
        public static int widget_fee_dot2 = 2131231234;
        public static int widget_fee_dot3 = 2131231235;
        public static int widget_fee_empty = 2131231236;
        public static int widget_fee_empty_sub = 2131231237;
        public static int widget_fee_empty_title = 2131231238;
        public static int widget_fee_name1 = 2131231239;
        public static int widget_fee_name2 = 2131231240;
        public static int widget_fee_name3 = 2131231241;
        public static int widget_fee_refresh = 2131231242;
        public static int widget_fee_room = 2131231243;
        public static int widget_fee_root = 2131231244;
        public static int widget_fee_row1 = 2131231245;
        public static int widget_fee_row2 = 2131231246;
        public static int widget_fee_row3 = 2131231247;
        public static int widget_fee_title = 2131231248;
        public static int widget_fee_total = 2131231249;
        public static int widget_fee_total_days = 2131231250;
        public static int widget_fee_total_label = 2131231251;
        public static int widget_fee_total_unit = 2131231252;
        public static int widget_fee_total_value = 2131231253;
        public static int widget_fee_u1 = 2131231254;
        public static int widget_fee_u2 = 2131231255;
        public static int widget_fee_u3 = 2131231256;
        public static int widget_fee_updated = 2131231257;
        public static int widget_fee_v1 = 2131231258;
        public static int widget_fee_v2 = 2131231259;
        public static int widget_fee_v3 = 2131231260;
        public static int widget_row = 2131231261;
        public static int widget_row_badge = 2131231262;
        public static int widget_row_bar = 2131231263;
        public static int widget_row_end = 2131231264;
        public static int widget_row_name = 2131231265;
        public static int widget_row_room = 2131231266;
        public static int widget_row_start = 2131231267;
        public static int widget_today_date = 2131231268;
        public static int widget_today_empty = 2131231269;
        public static int widget_today_empty_sub = 2131231270;
        public static int widget_today_empty_title = 2131231271;
        public static int widget_today_list = 2131231272;
        public static int widget_today_more = 2131231273;
        public static int widget_today_refresh = 2131231274;
        public static int widget_today_root = 2131231275;
        public static int widget_today_title = 2131231276;

        private id() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
        public static int network_security_config = 2131886083;
        public static int widget_fee_info = 2131886084;
        public static int widget_today_info = 2131886085;

        private xml() {}
    }

    public static final class style {
        public static int SplashFeat = 2131755411;
        public static int Theme_Zcst = 2131755637;
        public static int Theme_Zcst_Scanner = 2131755638;
        public static int Theme_Zcst_Settings = 2131755639;

        private style() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int boot_failed_body = 2131689502;
        public static int boot_failed_title = 2131689503;
        public static int boot_retry = 2131689504;
        public static int boot_starting = 2131689505;
        public static int ch_campus = 2131689519;
        public static int ch_campus_desc = 2131689520;
        public static int ch_course = 2131689521;
        public static int ch_course_desc = 2131689522;
        public static int ch_fee = 2131689523;
        public static int ch_fee_desc = 2131689524;
        public static int ch_island = 2131689525;
        public static int ch_island_desc = 2131689526;
        public static int ch_system = 2131689527;
        public static int ch_system_desc = 2131689528;
        public static int ch_wake = 2131689529;
        public static int ch_wake_desc = 2131689530;
        public static int ch_welcome = 2131689531;
        public static int ch_welcome_desc = 2131689532;
        public static int notify_service_body = 2131689645;
        public static int notify_service_title = 2131689646;
        public static int notify_test_body = 2131689647;
        public static int notify_test_title = 2131689648;
        public static int scan_back = 2131689654;
        public static int scan_camera_failed = 2131689655;
        public static int scan_hint = 2131689656;
        public static int scan_perm_needed = 2131689657;
        public static int scan_title = 2131689658;
        public static int scan_torch_off = 2131689659;
        public static int scan_torch_on = 2131689660;
        public static int set_about = 2131689665;
        public static int set_alarm_perm = 2131689666;
        public static int set_alarm_perm_off = 2131689667;
        public static int set_autostart = 2131689668;
        public static int set_autostart_help = 2131689669;
        public static int set_backend = 2131689670;
        public static int set_backend_bad = 2131689671;
        public static int set_backend_help = 2131689672;
        public static int set_backend_hint = 2131689673;
        public static int set_backend_https_warn = 2131689674;
        public static int set_backend_save = 2131689675;
        public static int set_backend_saved = 2131689676;
        public static int set_battery = 2131689677;
        public static int set_battery_help = 2131689678;
        public static int set_battery_off = 2131689679;
        public static int set_battery_on = 2131689680;
        public static int set_battery_open = 2131689681;
        public static int set_cancel = 2131689682;
        public static int set_device = 2131689683;
        public static int set_device_phone = 2131689684;
        public static int set_device_tablet = 2131689685;
        public static int set_local_port = 2131689686;
        public static int set_monitor = 2131689687;
        public static int set_monitor_help = 2131689688;
        public static int set_monitor_not_running = 2131689689;
        public static int set_monitor_off = 2131689690;
        public static int set_monitor_on = 2131689691;
        public static int set_notify_perm = 2131689692;
        public static int set_notify_perm_off = 2131689693;
        public static int set_ok = 2131689694;
        public static int set_open_system = 2131689695;
        public static int set_perm = 2131689696;
        public static int set_perm_granted = 2131689697;
        public static int set_reset_ask = 2131689698;
        public static int set_reset_web = 2131689699;
        public static int set_reset_web_done = 2131689700;
        public static int set_screen = 2131689701;
        public static int set_update = 2131689702;
        public static int set_update_check = 2131689703;
        public static int set_update_checking = 2131689704;
        public static int set_update_cur = 2131689705;
        public static int set_update_cur_row = 2131689706;
        public static int set_update_do = 2131689707;
        public static int set_update_done_hint = 2131689708;
        public static int set_update_downloading = 2131689709;
        public static int set_update_failed = 2131689710;
        public static int set_update_found = 2131689711;
        public static int set_update_ignore = 2131689712;
        public static int set_update_ignored = 2131689713;
        public static int set_update_installing = 2131689714;
        public static int set_update_last_check = 2131689715;
        public static int set_update_need_perm = 2131689716;
        public static int set_update_no_perm_page = 2131689717;
        public static int set_update_notes_btn = 2131689718;
        public static int set_update_notes_empty = 2131689719;
        public static int set_update_notes_title = 2131689720;
        public static int set_update_now = 2131689721;
        public static int set_update_open_perm = 2131689722;
        public static int set_update_perm_help = 2131689723;
        public static int set_update_row = 2131689724;
        public static int set_update_title = 2131689725;
        public static int set_update_title_force = 2131689726;
        public static int set_update_unknown = 2131689727;
        public static int set_update_ver_only = 2131689728;
        public static int set_version = 2131689729;
        public static int settings_title = 2131689730;
        public static int splash_feat_course = 2131689733;
        public static int splash_feat_fee = 2131689734;
        public static int splash_feat_score = 2131689735;
        public static int splash_feat_widget = 2131689736;
        public static int splash_first_hint = 2131689737;
        public static int splash_signer = 2131689738;
        public static int splash_step_boot = 2131689739;
        public static int splash_step_load = 2131689740;
        public static int splash_step_settle = 2131689741;
        public static int splash_tagline = 2131689742;
        public static int welcome_island_body = 2131689744;
        public static int welcome_island_title = 2131689745;
        public static int widget_badge_done = 2131689746;
        public static int widget_badge_now = 2131689747;
        public static int widget_badge_soon = 2131689748;
        public static int widget_desc_fee = 2131689749;
        public static int widget_desc_today = 2131689750;
        public static int widget_fee_days_label = 2131689751;
        public static int widget_fee_days_urgent = 2131689752;
        public static int widget_fee_guide = 2131689753;
        public static int widget_fee_guide_sub = 2131689754;
        public static int widget_fee_item_days_fmt = 2131689755;
        public static int widget_fee_none = 2131689756;
        public static int widget_fee_none_sub = 2131689757;
        public static int widget_fee_title = 2131689758;
        public static int widget_fee_unit = 2131689759;
        public static int widget_more_fmt = 2131689760;
        public static int widget_refresh = 2131689761;
        public static int widget_refresh_started = 2131689762;
        public static int widget_today_guide = 2131689763;
        public static int widget_today_guide_sub = 2131689764;
        public static int widget_today_none = 2131689765;
        public static int widget_today_none_sub = 2131689766;
        public static int widget_today_stale = 2131689767;
        public static int widget_today_stale_sub = 2131689768;
        public static int widget_today_title = 2131689769;
        public static int widget_updated_fmt = 2131689770;

        private string() {}
    }

    public static final class color {
        public static int brand = 2131034145;
        public static int brand_2 = 2131034146;
        public static int err = 2131034203;
        public static int ic_launcher_background = 2131034210;
        public static int ok = 2131034867;
        public static int splash_card_1 = 2131034882;
        public static int splash_card_2 = 2131034883;
        public static int splash_feat = 2131034884;
        public static int splash_feat_bg = 2131034885;
        public static int splash_feat_line = 2131034886;
        public static int splash_halo = 2131034887;
        public static int splash_halo_track = 2131034888;
        public static int splash_hint = 2131034889;
        public static int splash_legal = 2131034890;
        public static int splash_name = 2131034891;
        public static int splash_signer = 2131034892;
        public static int splash_status = 2131034893;
        public static int splash_tag = 2131034894;
        public static int system_bar = 2131034901;
        public static int system_bar_icons_light = 2131034902;
        public static int warn = 2131034905;
        public static int widget_accent = 2131034906;
        public static int widget_action_bg = 2131034907;
        public static int widget_action_icon = 2131034908;
        public static int widget_action_line = 2131034909;
        public static int widget_c_cold = 2131034910;
        public static int widget_c_elec = 2131034911;
        public static int widget_c_hot = 2131034912;
        public static int widget_card = 2131034913;
        public static int widget_card_solid = 2131034914;
        public static int widget_dim = 2131034915;
        public static int widget_done = 2131034916;
        public static int widget_done_bg = 2131034917;
        public static int widget_done_fg = 2131034918;
        public static int widget_err = 2131034919;
        public static int widget_glass_end = 2131034920;
        public static int widget_glass_highlight = 2131034921;
        public static int widget_glass_shadow = 2131034922;
        public static int widget_glass_start = 2131034923;
        public static int widget_line = 2131034924;
        public static int widget_now_bg = 2131034925;
        public static int widget_now_fg = 2131034926;
        public static int widget_ring_track = 2131034927;
        public static int widget_room_bg = 2131034928;
        public static int widget_room_fg = 2131034929;
        public static int widget_soon_bg = 2131034930;
        public static int widget_soon_fg = 2131034931;
        public static int widget_stroke = 2131034932;
        public static int widget_text = 2131034933;
        public static int widget_title = 2131034934;
        public static int widget_warn = 2131034935;
        public static int window_bg = 2131034936;

        private color() {}
    }

    public static final class dimen {
        public static int card_gap = 2131099730;
        public static int card_pad = 2131099731;
        public static int fallback_btn_h = 2131099794;
        public static int page_max_w = 2131100446;
        public static int page_pad_h = 2131100447;
        public static int page_pad_top = 2131100448;
        public static int splash_feat_gap = 2131100449;
        public static int splash_feat_gap_h = 2131100450;
        public static int splash_feat_gap_v = 2131100451;
        public static int splash_feat_pad_h = 2131100452;
        public static int splash_feat_pad_v = 2131100453;
        public static int splash_feat_radius = 2131100454;
        public static int splash_feat_size = 2131100455;
        public static int splash_hint_gap = 2131100456;
        public static int splash_hint_size = 2131100457;
        public static int splash_legal_pad_bottom = 2131100458;
        public static int splash_legal_size = 2131100459;
        public static int splash_mark_size = 2131100460;
        public static int splash_name_gap = 2131100461;
        public static int splash_name_size = 2131100462;
        public static int splash_pad_bottom = 2131100463;
        public static int splash_pad_h = 2131100464;
        public static int splash_pad_top = 2131100465;
        public static int splash_signer_gap = 2131100466;
        public static int splash_signer_size = 2131100467;
        public static int splash_status_gap = 2131100468;
        public static int splash_status_size = 2131100469;
        public static int splash_tag_gap = 2131100470;
        public static int splash_tag_size = 2131100471;
        public static int update_notes_max_h = 2131100480;

        private dimen() {}
    }

}
