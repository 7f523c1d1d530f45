package com.melrivel.shell;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0016;
        public static int ic_launcher_round = 0x7f0d0018;
        public static int ic_launcher_foreground = 0x7f0d0017;
    }

    public static final class color {
        private color() {}
        public static int shell_bg = 0x7f06008d;
        public static int launcher_bg = 0x7f06006c;
    }

    public static final class style {
        private style() {}
        public static int Theme_WebShell = 0x7f10012d;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f120006;
        public static int file_paths = 0x7f120003;
        public static int gdt_file_path = 0x7f120004;
        public static int adsdk_file_path = 0x7f120000;
    }
}
