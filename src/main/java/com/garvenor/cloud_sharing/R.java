package com.garvenor.cloud_sharing;

/**
 * Class containing resource IDs (an opaque identifier for a particular resource)
 * used within an Android package.
 */
public final class R {
    private R() {}

    public static final class anim {
        public static int menu_top_in = 2130772009;
        public static int menu_top_out = 2130772010;
        public static int scale_in_window = 2130772030;
        public static int scale_out_window = 2130772031;

        private anim() {}
    }

    public static final class attr {
        public static int bar_leftColor = 2130903150;
        public static int bar_leftHint = 2130903151;
        public static int bar_leftIcon = 2130903152;
        public static int bar_leftSize = 2130903153;
        public static int bar_leftText = 2130903154;
        public static int bar_lineColor = 2130903155;
        public static int bar_lineMargin = 2130903156;
        public static int bar_lineSize = 2130903157;
        public static int bar_lineVisible = 2130903158;
        public static int bar_paddingBottom = 2130903159;
        public static int bar_paddingLeft = 2130903160;
        public static int bar_paddingRight = 2130903161;
        public static int bar_paddingTop = 2130903162;
        public static int bar_rightColor = 2130903163;
        public static int bar_rightEllipsize = 2130903164;
        public static int bar_rightHint = 2130903165;
        public static int bar_rightHintColor = 2130903166;
        public static int bar_rightIcon = 2130903167;
        public static int bar_rightSize = 2130903168;
        public static int bar_rightText = 2130903169;
        public static int clear_delIcon = 2130903291;
        public static int inputRegex = 2130903701;
        public static int ios = 2130903703;
        public static int leftSwipe = 2130903830;
        public static int regexType = 2130904107;
        public static int swipeEnable = 2130904251;
        public static int wheelview_dividerColor = 2130904490;
        public static int wheelview_dividerWidth = 2130904491;
        public static int wheelview_gravity = 2130904492;
        public static int wheelview_lineSpacingMultiplier = 2130904493;
        public static int wheelview_textColorCenter = 2130904494;
        public static int wheelview_textColorOut = 2130904495;
        public static int wheelview_textSize = 2130904496;

        private attr() {}
    }

    public static final class color {
        public static int black = 2131034145;
        public static int black_40 = 2131034146;
        public static int black_5 = 2131034147;
        public static int black_50 = 2131034148;
        public static int black_60 = 2131034149;
        public static int black_80 = 2131034150;
        public static int colorAccent = 2131034169;
        public static int colorPrimary = 2131034170;
        public static int colorPrimaryDark = 2131034171;
        public static int colorPrimaryLight = 2131034172;
        public static int color_0784FF = 2131034173;
        public static int color_39C773 = 2131034174;
        public static int color_45A3FF = 2131034175;
        public static int color_F7F7F9 = 2131034176;
        public static int color_F8F8F8 = 2131034177;
        public static int color_FBFBFC = 2131034178;
        public static int color_FC423B = 2131034179;
        public static int common_confirm = 2131034180;
        public static int common_icon_color = 2131034181;
        public static int common_line_color = 2131034182;
        public static int common_title = 2131034183;
        public static int text_212832 = 2131034955;
        public static int text_333333 = 2131034956;
        public static int text_666666 = 2131034957;
        public static int text_8D90A7 = 2131034958;
        public static int text_999999 = 2131034959;
        public static int transparent = 2131034962;
        public static int white = 2131034991;

        private color() {}
    }

    public static final class dimen {
        public static int dimen_10_dp = 2131099793;
        public static int dimen_110_dp = 2131099794;
        public static int dimen_12_dp = 2131099795;
        public static int dimen_12_sp = 2131099796;
        public static int dimen_135_dp = 2131099797;
        public static int dimen_13_sp = 2131099798;
        public static int dimen_14_dp = 2131099799;
        public static int dimen_14_sp = 2131099800;
        public static int dimen_150_dp = 2131099801;
        public static int dimen_15_dp = 2131099802;
        public static int dimen_15_sp = 2131099803;
        public static int dimen_16_dp = 2131099804;
        public static int dimen_16_sp = 2131099805;
        public static int dimen_17_sp = 2131099806;
        public static int dimen_18_sp = 2131099807;
        public static int dimen_1_dp = 2131099808;
        public static int dimen_20_dp = 2131099809;
        public static int dimen_25_dp = 2131099810;
        public static int dimen_28_dp = 2131099811;
        public static int dimen_2_dp = 2131099812;
        public static int dimen_30_dp = 2131099813;
        public static int dimen_3_dp = 2131099814;
        public static int dimen_41_dp = 2131099815;
        public static int dimen_4_dp = 2131099816;
        public static int dimen_52_dp = 2131099817;
        public static int dimen_5_dp = 2131099818;
        public static int dimen_6_dp = 2131099819;
        public static int dimen_80_dp = 2131099820;
        public static int dimen_8_dp = 2131099821;
        public static int dimen_93_dp = 2131099822;

        private dimen() {}
    }

    public static final class drawable {
        public static int divider_bg = 2131165323;
        public static int ic_launcher = 2131165335;
        public static int ic_notification = 2131165343;
        public static int icon_image_error = 2131165345;
        public static int icon_image_loading = 2131165346;
        public static int icon_info = 2131165347;
        public static int icon_reboot = 2131165348;
        public static int icon_share = 2131165349;
        public static int launch_background = 2131165351;
        public static int selector_view_item = 2131165488;
        public static int shape_rectangle_gray_8_otg = 2131165489;
        public static int shape_rectangle_white_top_12 = 2131165490;

        private drawable() {}
    }

    public static final class id {
        public static int center = 2131230846;
        public static int chinese = 2131230856;
        public static int count = 2131230877;
        public static int end = 2131230923;
        public static int english = 2131230925;
        public static int left = 2131231008;
        public static int marquee = 2131231032;
        public static int middle = 2131231060;
        public static int mobile = 2131231062;
        public static int name = 2131231095;
        public static int nonnull = 2131231110;
        public static int right = 2131231187;
        public static int start = 2131231258;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_notification = 2131623937;
        public static int icon_back_black = 2131623938;
        public static int icon_back_white = 2131623939;
        public static int icon_image_loading = 2131623940;
        public static int icon_no_image = 2131623941;
        public static int icon_up_network = 2131623942;

        private mipmap() {}
    }

    public static final class raw {
        public static int loading = 2131755008;
        public static int loading_read_photo = 2131755009;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int common_cancel = 2131820596;
        public static int common_confirm = 2131820597;
        public static int net_error = 2131820721;

        private string() {}
    }

    public static final class style {
        public static int AppBaseTheme = 2131886092;
        public static int AppTheme = 2131886093;
        public static int AppTheme_NoActionBar = 2131886094;
        public static int BaseDialogTheme = 2131886372;
        public static int LaunchTheme = 2131886378;
        public static int NormalTheme = 2131886399;
        public static int YourMenuStyle = 2131887256;

        private style() {}
    }

    public static final class styleable {
        public static int ClearEditText_clear_delIcon = 0;
        public static int[] ClearEditText = {
                2130903291
        };
        public static int RegexEditText_inputRegex = 0;
        public static int RegexEditText_regexType = 1;
        public static int[] RegexEditText = {
                2130903701, 2130904107
        };
        public static int SettingBar_bar_leftColor = 0;
        public static int SettingBar_bar_leftHint = 1;
        public static int SettingBar_bar_leftIcon = 2;
        public static int SettingBar_bar_leftSize = 3;
        public static int SettingBar_bar_leftText = 4;
        public static int SettingBar_bar_lineColor = 5;
        public static int SettingBar_bar_lineMargin = 6;
        public static int SettingBar_bar_lineSize = 7;
        public static int SettingBar_bar_lineVisible = 8;
        public static int SettingBar_bar_paddingBottom = 9;
        public static int SettingBar_bar_paddingLeft = 10;
        public static int SettingBar_bar_paddingRight = 11;
        public static int SettingBar_bar_paddingTop = 12;
        public static int SettingBar_bar_rightColor = 13;
        public static int SettingBar_bar_rightEllipsize = 14;
        public static int SettingBar_bar_rightHint = 15;
        public static int SettingBar_bar_rightHintColor = 16;
        public static int SettingBar_bar_rightIcon = 17;
        public static int SettingBar_bar_rightSize = 18;
        public static int SettingBar_bar_rightText = 19;
        public static int[] SettingBar = {
                2130903150, 2130903151, 2130903152, 2130903153,
                2130903154, 2130903155, 2130903156, 2130903157,
                2130903158, 2130903159, 2130903160, 2130903161,
                2130903162, 2130903163, 2130903164, 2130903165,
                2130903166, 2130903167, 2130903168, 2130903169
        };
        public static int SimpleLayout_android_maxWidth = 0;
        public static int SimpleLayout_android_maxHeight = 1;
        public static int[] SimpleLayout = {
                16843039, 16843040
        };
        public static int SwipeMenuLayout_ios = 0;
        public static int SwipeMenuLayout_leftSwipe = 1;
        public static int SwipeMenuLayout_swipeEnable = 2;
        public static int[] SwipeMenuLayout = {
                2130903703, 2130903830, 2130904251
        };
        public static int SwitchButton_android_enabled = 0;
        public static int SwitchButton_android_checked = 1;
        public static int[] SwitchButton = {
                16842766, 16843014
        };
        public static int pickerview_wheelview_dividerColor = 0;
        public static int pickerview_wheelview_dividerWidth = 1;
        public static int pickerview_wheelview_gravity = 2;
        public static int pickerview_wheelview_lineSpacingMultiplier = 3;
        public static int pickerview_wheelview_textColorCenter = 4;
        public static int pickerview_wheelview_textColorOut = 5;
        public static int pickerview_wheelview_textSize = 6;
        public static int[] pickerview = {
                2130904490, 2130904491, 2130904492, 2130904493,
                2130904494, 2130904495, 2130904496
        };

        private styleable() {}
    }

    public static final class xml {
        public static int device_filter = 2132017152;
        public static int network_security_config = 2132017156;
        public static int provider_paths = 2132017157;

        private xml() {}
    }
}
