package com.drarirex.webview;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int webView           = 2131230913;
        public static int loadingIndicator  = 2131230824;
        public static int toolbar           = 2131230897;
        public static int swipeRefresh      = 2131230874;
        public static int updateBanner      = 2131230903;
        public static int updateBannerText  = 2131230906;
        public static int updateBannerButton= 2131230904;
        public static int updateBannerClose = 2131230905;
        public static int offlineBanner     = 2131230835;
        public static int offlineRetry      = 2131230836;
        public static int offlineStatus     = 2131230837;

        public static int action_open_browser   = 2131230777;
        public static int action_download_apk   = 2131230770;
        public static int action_check_update   = 2131230766;
        public static int action_version        = 2131230779;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623964;
    }

    public static final class color {
        private color() {}

        public static int primary     = 2131034186;
        public static int primary_dark= 2131034187;
        public static int accent      = 2131034137;
        public static int background  = 2131034142;
        public static int splash_bg   = 2131034202;
        public static int brick_dark  = 2131034147;
        public static int brick_mid   = 2131034149;
        public static int brick_light = 2131034148;
        public static int clay_line   = 2131034160;
        public static int ic_launcher_background = 2131034171;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2131165280;
        public static int ic_launcher = 2131165279;
        public static int ic_splash_logo = 2131165281;
    }

    public static final class style {
        private style() {}

        public static int Theme_DrariRexWebView        = 2131689745;
        public static int Theme_DrariRexWebView_Splash = 2131689746;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class menu {
        private menu() {}

        public static int main_menu = 2131492864;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher       = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
}
