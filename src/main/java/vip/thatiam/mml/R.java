package vip.thatiam.mml;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
        public static int notification_capture_service_name = 0x7f040001;
    }
    public static final class style {
        private style() {}
        public static int Theme_MML = 0x7f050000;
        public static int Theme_MML_Dialog = 0x7f050001;
        public static int Widget_MML_Button = 0x7f050002;
        public static int Widget_MML_EditText = 0x7f050003;
    }
    public static final class color {
        private color() {}
        public static int mml_accent = 0x7f010000;
        public static int mml_background = 0x7f010001;
        public static int mml_calendar_date_text = 0x7f010002;
        public static int mml_calendar_entry_total_text = 0x7f010003;
        public static int mml_field = 0x7f010004;
        public static int mml_link = 0x7f010005;
        public static int mml_primary = 0x7f010006;
        public static int mml_rule = 0x7f010007;
        public static int mml_secondary = 0x7f010008;
        public static int mml_surface = 0x7f010009;
        public static int mml_today_background = 0x7f01000a;
        public static int mml_today_date_text = 0x7f01000b;
        public static int mml_today_entry_total_text = 0x7f01000c;
        public static int mml_today_text = 0x7f01000d;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f020000;
        public static int ic_launcher_foreground = 0x7f020001;
        public static int ic_notification = 0x7f020002;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
    }
}
