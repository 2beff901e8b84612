package com.evrabex.app;

/** Application resource IDs. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 2131492867;
        public static int google_web_client_id = 2131492898;
    }

    public static final class drawable {
        private drawable() {}

        public static int auth_bg_illustration = 2131165184;
        public static int evrabex_icon = 2131165185;
        public static int evrabex_logo = 2131165186;
        public static int ic_google = 2131165214;
        public static int ic_launcher_background = 2131165215;
        public static int ic_launcher_bg = 2131165216;
        public static int ic_launcher_fg = 2131165217;
        public static int ic_launcher_foreground = 2131165218;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
    }

    public static final class style {
        private style() {}

        public static int Theme_EvraBex = 2131558410;
    }
}
