package meldaza.featdigital.io;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int com_google_android_gms_fonts_certs = 2130771968;
        public static int com_google_android_gms_fonts_certs_dev = 2130771969;
        public static int com_google_android_gms_fonts_certs_prod = 2130771970;
        public static int preloaded_fonts = 2130771971;
    }

    public static final class color {
        private color() {}

        public static int black = 2130968578;
        public static int emerald_200 = 2130968596;
        public static int emerald_500 = 2130968597;
        public static int emerald_700 = 2130968598;
        public static int gray_300 = 2130968599;
        public static int gray_500 = 2130968600;
        public static int gray_600 = 2130968601;
        public static int gray_900 = 2130968602;
        public static int ic_launcher_background = 2130968603;
        public static int teal_200 = 2130968606;
        public static int teal_700 = 2130968607;
        public static int white = 2130968610;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_avatar = 2131099675;
        public static int ic_check_circle = 2131099682;
        public static int ic_clock = 2131099683;
        public static int ic_close_circle = 2131099684;
        public static int ic_contacts_card = 2131099685;
        public static int ic_crown = 2131099686;
        public static int ic_edit = 2131099687;
        public static int ic_exchange = 2131099688;
        public static int ic_eye = 2131099689;
        public static int ic_flag = 2131099690;
        public static int ic_google = 2131099691;
        public static int ic_heart = 2131099692;
        public static int ic_help = 2131099693;
        public static int ic_home = 2131099694;
        public static int ic_import = 2131099695;
        public static int ic_launcher_foreground = 2131099696;
        public static int ic_logout = 2131099697;
        public static int ic_notifications = 2131099698;
        public static int ic_person_add = 2131099699;
        public static int ic_reserve = 2131099700;
        public static int ic_settings = 2131099701;
        public static int ic_star = 2131099702;
        public static int ic_statusup = 2131099703;
        public static int ic_sync = 2131099704;
        public static int ic_trash = 2131099705;
        public static int ic_user_circle = 2131099706;
        public static int ic_user_edit = 2131099707;
        public static int ic_user_plus = 2131099708;
        public static int ic_usersync = 2131099709;
        public static int ic_usersync_arrows = 2131099710;
        public static int ic_usersync_center = 2131099711;
        public static int ic_whatsapp = 2131099712;
        public static int ilustr_intro = 2131099713;
        public static int logo_feat = 2131099714;
        public static int logo_name = 2131099715;
    }

    public static final class font {
        private font() {}

        public static int plus_jakarta_sans_bold = 2131165184;
        public static int plus_jakarta_sans_extrabold = 2131165185;
        public static int plus_jakarta_sans_extralight = 2131165186;
        public static int plus_jakarta_sans_medium = 2131165187;
        public static int plus_jakarta_sans_semibold = 2131165188;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558401;
        public static int gcm_defaultSenderId = 2131558438;
        public static int google_api_key = 2131558439;
        public static int google_app_id = 2131558440;
        public static int google_crash_reporting_api_key = 2131558441;
        public static int google_storage_bucket = 2131558442;
        public static int project_id = 2131558518;
    }

    public static final class style {
        private style() {}

        public static int Theme_MeldaZa = 2131623946;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
    }
}
