package cn.privatra.btcexecutor;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }
        public static int hslogo_transparent = 0x7f040000;
        public static int ic_launcher = 0x7f040007;
    }

    public static final class raw {
        private raw() {
        }
        public static int login_background = 0x7f080000;
    }

    public static final class string {
        private string() {
        }
        public static int accessibility_description = 0x7f090000;
        public static int app_name = 0x7f090002;
    }

    public static final class style {
        private style() {
        }
        public static int AppTheme = 0x7f0a0000;
    }

    public static final class xml {
        private xml() {
        }
        public static int accessibility_service_config = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;
    }
}
