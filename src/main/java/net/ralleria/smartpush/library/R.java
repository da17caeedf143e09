package net.ralleria.smartpush.library;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int buttonSize = 0x7f040072;
        public static final int circleCrop = 0x7f04009d;
        public static final int colorScheme = 0x7f0400c0;
        public static final int font = 0x7f04017e;
        public static final int fontProviderAuthority = 0x7f040180;
        public static final int fontProviderCerts = 0x7f040181;
        public static final int fontProviderFetchStrategy = 0x7f040182;
        public static final int fontProviderFetchTimeout = 0x7f040183;
        public static final int fontProviderPackage = 0x7f040184;
        public static final int fontProviderQuery = 0x7f040185;
        public static final int fontStyle = 0x7f040186;
        public static final int fontWeight = 0x7f040188;
        public static final int imageAspectRatio = 0x7f0401b3;
        public static final int imageAspectRatioAdjust = 0x7f0401b4;
        public static final int scopeUris = 0x7f0402be;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f050000;

        private bool() {
        }
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 0x7f06004e;
        public static final int common_google_signin_btn_text_dark_default = 0x7f06004f;
        public static final int common_google_signin_btn_text_dark_disabled = 0x7f060050;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f060051;
        public static final int common_google_signin_btn_text_dark_pressed = 0x7f060052;
        public static final int common_google_signin_btn_text_light = 0x7f060053;
        public static final int common_google_signin_btn_text_light_default = 0x7f060054;
        public static final int common_google_signin_btn_text_light_disabled = 0x7f060055;
        public static final int common_google_signin_btn_text_light_focused = 0x7f060056;
        public static final int common_google_signin_btn_text_light_pressed = 0x7f060057;
        public static final int common_google_signin_btn_tint = 0x7f060058;
        public static final int notification_action_color_filter = 0x7f0600e6;
        public static final int notification_icon_bg_color = 0x7f0600e7;
        public static final int notification_material_background_media_default_color = 0x7f0600e8;
        public static final int primary_text_default_material_dark = 0x7f0600ee;
        public static final int ripple_material_light = 0x7f0600f4;
        public static final int secondary_text_default_material_dark = 0x7f0600f5;
        public static final int secondary_text_default_material_light = 0x7f0600f6;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f07006c;
        public static final int compat_button_inset_vertical_material = 0x7f07006d;
        public static final int compat_button_padding_horizontal_material = 0x7f07006e;
        public static final int compat_button_padding_vertical_material = 0x7f07006f;
        public static final int compat_control_corner_material = 0x7f070070;
        public static final int notification_action_icon_size = 0x7f0701a4;
        public static final int notification_action_text_size = 0x7f0701a5;
        public static final int notification_big_circle_margin = 0x7f0701a6;
        public static final int notification_content_margin_start = 0x7f0701a7;
        public static final int notification_large_icon_height = 0x7f0701a8;
        public static final int notification_large_icon_width = 0x7f0701a9;
        public static final int notification_main_column_padding_top = 0x7f0701aa;
        public static final int notification_media_narrow_margin = 0x7f0701ab;
        public static final int notification_right_icon_size = 0x7f0701ac;
        public static final int notification_right_side_padding_top = 0x7f0701ad;
        public static final int notification_small_icon_background_padding = 0x7f0701ae;
        public static final int notification_small_icon_size_as_large = 0x7f0701af;
        public static final int notification_subtext_size = 0x7f0701b0;
        public static final int notification_top_pad = 0x7f0701b1;
        public static final int notification_top_pad_large_text = 0x7f0701b2;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f0800eb;
        public static final int common_google_signin_btn_icon_dark = 0x7f0800ec;
        public static final int common_google_signin_btn_icon_dark_focused = 0x7f0800ed;
        public static final int common_google_signin_btn_icon_dark_normal = 0x7f0800ee;
        public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f0800ef;
        public static final int common_google_signin_btn_icon_disabled = 0x7f0800f0;
        public static final int common_google_signin_btn_icon_light = 0x7f0800f1;
        public static final int common_google_signin_btn_icon_light_focused = 0x7f0800f2;
        public static final int common_google_signin_btn_icon_light_normal = 0x7f0800f3;
        public static final int common_google_signin_btn_icon_light_normal_background = 0x7f0800f4;
        public static final int common_google_signin_btn_text_dark = 0x7f0800f5;
        public static final int common_google_signin_btn_text_dark_focused = 0x7f0800f6;
        public static final int common_google_signin_btn_text_dark_normal = 0x7f0800f7;
        public static final int common_google_signin_btn_text_dark_normal_background = 0x7f0800f8;
        public static final int common_google_signin_btn_text_disabled = 0x7f0800f9;
        public static final int common_google_signin_btn_text_light = 0x7f0800fa;
        public static final int common_google_signin_btn_text_light_focused = 0x7f0800fb;
        public static final int common_google_signin_btn_text_light_normal = 0x7f0800fc;
        public static final int common_google_signin_btn_text_light_normal_background = 0x7f0800fd;
        public static final int googleg_disabled_color_18 = 0x7f080118;
        public static final int googleg_standard_color_18 = 0x7f080119;
        public static final int notification_action_background = 0x7f08018e;
        public static final int notification_bg = 0x7f08018f;
        public static final int notification_bg_low = 0x7f080190;
        public static final int notification_bg_low_normal = 0x7f080191;
        public static final int notification_bg_low_pressed = 0x7f080192;
        public static final int notification_bg_normal = 0x7f080193;
        public static final int notification_bg_normal_pressed = 0x7f080194;
        public static final int notification_icon_background = 0x7f080195;
        public static final int notification_template_icon_bg = 0x7f080196;
        public static final int notification_template_icon_low_bg = 0x7f080197;
        public static final int notification_tile_bg = 0x7f080198;
        public static final int notify_panel_notification_icon_bg = 0x7f080199;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action0 = 0x7f090033;
        public static final int action_container = 0x7f09003d;
        public static final int action_divider = 0x7f09003f;
        public static final int action_image = 0x7f090040;
        public static final int action_text = 0x7f09004c;
        public static final int actions = 0x7f09004e;
        public static final int adjust_height = 0x7f090055;
        public static final int adjust_width = 0x7f090056;
        public static final int async = 0x7f09007f;
        public static final int auto = 0x7f090080;
        public static final int blocking = 0x7f090097;
        public static final int cancel_action = 0x7f0900db;
        public static final int chronometer = 0x7f0900ed;
        public static final int dark = 0x7f090114;
        public static final int end_padder = 0x7f090148;
        public static final int forever = 0x7f090165;
        public static final int icon = 0x7f090192;
        public static final int icon_group = 0x7f090193;
        public static final int icon_only = 0x7f090194;
        public static final int info = 0x7f0901b6;
        public static final int italic = 0x7f0901c5;
        public static final int light = 0x7f0901e3;
        public static final int line1 = 0x7f0901e4;
        public static final int line3 = 0x7f0901e5;
        public static final int media_actions = 0x7f09020a;
        public static final int none = 0x7f090246;
        public static final int normal = 0x7f090247;
        public static final int notification_background = 0x7f090248;
        public static final int notification_main_column = 0x7f090249;
        public static final int notification_main_column_container = 0x7f09024a;
        public static final int right_icon = 0x7f0902c2;
        public static final int right_side = 0x7f0902c3;
        public static final int standard = 0x7f090319;
        public static final int status_bar_latest_event_content = 0x7f09031f;
        public static final int text = 0x7f09033b;
        public static final int text2 = 0x7f09033c;
        public static final int time = 0x7f090350;
        public static final int title = 0x7f090354;
        public static final int wide = 0x7f0903ee;

        private id() {
        }
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 0x7f0a0006;
        public static final int google_play_services_version = 0x7f0a0010;
        public static final int status_bar_notification_info_maxnum = 0x7f0a0020;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 0x7f0c009f;
        public static final int notification_action_tombstone = 0x7f0c00a0;
        public static final int notification_media_action = 0x7f0c00a1;
        public static final int notification_media_cancel_action = 0x7f0c00a2;
        public static final int notification_template_big_media = 0x7f0c00a3;
        public static final int notification_template_big_media_custom = 0x7f0c00a4;
        public static final int notification_template_big_media_narrow = 0x7f0c00a5;
        public static final int notification_template_big_media_narrow_custom = 0x7f0c00a6;
        public static final int notification_template_custom_big = 0x7f0c00a7;
        public static final int notification_template_icon_group = 0x7f0c00a8;
        public static final int notification_template_lines_media = 0x7f0c00a9;
        public static final int notification_template_media = 0x7f0c00aa;
        public static final int notification_template_media_custom = 0x7f0c00ab;
        public static final int notification_template_part_chronometer = 0x7f0c00ac;
        public static final int notification_template_part_time = 0x7f0c00ad;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f110034;
        public static final int common_google_play_services_enable_button = 0x7f110080;
        public static final int common_google_play_services_enable_text = 0x7f110081;
        public static final int common_google_play_services_enable_title = 0x7f110082;
        public static final int common_google_play_services_install_button = 0x7f110083;
        public static final int common_google_play_services_install_text = 0x7f110084;
        public static final int common_google_play_services_install_title = 0x7f110085;
        public static final int common_google_play_services_notification_channel_name = 0x7f110086;
        public static final int common_google_play_services_notification_ticker = 0x7f110087;
        public static final int common_google_play_services_unknown_issue = 0x7f110088;
        public static final int common_google_play_services_unsupported_text = 0x7f110089;
        public static final int common_google_play_services_update_button = 0x7f11008a;
        public static final int common_google_play_services_update_text = 0x7f11008b;
        public static final int common_google_play_services_update_title = 0x7f11008c;
        public static final int common_google_play_services_updating_text = 0x7f11008d;
        public static final int common_google_play_services_wear_update_text = 0x7f11008e;
        public static final int common_open_on_phone = 0x7f11008f;
        public static final int common_signin_button_text = 0x7f110090;
        public static final int common_signin_button_text_long = 0x7f110091;
        public static final int fcm_fallback_notification_channel_label = 0x7f1100f2;
        public static final int status_bar_notification_info_overflow = 0x7f11021e;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f12017b;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f12017c;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f12017d;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f12017e;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f12017f;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f120180;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f120181;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f120182;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f120183;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f120184;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f12026f;
        public static final int Widget_Compat_NotificationActionText = 0x7f120270;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] FontFamily = {0x7f040180, 0x7f040181, 0x7f040182, 0x7f040183, 0x7f040184, 0x7f040185};
        public static final int[] FontFamilyFont = {
            android.R.attr.font,
            android.R.attr.fontWeight,
            android.R.attr.fontStyle,
            android.R.attr.ttcIndex,
            android.R.attr.fontVariationSettings,
            0x7f04017e,
            0x7f040186,
            0x7f040187,
            0x7f040188,
            0x7f04037a
        };
        public static final int[] LoadingImageView = {0x7f04009d, 0x7f0401b3, 0x7f0401b4};
        public static final int[] SignInButton = {0x7f040072, 0x7f0400c0, 0x7f0402be};
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int LoadingImageView_circleCrop = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int SignInButton_buttonSize = 0;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;

        private styleable() {
        }
    }
}
