package com.renrelor.htmltomp4;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int background_dark = 0x7f06001d;
        public static int ic_launcher_background = 0x7f060067;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_background = 0x7f0800e5;
        public static int ic_launcher_foreground = 0x7f0800e6;
    }

    public static final class id {

        private id() {
        }

        public static int textView = 0x7f0a01df;
    }

    public static final class layout {

        private layout() {
        }

        public static int activity_main = 0x7f0d001c;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f12001c;
    }

    public static final class style {

        private style() {
        }

        public static int AppTheme = 0x7f13000b;
        public static int Base_AppTheme = 0x7f130011;
        public static int Theme_HtmlToMp4 = 0x7f130251;
    }

    public static final class xml {

        private xml() {
        }

        public static int backup_rules = 0x7f150000;
        public static int data_extraction_rules = 0x7f150001;
        public static int file_paths = 0x7f150002;
    }
}
