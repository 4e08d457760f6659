package com.pribevan.sgc.vinn.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int app_icon = 0x7f080059;
        public static final int app_icon_round = 0x7f08005a;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0f0002;
        public static final int ic_launcher_background = 0x7f0f0003;
        public static final int ic_launcher_foreground = 0x7f0f0004;
        public static final int ic_launcher_round = 0x7f0f0005;

        private mipmap() {
        }
    }

    public static final class style {
        public static final int BaseUnityTheme = 0x7f1300e6;
        public static final int UnityThemeSelector = 0x7f13029f;
        public static final int UnityThemeSelector_PelsaBex = 0x7f1302a0;
        public static final int UnityThemeSelector_Translucent = 0x7f1302a1;

        private style() {
        }
    }

}
