package com.syrenor.arcade;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int vf_danger = 2131034201;
        public static int vf_green = 2131034202;
        public static int vf_green_soft = 2131034203;
        public static int vf_ink = 2131034204;
        public static int vf_ink_2 = 2131034205;
        public static int vf_ink_deep = 2131034206;
        public static int vf_line = 2131034207;
        public static int vf_line_strong = 2131034208;
        public static int vf_muted = 2131034209;
        public static int vf_on_dark_muted = 2131034210;
        public static int vf_orange = 2131034211;
        public static int vf_orange_deep = 2131034212;
        public static int vf_orange_soft = 2131034213;
        public static int vf_pad_bg = 2131034214;
        public static int vf_pad_pressed = 2131034215;
        public static int vf_pad_stroke = 2131034216;
        public static int vf_paper = 2131034217;
        public static int vf_surface = 2131034218;
        public static int vf_violet = 2131034219;
        public static int vf_violet_deep = 2131034220;
        public static int vf_violet_light = 2131034221;
        public static int vf_violet_soft = 2131034222;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_badge_offline = 2131165263;
        public static int bg_badge_wildcard = 2131165264;
        public static int bg_btn_dark = 2131165265;
        public static int bg_btn_hot = 2131165266;
        public static int bg_btn_outline = 2131165267;
        public static int bg_btn_primary = 2131165268;
        public static int bg_card = 2131165269;
        public static int bg_input = 2131165270;
        public static int bg_pad_btn = 2131165271;
        public static int bg_tab_active = 2131165272;
        public static int bg_tab_inactive = 2131165273;
        public static int ic_launcher_background = 2131165288;
        public static int ic_launcher_foreground = 2131165289;
        public static int ic_vf_mark = 2131165290;
    }

    public static final class id {
        private id() {}
        public static int badge_offline = 2131230782;
        public static int badge_wildcard = 2131230783;
        public static int brand_subtitle = 2131230787;
        public static int brand_title = 2131230788;
        public static int btn_channel = 2131230789;
        public static int btn_exit = 2131230790;
        public static int btn_mute = 2131230791;
        public static int btn_pack = 2131230792;
        public static int btn_play = 2131230793;
        public static int btn_reload = 2131230794;
        public static int btn_rotate = 2131230795;
        public static int btn_save = 2131230796;
        public static int btn_sort = 2131230797;
        public static int btn_sync = 2131230798;
        public static int btn_toggle_pad = 2131230799;
        public static int empty_body = 2131230816;
        public static int empty_state = 2131230817;
        public static int empty_title = 2131230818;
        public static int game_meta = 2131230824;
        public static int game_model = 2131230825;
        public static int game_score = 2131230826;
        public static int game_thumb = 2131230827;
        public static int game_title = 2131230828;
        public static int game_webview = 2131230829;
        public static int gamepad_overlay = 2131230830;
        public static int games_list = 2131230831;
        public static int header_bar = 2131230833;
        public static int player_root = 2131230861;
        public static int player_subtitle = 2131230862;
        public static int player_title = 2131230863;
        public static int player_topbar = 2131230864;
        public static int progress_banner = 2131230866;
        public static int progress_text = 2131230869;
        public static int search_input = 2131230884;
        public static int status_line = 2131230900;
        public static int tab_all = 2131230904;
        public static int tab_offline = 2131230905;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_player = 2131427357;
        public static int item_game = 2131427361;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}
        public static int about_body = 2131558427;
        public static int about_title = 2131558428;
        public static int action_channel = 2131558429;
        public static int action_delete = 2131558430;
        public static int action_pack = 2131558431;
        public static int action_play = 2131558432;
        public static int action_save = 2131558433;
        public static int action_saved = 2131558434;
        public static int action_saving = 2131558435;
        public static int action_sync = 2131558436;
        public static int app_name = 2131558438;
        public static int badge_offline = 2131558439;
        public static int badge_wildcard = 2131558440;
        public static int brand_subtitle = 2131558441;
        public static int channel_url = 2131558449;
        public static int empty_offline_body = 2131558450;
        public static int empty_offline_title = 2131558451;
        public static int empty_search_body = 2131558452;
        public static int empty_search_title = 2131558453;
        public static int player_exit = 2131558454;
        public static int player_mute = 2131558455;
        public static int player_pad = 2131558456;
        public static int player_reload = 2131558457;
        public static int player_rotate = 2131558458;
        public static int search_hint = 2131558459;
        public static int site_url = 2131558461;
        public static int sort_az = 2131558462;
        public static int sort_best = 2131558463;
        public static int sort_newest = 2131558464;
        public static int tab_all = 2131558466;
        public static int tab_offline = 2131558467;
    }

    public static final class style {
        private style() {}
        public static int Theme_SyreNorArcade = 2131624202;
        public static int Theme_SyreNorArcade_Player = 2131624203;
    }
}
