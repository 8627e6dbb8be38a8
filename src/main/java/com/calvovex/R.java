package com.calvovex;

public final class R {
    private R() {}

    public static final class color {
        public static int calc_icon_bg = 0x7f010000;
        public static int hm_accent = 0x7f010001;
        public static int hm_active_dot = 0x7f010002;
        public static int hm_bg = 0x7f010003;
        public static int hm_button = 0x7f010004;
        public static int hm_card = 0x7f010005;
        public static int hm_search = 0x7f010006;
        public static int hm_text = 0x7f010007;
        public static int hm_text_secondary = 0x7f010008;
        public static int hm_tile = 0x7f010009;
        public static int hm_track = 0x7f01000a;
        public static int speed_icon_bg = 0x7f01000b;
        public static int teal_200 = 0x7f01000c;
        public static int teal_50 = 0x7f01000d;
        public static int teal_500 = 0x7f01000e;
        public static int teal_700 = 0x7f01000f;

        private color() {}
    }

    public static final class drawable {
        public static int guide_1 = 0x7f020000;
        public static int guide_2 = 0x7f020001;
        public static int guide_3 = 0x7f020002;
        public static int guide_4 = 0x7f020003;
        public static int ic_calc_fg = 0x7f020004;
        public static int ic_hm_back = 0x7f020005;
        public static int ic_hm_eye = 0x7f020006;
        public static int ic_hm_eye_off = 0x7f020007;
        public static int ic_hm_lock = 0x7f020008;
        public static int ic_hm_more = 0x7f020009;
        public static int ic_hm_plus = 0x7f02000a;
        public static int ic_hm_search = 0x7f02000b;
        public static int ic_hm_shield = 0x7f02000c;
        public static int ic_speed_fg = 0x7f02000d;
        public static int ic_st_globe = 0x7f02000e;
        public static int ic_st_globe_phone = 0x7f02000f;
        public static int ic_st_nodes = 0x7f020010;
        public static int ic_st_people = 0x7f020011;
        public static int ic_st_tower = 0x7f020012;
        public static int ic_st_wifi = 0x7f020013;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_calc = 0x7f030000;
        public static int ic_calc_round = 0x7f030001;
        public static int ic_launcher = 0x7f030002;
        public static int ic_launcher_foreground = 0x7f030003;
        public static int ic_launcher_round = 0x7f030004;
        public static int ic_speed = 0x7f030005;
        public static int ic_speed_round = 0x7f030006;

        private mipmap() {}
    }

    public static final class plurals {
        public static int status_days_left = 0x7f040000;

        private plurals() {}
    }

    public static final class string {
        public static int acct_account = 0x7f050000;
        public static int acct_back = 0x7f050001;
        public static int acct_back_login = 0x7f050002;
        public static int acct_code = 0x7f050003;
        public static int acct_code_sent = 0x7f050004;
        public static int acct_create = 0x7f050005;
        public static int acct_email = 0x7f050006;
        public static int acct_err_disabled = 0x7f050007;
        public static int acct_err_email_failed = 0x7f050008;
        public static int acct_err_email_taken = 0x7f050009;
        public static int acct_err_invalid_code = 0x7f05000a;
        public static int acct_err_invalid_email = 0x7f05000b;
        public static int acct_err_network = 0x7f05000c;
        public static int acct_err_server = 0x7f05000d;
        public static int acct_err_too_many_codes = 0x7f05000e;
        public static int acct_err_too_many_logins = 0x7f05000f;
        public static int acct_err_too_many_tries = 0x7f050010;
        public static int acct_err_too_soon = 0x7f050011;
        public static int acct_err_weak_password = 0x7f050012;
        public static int acct_err_wrong_login = 0x7f050013;
        public static int acct_forgot = 0x7f050014;
        public static int acct_login = 0x7f050015;
        public static int acct_login_msg = 0x7f050016;
        public static int acct_logout = 0x7f050017;
        public static int acct_logout_msg = 0x7f050018;
        public static int acct_no_account = 0x7f050019;
        public static int acct_password = 0x7f05001a;
        public static int acct_password_mismatch = 0x7f05001b;
        public static int acct_password_new = 0x7f05001c;
        public static int acct_password_repeat = 0x7f05001d;
        public static int acct_register_msg = 0x7f05001e;
        public static int acct_register_title = 0x7f05001f;
        public static int acct_resend = 0x7f050020;
        public static int acct_resend_wait = 0x7f050021;
        public static int acct_reset_done = 0x7f050022;
        public static int acct_reset_msg = 0x7f050023;
        public static int acct_reset_save = 0x7f050024;
        public static int acct_reset_title = 0x7f050025;
        public static int acct_send_code = 0x7f050026;
        public static int acct_session_ended = 0x7f050027;
        public static int acct_welcome = 0x7f050028;
        public static int add = 0x7f050029;
        public static int add_anyway = 0x7f05002a;
        public static int add_app = 0x7f05002b;
        public static int add_failed = 0x7f05002c;
        public static int add_msg = 0x7f05002d;
        public static int add_play_warning = 0x7f05002e;
        public static int add_title = 0x7f05002f;
        public static int added = 0x7f050030;
        public static int app_name = 0x7f050031;
        public static int app_version_label = 0x7f050032;
        public static int back = 0x7f050033;
        public static int calc_name = 0x7f050034;
        public static int calc_setup_hint = 0x7f050035;
        public static int cancel = 0x7f050036;
        public static int change_now = 0x7f050037;
        public static int change_pin = 0x7f050038;
        public static int clone_header = 0x7f050039;
        public static int clone_title = 0x7f05003a;
        public static int confirm = 0x7f05003b;
        public static int confirm_delete = 0x7f05003c;
        public static int confirm_install = 0x7f05003d;
        public static int connecting = 0x7f05003e;
        public static int continue_ = 0x7f05003f;
        public static int copying = 0x7f050040;
        public static int create_space = 0x7f050041;
        public static int default_pin_notice = 0x7f050042;
        public static int default_pin_reminder_msg = 0x7f050043;
        public static int default_pin_reminder_title = 0x7f050044;
        public static int delete = 0x7f050045;
        public static int delete_app_msg = 0x7f050046;
        public static int delete_app_title = 0x7f050047;
        public static int delete_from_hidme = 0x7f050048;
        public static int delete_from_hidme_ellipsis = 0x7f050049;
        public static int deleted_from_hidme = 0x7f05004a;
        public static int deleting_app = 0x7f05004b;
        public static int deleting_space = 0x7f05004c;
        public static int disguise_calc = 0x7f05004d;
        public static int disguise_calc_how = 0x7f05004e;
        public static int disguise_enable = 0x7f05004f;
        public static int disguise_enabled_msg = 0x7f050050;
        public static int disguise_off_done = 0x7f050051;
        public static int disguise_original = 0x7f050052;
        public static int disguise_speed = 0x7f050053;
        public static int disguise_title = 0x7f050054;
        public static int err_connect = 0x7f050055;
        public static int err_connect_plain = 0x7f050056;
        public static int err_delete = 0x7f050057;
        public static int err_open = 0x7f050058;
        public static int err_provision = 0x7f050059;
        public static int err_read = 0x7f05005a;
        public static int go_settings = 0x7f05005b;
        public static int got_it = 0x7f05005c;
        public static int guide_1_text = 0x7f05005d;
        public static int guide_1_title = 0x7f05005e;
        public static int guide_2_text = 0x7f05005f;
        public static int guide_2_title = 0x7f050060;
        public static int guide_3_text = 0x7f050061;
        public static int guide_3_title = 0x7f050062;
        public static int guide_4_text = 0x7f050063;
        public static int guide_4_title = 0x7f050064;
        public static int guide_header = 0x7f050065;
        public static int guide_swipe = 0x7f050066;
        public static int hide_home_apps = 0x7f050067;
        public static int hide_home_apps_done = 0x7f050068;
        public static int hide_home_apps_info = 0x7f050069;
        public static int home_subtitle = 0x7f05006a;
        public static int language = 0x7f05006b;
        public static int later = 0x7f05006c;
        public static int lock_msg = 0x7f05006d;
        public static int lock_recheck = 0x7f05006e;
        public static int lock_rule_always = 0x7f05006f;
        public static int lock_rule_from = 0x7f050070;
        public static int lock_rule_msg = 0x7f050071;
        public static int lock_rule_pick_end = 0x7f050072;
        public static int lock_rule_pick_start = 0x7f050073;
        public static int lock_rule_same = 0x7f050074;
        public static int lock_rule_saved = 0x7f050075;
        public static int lock_rule_title = 0x7f050076;
        public static int lock_rule_to = 0x7f050077;
        public static int lock_rule_window = 0x7f050078;
        public static int lock_rule_window_hint = 0x7f050079;
        public static int lock_still_expired = 0x7f05007a;
        public static int menu_delete_space = 0x7f05007b;
        public static int menu_diagnostics = 0x7f05007c;
        public static int more = 0x7f05007d;
        public static int no_confirm_screen = 0x7f05007e;
        public static int no_result = 0x7f05007f;
        public static int not_deleted = 0x7f050080;
        public static int not_found = 0x7f050081;
        public static int note_needs_play = 0x7f050082;
        public static int note_update = 0x7f050083;
        public static int notif_text = 0x7f050084;
        public static int notif_text_disguised = 0x7f050085;
        public static int notif_title = 0x7f050086;
        public static int ok = 0x7f050087;
        public static int open = 0x7f050088;
        public static int overlay_msg = 0x7f050089;
        public static int overlay_title = 0x7f05008a;
        public static int pin_already_set = 0x7f05008b;
        public static int pin_changed = 0x7f05008c;
        public static int pin_format = 0x7f05008d;
        public static int pin_hide = 0x7f05008e;
        public static int pin_hint = 0x7f05008f;
        public static int pin_hint_current = 0x7f050090;
        public static int pin_hint_new = 0x7f050091;
        public static int pin_hint_repeat = 0x7f050092;
        public static int pin_length = 0x7f050093;
        public static int pin_mismatch = 0x7f050094;
        public static int pin_setup_default_msg = 0x7f050095;
        public static int pin_setup_msg = 0x7f050096;
        public static int pin_setup_title = 0x7f050097;
        public static int pin_show = 0x7f050098;
        public static int pin_too_many = 0x7f050099;
        public static int pin_wrong = 0x7f05009a;
        public static int pin_wrong_left = 0x7f05009b;
        public static int pin_wrong_wait = 0x7f05009c;
        public static int remove_title = 0x7f05009d;
        public static int retry = 0x7f05009e;
        public static int save = 0x7f05009f;
        public static int search_hint = 0x7f0500a0;
        public static int section_main = 0x7f0500a1;
        public static int section_space = 0x7f0500a2;
        public static int setup_headline = 0x7f0500a3;
        public static int setup_incomplete = 0x7f0500a4;
        public static int setup_intro = 0x7f0500a5;
        public static int setup_not_allowed = 0x7f0500a6;
        public static int setup_other_profiles = 0x7f0500a7;
        public static int space_app_title = 0x7f0500a8;
        public static int space_closed_relock = 0x7f0500a9;
        public static int space_created = 0x7f0500aa;
        public static int speed_enabled_msg = 0x7f0500ab;
        public static int speed_how = 0x7f0500ac;
        public static int speed_name = 0x7f0500ad;
        public static int speed_panel_label = 0x7f0500ae;
        public static int speed_setup_again = 0x7f0500af;
        public static int speed_setup_clear = 0x7f0500b0;
        public static int speed_setup_first = 0x7f0500b1;
        public static int speed_setup_length = 0x7f0500b2;
        public static int speed_setup_mismatch = 0x7f0500b3;
        public static int speed_setup_next = 0x7f0500b4;
        public static int status_expired = 0x7f0500b5;
        public static int status_expired_on = 0x7f0500b6;
        public static int status_loading = 0x7f0500b7;
        public static int status_member = 0x7f0500b8;
        public static int status_today = 0x7f0500b9;
        public static int status_trial = 0x7f0500ba;
        public static int system_app_no_delete = 0x7f0500bb;
        public static int timeout_install = 0x7f0500bc;
        public static int timeout_result = 0x7f0500bd;
        public static int tip_huawei = 0x7f0500be;
        public static int unlock = 0x7f0500bf;
        public static int upd_allow_install = 0x7f0500c0;
        public static int upd_bad_file = 0x7f0500c1;
        public static int upd_downloading = 0x7f0500c2;
        public static int upd_failed = 0x7f0500c3;
        public static int upd_force_msg = 0x7f0500c4;
        public static int upd_now = 0x7f0500c5;
        public static int upd_title = 0x7f0500c6;
        public static int update_all = 0x7f0500c7;
        public static int update_to_main = 0x7f0500c8;
        public static int waiting_install = 0x7f0500c9;
        public static int wipe_failed_msg = 0x7f0500ca;
        public static int wipe_failed_title = 0x7f0500cb;
        public static int wipe_final_msg = 0x7f0500cc;
        public static int wipe_final_title = 0x7f0500cd;
        public static int wipe_forever = 0x7f0500ce;
        public static int wipe_msg = 0x7f0500cf;
        public static int wipe_pin_hint = 0x7f0500d0;
        public static int wipe_title = 0x7f0500d1;

        private string() {}
    }

    public static final class style {
        public static int Theme_HidMe = 0x7f060000;

        private style() {}
    }

    public static final class xml {
        public static int device_admin = 0x7f070000;

        private xml() {}
    }
}
