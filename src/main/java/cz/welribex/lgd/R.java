package cz.welribex.lgd;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_alarm = 2130771968;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130837504;
        public static int ic_launcher_round = 2130837505;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130903040;
    }

    public static final class style {
        private style() {}

        public static int Theme_LGD = 2130968576;
    }
}
