package com.daltelix.app;

/** Resource IDs for {@code com.daltelix.app}. */
public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 0x7f020002;
        public static int ic_launcher_background = 0x7f020005;
        public static int panel = 0x7f020008;
    }

    public static final class drawable {
        private drawable() {}

        public static int daltelix_logo = 0x7f040001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}

        public static int Theme_DalteLix = 0x7f0a000f;
        public static int Theme_DalteLix_Splash = 0x7f0a0010;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0c0000;
    }
}
