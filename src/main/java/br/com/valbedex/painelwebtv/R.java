package br.com.valbedex.painelwebtv;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f040000;
        public static int tv_banner = 0x7f04000d;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080000;
        public static int auto_start_label = 0x7f080001;
        public static int choose_startup_app = 0x7f080002;
        public static int config_shortcut_name = 0x7f080003;
        public static int connect_same_network = 0x7f080004;
        public static int local_configuration_unavailable = 0x7f080005;
        public static int open_panel = 0x7f080006;
        public static int save_and_open = 0x7f080007;
    }

    public static final class style {
        private style() {}
        public static int Theme_PainelWebTV = 0x7f090005;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0b0000;
        public static int data_extraction_rules = 0x7f0b0001;
        public static int network_security_config = 0x7f0b0002;
    }
}
