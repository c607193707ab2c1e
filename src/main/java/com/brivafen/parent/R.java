package com.brivafen.parent;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07005d;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050037;

        public static int paper = 0x7f050046;

        public static int snoopy_white = 0x7f050056;

        public static int classic_black = 0x7f05002b;

        public static int doghouse_red = 0x7f050030;

        public static int prussian_blue = 0x7f05004f;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_BrivaFen = 0x7f0e010f;

        private style() {
        }
    }
}
