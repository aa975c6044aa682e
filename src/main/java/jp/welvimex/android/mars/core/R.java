package jp.welvimex.android.mars.core;

public final class R {

    public static final class attr {
        public static final int buttonAlignment = 2130968641;
        public static final int buttonColor = 2130968647;
        public static final int buttonRaised = 2130968651;
        public static final int cornerRadiusBottomEnd = 2130968687;
        public static final int cornerRadiusBottomStart = 2130968688;
        public static final int cornerRadiusTopEnd = 2130968689;
        public static final int cornerRadiusTopStart = 2130968690;
        public static final int layout = 2130968767;
        public static final int leading = 2130968785;
        public static final int primaryButtonText = 2130968849;
        public static final int secondaryButtonText = 2130968884;
        public static final int stackedMargin = 2130968907;
    }

    public static final class color {
        public static final int black_alpha_38 = 2131099692;
        public static final int black_body_color_list = 2131099693;
        public static final int black_title_color_list = 2131099694;
        public static final int blue_when_enabled = 2131099695;
        public static final int default_icon_color = 2131099746;
        public static final int default_icon_color_blue = 2131099747;
        public static final int default_text_color = 2131099754;
        public static final int default_text_color_link = 2131099755;
        public static final int default_text_color_secondary = 2131099756;
        public static final int disabled_text_color = 2131099763;
        public static final int dropdown_dark_divider_color = 2131099765;
        public static final int dropdown_divider_color = 2131099766;
        public static final int modern_blue_300 = 2131099828;
        public static final int modern_blue_600 = 2131099829;
        public static final int modern_grey_100 = 2131099830;
        public static final int modern_grey_200 = 2131099831;
        public static final int modern_grey_300 = 2131099832;
        public static final int modern_grey_400 = 2131099833;
        public static final int modern_grey_50 = 2131099834;
        public static final int modern_grey_500 = 2131099835;
        public static final int modern_grey_600 = 2131099836;
        public static final int modern_grey_700 = 2131099837;
        public static final int modern_grey_800 = 2131099838;
        public static final int modern_grey_900 = 2131099839;
    }

    public static final class dimen {
        public static final int button_compat_corner_radius = 2131165269;
        public static final int config_min_scaling_span = 2131165289;
        public static final int dropdown_icon_margin = 2131165324;
        public static final int dropdown_item_divider_height = 2131165325;
        public static final int dropdown_item_height = 2131165326;
        public static final int dropdown_item_label_margin = 2131165327;
        public static final int headline_size_large = 2131165358;
        public static final int headline_size_medium = 2131165359;
        public static final int text_size_large = 2131165555;
        public static final int text_size_medium = 2131165556;
        public static final int text_size_small = 2131165557;
    }

    public static final class drawable {
        public static final int button_borderless_compat = 2131230851;
        public static final int button_compat = 2131230852;
        public static final int button_compat_shape = 2131230853;
        public static final int dropdown_label_color = 2131230916;
        public static final int dropdown_popup_background = 2131230917;
        public static final int dropdown_popup_background_down = 2131230918;
        public static final int dropdown_popup_background_up = 2131230919;
    }

    public static final class id {
        public static final int apart = 2131296362;
        public static final int dropdown_label = 2131296644;
        public static final int dropdown_label_wrapper = 2131296645;
        public static final int dropdown_popup_window = 2131296646;
        public static final int dropdown_sublabel = 2131296647;
        public static final int end = 2131296654;
        public static final int end_dropdown_icon = 2131296655;
        public static final int start = 2131297391;
        public static final int start_dropdown_icon = 2131297392;
    }

    public static final class integer {
        public static final int min_screen_width_bucket = 2131361803;
    }

    public static final class layout {
        public static final int dropdown_item = 2131427413;
    }

    public static final class style {
        public static final int BlackBody = 2131624096;
        public static final int BlackBodyDefault = 2131624097;
        public static final int BlackButtonText = 2131624098;
        public static final int BlackCaption = 2131624099;
        public static final int BlackCaptionDefault = 2131624100;
        public static final int BlackDisabledText1 = 2131624101;
        public static final int BlackDisabledText2 = 2131624102;
        public static final int BlackDisabledText3 = 2131624103;
        public static final int BlackHeadline1 = 2131624104;
        public static final int BlackHeadline2 = 2131624105;
        public static final int BlackHint1 = 2131624106;
        public static final int BlackHint2 = 2131624107;
        public static final int BlackLink = 2131624108;
        public static final int BlackTitle1 = 2131624109;
        public static final int BlackTitle2 = 2131624110;
        public static final int BlueButtonText1 = 2131624111;
        public static final int BlueButtonText2 = 2131624112;
        public static final int BlueLink1 = 2131624113;
        public static final int BlueLink2 = 2131624114;
        public static final int BlueLink3 = 2131624115;
        public static final int ButtonCompat = 2131624116;
        public static final int ButtonCompatBase = 2131624117;
        public static final int ButtonCompatBorderless = 2131624118;
        public static final int ButtonCompatBorderlessOverlay = 2131624119;
        public static final int ButtonCompatOverlay = 2131624120;
        public static final int DropdownPopupWindow = 2131624130;
        public static final int RobotoMediumStyle = 2131624183;
        public static final int TextAppearance = 2131624201;
        public static final int WhiteBody = 2131624310;
        public static final int WhiteBodyIncognito = 2131624311;
        public static final int WhiteButtonText = 2131624312;
        public static final int WhiteHeadline1 = 2131624313;
        public static final int WhiteHeadline2 = 2131624314;
        public static final int WhiteHeadlineIncognito = 2131624315;
        public static final int WhiteLink = 2131624316;
        public static final int WhiteTitle1 = 2131624317;
        public static final int WhiteTitle2 = 2131624318;
    }

    public static final class styleable {
        public static final int AsyncViewStub_layout = 0;
        public static final int[] AsyncViewStub = {2130968767};
        public static final int ButtonCompat_buttonColor = 0;
        public static final int ButtonCompat_buttonRaised = 1;
        public static final int[] ButtonCompat = {2130968647, 2130968651};
        public static final int DualControlLayout_buttonAlignment = 0;
        public static final int DualControlLayout_primaryButtonText = 1;
        public static final int DualControlLayout_secondaryButtonText = 2;
        public static final int DualControlLayout_stackedMargin = 3;
        public static final int[] DualControlLayout = {2130968641, 2130968849, 2130968884, 2130968907};
        public static final int RoundedCornerImageView_cornerRadiusBottomEnd = 0;
        public static final int RoundedCornerImageView_cornerRadiusBottomStart = 1;
        public static final int RoundedCornerImageView_cornerRadiusTopEnd = 2;
        public static final int RoundedCornerImageView_cornerRadiusTopStart = 3;
        public static final int[] RoundedCornerImageView = {2130968687, 2130968688, 2130968689, 2130968690};
        public static final int TextViewWithLeading_leading = 0;
        public static final int[] TextViewWithLeading = {2130968785};
    }
}
