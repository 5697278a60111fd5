package sh.wheeel.shell;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int rn_edit_text_material = 0x7f070071;
        public static int src_assets_wheeelmark = 0x7f070072;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 0x7f090005;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001d;
        public static int chimeera_app_id = 0x7f0e004a;
        public static int chimeera_app_key = 0x7f0e004b;
        public static int chimeera_app_key_id = 0x7f0e004c;
        public static int chimeera_cloud_project_number = 0x7f0e004d;
        public static int react_native_dev_server_ip = 0x7f0e0059;
        public static int wheeel_observer_description = 0x7f0e006a;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0f0007;
    }

    public static final class xml {
        private xml() {}

        public static int wheeel_file_paths = 0x7f110003;
        public static int wheeel_observer_config = 0x7f110004;
    }
}
