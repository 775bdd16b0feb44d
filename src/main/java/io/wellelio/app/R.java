package io.wellelio.app;

public final class R {
    public static final class color {
        public static int gw_bg    = 0x7f020005;
        public static int gw_amber = 0x7f020004;

        private color() {}
    }
    public static final class drawable {
        public static int tv_banner = 0x7f040013;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f090003;
        public static int gw_ask_placeholder = 0x7f090004;

        private string() {}
    }
    public static final class style {
        public static int Theme_WelleLio = 0x7f0a0009;

        private style() {}
    }
    private R() {}
}
