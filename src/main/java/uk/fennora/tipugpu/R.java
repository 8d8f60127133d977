package uk.fennora.tipugpu;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_gpu = 2130903040;
        public static int ic_history = 2130903041;
        public static int ic_queue = 2130903042;
        public static int ic_send = 2130903043;
        public static int ic_settings = 2130903044;
        public static int ic_stat = 2130903045;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131099648;
    }

    public static final class string {
        private string() {}
        public static int relay_base = 2131230731;
    }

    public static final class style {
        private style() {}
        public static int App = 2131296256;
    }
}
