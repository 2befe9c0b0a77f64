package net.belvevo;

public final class R {
    public static final class attr {
        public static int buttonSize = 2130771971;
        public static int circleCrop = 2130771970;
        public static int colorScheme = 2130771972;
        public static int imageAspectRatio = 2130771969;
        public static int imageAspectRatioAdjust = 2130771968;
        public static int scopeUris = 2130771973;
    }

    public static final class color {
        public static int common_google_signin_btn_text_dark = 2130968584;
        public static int common_google_signin_btn_text_dark_default = 2130968576;
        public static int common_google_signin_btn_text_dark_disabled = 2130968577;
        public static int common_google_signin_btn_text_dark_focused = 2130968578;
        public static int common_google_signin_btn_text_dark_pressed = 2130968579;
        public static int common_google_signin_btn_text_light = 2130968585;
        public static int common_google_signin_btn_text_light_default = 2130968580;
        public static int common_google_signin_btn_text_light_disabled = 2130968581;
        public static int common_google_signin_btn_text_light_focused = 2130968582;
        public static int common_google_signin_btn_text_light_pressed = 2130968583;
        public static int common_google_signin_btn_tint = 2130968586;
    }

    public static final class drawable {
        public static int common_full_open_on_phone = 2130837504;
        public static int common_google_signin_btn_icon_dark = 2130837505;
        public static int common_google_signin_btn_icon_dark_focused = 2130837506;
        public static int common_google_signin_btn_icon_dark_normal = 2130837507;
        public static int common_google_signin_btn_icon_dark_normal_background = 2130837508;
        public static int common_google_signin_btn_icon_disabled = 2130837509;
        public static int common_google_signin_btn_icon_light = 2130837510;
        public static int common_google_signin_btn_icon_light_focused = 2130837511;
        public static int common_google_signin_btn_icon_light_normal = 2130837512;
        public static int common_google_signin_btn_icon_light_normal_background = 2130837513;
        public static int common_google_signin_btn_text_dark = 2130837514;
        public static int common_google_signin_btn_text_dark_focused = 2130837515;
        public static int common_google_signin_btn_text_dark_normal = 2130837516;
        public static int common_google_signin_btn_text_dark_normal_background = 2130837517;
        public static int common_google_signin_btn_text_disabled = 2130837518;
        public static int common_google_signin_btn_text_light = 2130837519;
        public static int common_google_signin_btn_text_light_focused = 2130837520;
        public static int common_google_signin_btn_text_light_normal = 2130837521;
        public static int common_google_signin_btn_text_light_normal_background = 2130837522;
        public static int googleg_disabled_color_18 = 2130837523;
        public static int googleg_standard_color_18 = 2130837524;
    }

    public static final class id {
        public static int adjust_height = 2131099648;
        public static int adjust_width = 2131099649;
        public static int auto = 2131099654;
        public static int dark = 2131099655;
        public static int icon_only = 2131099651;
        public static int light = 2131099656;
        public static int none = 2131099650;
        public static int standard = 2131099652;
        public static int wide = 2131099653;
    }

    public static final class integer {
        public static int google_play_services_version = 2131034112;
    }

    public static final class string {
        public static int common_google_play_services_enable_button = 2130903040;
        public static int common_google_play_services_enable_text = 2130903041;
        public static int common_google_play_services_enable_title = 2130903042;
        public static int common_google_play_services_install_button = 2130903043;
        public static int common_google_play_services_install_text = 2130903044;
        public static int common_google_play_services_install_title = 2130903045;
        public static int common_google_play_services_notification_ticker = 2130903046;
        public static int common_google_play_services_unknown_issue = 2130903047;
        public static int common_google_play_services_unsupported_text = 2130903048;
        public static int common_google_play_services_update_button = 2130903049;
        public static int common_google_play_services_update_text = 2130903050;
        public static int common_google_play_services_update_title = 2130903051;
        public static int common_google_play_services_updating_text = 2130903052;
        public static int common_google_play_services_wear_update_text = 2130903053;
        public static int common_open_on_phone = 2130903054;
        public static int common_signin_button_text = 2130903055;
        public static int common_signin_button_text_long = 2130903056;
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{2130771968, 2130771969, 2130771970};
        public static int LoadingImageView_circleCrop = 2;
        public static int LoadingImageView_imageAspectRatio = 1;
        public static int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = new int[]{2130771971, 2130771972, 2130771973};
        public static int SignInButton_buttonSize = 0;
        public static int SignInButton_colorScheme = 1;
        public static int SignInButton_scopeUris = 2;
    }
}
