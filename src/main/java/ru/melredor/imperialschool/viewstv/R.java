package ru.melredor.imperialschool.viewstv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 0x7f040000;
        public static int tv_banner = 0x7f04000d;
    }

    public static final class font {
        private font() {}

        public static int literata = 0x7f050000;
        public static int oswald_semibold = 0x7f050001;
        public static int ptmono = 0x7f050002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {}

        public static int dream = 0x7f0c0000;
    }
}
