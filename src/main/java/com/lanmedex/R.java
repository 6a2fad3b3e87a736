package com.lanmedex;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int button_bg=0x7f020000;
        public static final int button_hover=0x7f020001;
        public static final int button_selector=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int launcher=0x7f020004;
        public static final int splash=0x7f020005;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int splashscreen=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
    public static final class style {
        public static final int SplashScreen=0x7f060000;
    }
    public static final class xml {
        public static final int cordova=0x7f040000;
        public static final int plugins=0x7f040001;
    }
}
