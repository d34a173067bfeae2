package com.brideria.ewklf;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
        public static int privacy_title = 0x7f0a0060;
        public static int privacy_body_prefix = 0x7f0a0059;
        public static int privacy_service_agreement = 0x7f0a005e;
        public static int privacy_body_and = 0x7f0a0057;
        public static int privacy_privacy_policy = 0x7f0a005c;
        public static int privacy_body_middle = 0x7f0a0058;
        public static int privacy_body_suffix = 0x7f0a005a;
        public static int privacy_accept = 0x7f0a0056;
        public static int privacy_decline = 0x7f0a005b;
        public static int privacy_service_agreement_url = 0x7f0a005f;
        public static int privacy_privacy_policy_url = 0x7f0a005d;
    }

    public static final class color {
        private color() {}
        public static int black = 0x7f020002;
        public static int white = 0x7f02000e;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int purple_200 = 0x7f020007;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground_inset = 0x7f040008;
        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f0d0001;
        public static int backup_rules = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0002;
    }

    public static final class style {
        private style() {}
        public static int Theme_MyApplication = 0x7f0b000a;
    }
}
