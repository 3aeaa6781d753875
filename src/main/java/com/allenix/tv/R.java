package com.allenix.tv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_back              = 2131034194;
        public static int ic_bookmark          = 2131034195;
        public static int ic_check             = 2131034202;
        public static int ic_forward           = 2131034203;
        public static int ic_history           = 2131034204;
        public static int ic_home              = 2131034205;
        public static int ic_info              = 2131034206;
        public static int ic_launcher_foreground = 2131034207;
        public static int ic_menu              = 2131034208;
        public static int ic_movies            = 2131034209;
        public static int ic_next              = 2131034210;
        public static int ic_pause             = 2131034211;
        public static int ic_play              = 2131034212;
        public static int ic_profile           = 2131034213;
        public static int ic_rewind            = 2131034214;
        public static int ic_search            = 2131034215;
        public static int ic_series            = 2131034216;
        public static int ic_shield            = 2131034217;
        public static int ic_sources           = 2131034218;
        public static int ic_star              = 2131034219;
        public static int ic_allenix_mark   = 2131034220;
        public static int ic_add               = 2131034193;
        public static int tv_banner            = 2131034234;
    }

    public static final class id {
        private id() {}

        public static int tag_media    = 2131165318;
        public static int tag_selected = 2131165323;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher       = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class style {
        private style() {}

        public static int AppTheme    = 2131558400;
        public static int PlayerTheme = 2131558433;
    }

    public static final class string {
        private string() {}

        public static int app_description = 2131492865;
        public static int app_name        = 2131492866;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131689472;
    }

    public static final class color {
        private color() {}

        public static int accent            = 2130903040;
        public static int accent_hover      = 2130903041;
        public static int accent_soft       = 2130903042;
        public static int bg                = 2130903045;
        public static int bg_soft           = 2130903046;
        public static int border            = 2130903047;
        public static int ic_launcher_background = 2130903057;
        public static int surface           = 2130903063;
        public static int text_primary      = 2130903064;
        public static int text_secondary    = 2130903065;
    }
}
