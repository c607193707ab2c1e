package com.brivafen.common;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int sn_dog = 0x7f07006b;

        private drawable() {
        }
    }

    public static final class xml {
        public static int kg_file_paths = 0x7f100000;

        private xml() {
        }
    }
}
