package com.drareto.ozekidesk.android;

public final class R {
    private R() {}

    public static final class color {
        public static int background = 0x7f05001d;
        public static int border = 0x7f050022;
        public static int brand_blue = 0x7f050023;
        public static int brand_blue_dark = 0x7f050024;
        public static int brand_red = 0x7f050025;
        public static int brand_red_dark = 0x7f050026;
        public static int dark_surface = 0x7f050035;
        public static int muted = 0x7f0502f4;
        public static int on_surface = 0x7f0502f7;
        public static int success = 0x7f050306;
        public static int surface = 0x7f050307;
        public static int warning = 0x7f050310;
        private color() {}
    }

    public static final class drawable {
        public static int ic_copy = 0x7f07008f;
        public static int ic_delete = 0x7f070090;
        public static int ic_edit = 0x7f070091;
        public static int ic_fullscreen = 0x7f070092;
        public static int ic_fullscreen_exit = 0x7f070093;
        public static int ic_keyboard = 0x7f070094;
        public static int ic_launcher = 0x7f070096;
        public static int ic_menu = 0x7f07009a;
        public static int ic_mouse = 0x7f07009b;
        public static int ic_pan = 0x7f0700a0;
        public static int ic_rotate_screen = 0x7f0700a1;
        public static int ic_settings = 0x7f0700a3;
        public static int ic_tab_about = 0x7f0700a4;
        public static int ic_tab_control = 0x7f0700a5;
        public static int ic_tab_logs = 0x7f0700a6;
        public static int ic_tab_share = 0x7f0700a7;
        public static int ic_tune = 0x7f0700a8;
        public static int ic_zoom_fit = 0x7f0700a9;
        public static int ic_zoom_in = 0x7f0700aa;
        public static int ic_zoom_out = 0x7f0700ab;
        public static int drareto_logo = 0x7f0700f5;
        public static int drareto_logo_icon = 0x7f0700f6;
        private drawable() {}
    }

    public static final class string {
        public static int accessibility_description = 0x7f0e001b;
        public static int accessibility_service_label = 0x7f0e001c;
        public static int app_name = 0x7f0e001e;
        public static int notification_channel_description = 0x7f0e009d;
        public static int notification_channel_name = 0x7f0e009e;
        private string() {}
    }

    public static final class style {
        public static int Theme_DraretoDesk = 0x7f0f0274;
        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        private xml() {}
    }
}
