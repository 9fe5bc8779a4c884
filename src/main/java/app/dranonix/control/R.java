package app.dranonix.control;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131296256;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int dranonix_hero_avatar = 2130968576;
        public static int ic_launcher_foreground = 2130968577;
    }

    public static final class style {
        public static int Theme_Dranonix = 2131361802;
        public static int Theme_Dranonix_Dialog = 2131361803;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class color {
        public static int dranonix_bg = 2130837507;
        public static int dranonix_surface = 2130837509;
        public static int dranonix_accent = 2130837506;
        public static int dranonix_green = 2130837508;
        public static int dranonix_text = 2130837510;

        private color() {
        }
    }

    public static final class id {
        private id() {
        }

        public static int music_name_app = 2131034166;
        public static int music_name_imvu = 2131034168;
        public static int music_name_custom = 2131034167;
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;
        public static int network_security_config = 2131492865;

        private xml() {
        }
    }
}
