package com.zalvoto.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070075;
        public static int ic_launcher_foreground = 0x7f070076;
        public static int ic_stat_mc = 0x7f070077;
        public static int splash = 0x7f070086;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_background = 0x7f0c0001;
        public static int ic_launcher_foreground = 0x7f0c0002;
        public static int ic_launcher_round = 0x7f0c0003;

        private mipmap() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int config = 0x7f110001;
        public static int data_extraction_rules = 0x7f110002;
        public static int file_paths = 0x7f110003;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0036;
        public static int package_name = 0x7f0e0039;
        public static int title_activity_main = 0x7f0e003c;

        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050043;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;

        private style() {}
    }
}
