package cz.welribex.lgd;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_alarm = 2130837504;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130903040;
        public static int ic_launcher_round = 2130903041;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130968576;
    }

    public static final class style {
        private style() {}

        public static int Theme_LGD = 2131034112;
    }
}
