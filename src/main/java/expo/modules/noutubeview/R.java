package expo.modules.noutubeview;

/**
 * Android resource entry points for the native player view.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int forward = 0x7f0800e1;
        public static int ic_audio_track = 0x7f0800e3;
        public static int ic_cc = 0x7f0800ea;
        public static int ic_fullscreen = 0x7f0800ed;
        public static int ic_fullscreen_exit = 0x7f0800ee;
        public static int ic_lock = 0x7f0800f3;
        public static int ic_settings = 0x7f0800ff;
        public static int ic_speed = 0x7f080100;
        public static int ic_tune = 0x7f080101;
        public static int icon = 0x7f080102;
        public static int rewind = 0x7f0801aa;

        private drawable() {}
    }

    public static final class layout {
        public static int nou_native_player_view = 0x7f0d008b;

        private layout() {}
    }
}
