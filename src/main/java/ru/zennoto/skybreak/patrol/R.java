package ru.zennoto.skybreak.patrol;

public final class R {
    public static final class xml {
        public static final int skybreak_locales = 0x7f030000;
    }

    public static final class string {
        public static final int skybreak_language = 0x7f020000;
        public static final int skybreak_name = 0x7f020001;
    }

    public static final class drawable {
        public static final int skybreak_icon = 0x7f010000;
    }
}
