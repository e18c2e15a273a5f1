package com.qualefen.control;

public final class R {
    private R() {}

    public static final class color {
        public static int cdv_background_color = 0x7f06002b;
        public static int cdv_splashscreen_background = 0x7f06002c;

        private color() {}
    }

    public static final class drawable {
        public static int banner_tv = 0x7f08004f;
        public static int ic_cdv_splashscreen = 0x7f0800af;

        private drawable() {}
    }

    public static final class id {
        public static int player_view = 0x7f0a00af;

        private id() {}
    }

    public static final class layout {
        public static int activity_exo = 0x7f0d001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_background = 0x7f0e0001;
        public static int ic_launcher_foreground = 0x7f0e0002;
        public static int ic_launcher_monochrome = 0x7f0e0003;
        public static int ic_launcher_round = 0x7f0e0004;

        private mipmap() {}
    }

    public static final class string {
        public static int activity_name = 0x7f10001b;
        public static int app_name = 0x7f10001d;
        public static int launcher_name = 0x7f10005b;

        private string() {}
    }

    public static final class style {
        public static int Theme_App_SplashScreen = 0x7f110120;
        public static int Theme_Cordova_App_DayNight = 0x7f110137;

        private style() {}
    }

    public static final class xml {
        public static int cdv_core_file_provider_paths = 0x7f130000;
        public static int config = 0x7f130001;

        private xml() {}
    }
}
