/*
 * Holds integer identifiers for color resources, one public static final int per named color,
 * which other code hands to Android resource lookups such as Resources.getColor or
 * ContextCompat.getColor to get the actual ARGB color. The class keeps no state and has no
 * methods, so there is no call order to respect. Every field is a compile-time constant, so Java
 * copies each value into the classes that read it; code that reads a changed value keeps the old
 * number until it is recompiled. Each value is an identifier, not a color: passing one straight to
 * a method that expects a color int, such as TextView.setTextColor, would read the identifier's
 * bits as a color.
 */
package com.ixravio.android.ion;

/**
 * Declared final and made only of static fields, so it is used through its class name, as in
 * R$color.White, and never needs an instance.
 */
public final class R$color {
    /**
     * Values rise strictly from here to the end of the file, so every identifier is distinct, and
     * because each is a constant expression, any of them can be a case label in the same switch.
     * This first one, 2131034112, is the smallest.
     */
    public static final int BackgroundActive = 2131034112;

    /**
     * A Dark variant takes the next id after its base entry, e.g. 2131034113 right after
     * 2131034112. The id only selects the resource; which color comes back is settled at lookup
     * time, not here.
     */
    public static final int BackgroundActiveDark = 2131034113;

    public static final int BackgroundAttention = 2131034114;

    public static final int BackgroundDemo = 2131034115;

    public static final int BackgroundDemoDeceased = 2131034116;

    /**
     * The six BackgroundNotification_ entries run from 2131034117 to 2131034122. Code that picks
     * one per state should name the field rather than add an offset to another id, since nothing
     * in this class promises the run stays contiguous.
     */
    public static final int BackgroundNotification_Alert = 2131034117;

    public static final int BackgroundNotification_Connected = 2131034118;

    public static final int BackgroundNotification_Information = 2131034119;

    public static final int BackgroundNotification_LostConnectivity = 2131034120;

    public static final int BackgroundNotification_Unknown = 2131034121;

    public static final int BackgroundNotification_Warning = 2131034122;

    public static final int BackgroundPINMask = 2131034123;

    public static final int BackgroundPrimary = 2131034124;

    public static final int BackgroundProgressPrimary = 2131034125;

    public static final int BackgroundProgressSecondary = 2131034126;

    public static final int BackgroundSecondary = 2131034127;

    public static final int BackgroundSelected = 2131034128;

    public static final int BackgroundSeparator = 2131034129;

    public static final int BackgroundTertiary = 2131034130;

    /**
     * The two CircleIndicator entries are adjacent, 2131034131 and 2131034132, and stay separate
     * resources even where a caller uses them together.
     */
    public static final int CircleIndicatorFillColor = 2131034131;

    public static final int CircleIndicatorPageColor = 2131034132;

    /**
     * The eight Content entries span 2131034133 to 2131034140, each with its own id, so code can
     * resolve them independently.
     */
    public static final int ContentActive = 2131034133;

    public static final int ContentAttention = 2131034134;

    public static final int ContentPlaceholder = 2131034135;

    public static final int ContentPrimary = 2131034136;

    public static final int ContentPrimaryReverse = 2131034137;

    public static final int ContentSecondary = 2131034138;

    public static final int ContentTertiary = 2131034139;

    public static final int ContentUnknown = 2131034140;

    /**
     * Each Domain hue comes as a base, Dark and Light triple in that id order, e.g. DomainBlue
     * 2131034141, DomainBlueDark 2131034142 and DomainBlueLight 2131034143.
     */
    public static final int DomainBlue = 2131034141;

    public static final int DomainBlueDark = 2131034142;

    public static final int DomainBlueLight = 2131034143;

    public static final int DomainGreen = 2131034144;

    public static final int DomainGreenDark = 2131034145;

    public static final int DomainGreenLight = 2131034146;

    public static final int DomainPurple = 2131034147;

    public static final int DomainPurpleDark = 2131034148;

    public static final int DomainPurpleLight = 2131034149;

    /**
     * The Status entries follow name order, not severity: StatusAbnormal 2131034150,
     * StatusCritical 2131034152, StatusHigh 2131034156 and StatusLow 2131034159. Comparing these
     * ids therefore gives no ranking of severity.
     */
    public static final int StatusAbnormal = 2131034150;

    public static final int StatusBlue = 2131034151;

    public static final int StatusCritical = 2131034152;

    public static final int StatusDarkGrey = 2131034153;

    public static final int StatusGreen = 2131034154;

    public static final int StatusGrey = 2131034155;

    public static final int StatusHigh = 2131034156;

    public static final int StatusLightBlue = 2131034157;

    public static final int StatusLightGrey = 2131034158;

    public static final int StatusLow = 2131034159;

    public static final int StatusOrange = 2131034160;

    public static final int StatusRed = 2131034161;

    /**
     * Three consecutive ids, 2131034162 to 2131034164. They can be passed together to a method
     * that takes several color resource ids, such as SwipeRefreshLayout.setColorSchemeResources.
     */
    public static final int SwipeToRefresh1 = 2131034162;

    public static final int SwipeToRefresh2 = 2131034163;

    public static final int SwipeToRefresh3 = 2131034164;

    /**
     * ThemeAccent and ThemePrimary close the run of names that start with a capital letter. Every
     * lowercase name below gets a larger id.
     */
    public static final int ThemeAccent = 2131034165;

    public static final int ThemePrimary = 2131034166;

    /**
     * The abc_ entries, 2131034167 to 2131034191, share one numeric sequence with the names above.
     * They are referenced and resolved exactly like the other fields.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 2131034167;

    public static final int abc_background_cache_hint_selector_material_light = 2131034168;

    public static final int abc_btn_colored_borderless_text_material = 2131034169;

    public static final int abc_btn_colored_text_material = 2131034170;

    public static final int abc_color_highlight_material = 2131034171;

    public static final int abc_decor_view_status_guard = 2131034172;

    public static final int abc_decor_view_status_guard_light = 2131034173;

    public static final int abc_hint_foreground_material_dark = 2131034174;

    public static final int abc_hint_foreground_material_light = 2131034175;

    public static final int abc_primary_text_disable_only_material_dark = 2131034176;

    public static final int abc_primary_text_disable_only_material_light = 2131034177;

    public static final int abc_primary_text_material_dark = 2131034178;

    public static final int abc_primary_text_material_light = 2131034179;

    public static final int abc_search_url_text = 2131034180;

    public static final int abc_search_url_text_normal = 2131034181;

    public static final int abc_search_url_text_pressed = 2131034182;

    public static final int abc_search_url_text_selected = 2131034183;

    public static final int abc_secondary_text_material_dark = 2131034184;

    public static final int abc_secondary_text_material_light = 2131034185;

    public static final int abc_tint_btn_checkable = 2131034186;

    public static final int abc_tint_default = 2131034187;

    public static final int abc_tint_edittext = 2131034188;

    public static final int abc_tint_seek_thumb = 2131034189;

    public static final int abc_tint_spinner = 2131034190;

    public static final int abc_tint_switch_track = 2131034191;

    public static final int accent_material_dark = 2131034192;

    public static final int accent_material_light = 2131034193;

    /**
     * The androidx_core_ names follow on in the same sequence, at 2131034194 and 2131034195, like
     * the entries around them.
     */
    public static final int androidx_core_ripple_material_light = 2131034194;

    public static final int androidx_core_secondary_text_default_material_light = 2131034195;

    public static final int background_floating_material_dark = 2131034196;

    public static final int background_floating_material_light = 2131034197;

    public static final int background_material_dark = 2131034198;

    public static final int background_material_light = 2131034199;

    /**
     * The ten blue steps follow string order, not numeric order: blue10 is 2131034201, blue100 is
     * 2131034202 and blue20 is 2131034203. No step number can be computed from an id.
     */
    public static final int blue10 = 2131034201;

    public static final int blue100 = 2131034202;

    public static final int blue20 = 2131034203;

    public static final int blue30 = 2131034204;

    public static final int blue40 = 2131034205;

    public static final int blue50 = 2131034206;

    public static final int blue60 = 2131034207;

    public static final int blue70 = 2131034208;

    public static final int blue80 = 2131034209;

    public static final int blue90 = 2131034210;

    public static final int bright_foreground_disabled_material_dark = 2131034211;

    public static final int bright_foreground_disabled_material_light = 2131034212;

    public static final int bright_foreground_inverse_material_dark = 2131034213;

    public static final int bright_foreground_inverse_material_light = 2131034214;

    public static final int bright_foreground_material_dark = 2131034215;

    public static final int bright_foreground_material_light = 2131034216;

    public static final int browser_actions_bg_grey = 2131034217;

    public static final int browser_actions_divider_color = 2131034218;

    public static final int browser_actions_text_color = 2131034219;

    public static final int browser_actions_title_color = 2131034220;

    public static final int button_material_dark = 2131034221;

    public static final int button_material_light = 2131034222;

    /**
     * This name sits between button_material_light at 2131034222 and clinicalAbnormal at
     * 2131034228 without fitting their name order. Its id, 2131034227, still lies between theirs,
     * so ids keep rising even where names do not sort.
     */
    public static final int ixravio_button_color = 2131034227;

    /**
     * The four clinical entries, 2131034228 to 2131034231, carry ids distinct from StatusAbnormal,
     * StatusCritical, StatusHigh and StatusLow. A lookup through one set never returns the other
     * set's resource.
     */
    public static final int clinicalAbnormal = 2131034228;

    public static final int clinicalCritical = 2131034229;

    public static final int clinicalHigh = 2131034230;

    public static final int clinicalLow = 2131034231;

    public static final int dark = 2131034232;

    public static final int dim_foreground_disabled_material_dark = 2131034234;

    public static final int dim_foreground_disabled_material_light = 2131034235;

    public static final int dim_foreground_material_dark = 2131034236;

    public static final int dim_foreground_material_light = 2131034237;

    public static final int error_color_material_dark = 2131034239;

    public static final int error_color_material_light = 2131034240;

    public static final int foreground_material_dark = 2131034241;

    public static final int foreground_material_light = 2131034242;

    /**
     * The green steps repeat the blue layout: green10 2131034243, green100 2131034244, then
     * green20 through green90 up to 2131034252.
     */
    public static final int green10 = 2131034243;

    public static final int green100 = 2131034244;

    public static final int green20 = 2131034245;

    public static final int green30 = 2131034246;

    public static final int green40 = 2131034247;

    public static final int green50 = 2131034248;

    public static final int green60 = 2131034249;

    public static final int green70 = 2131034250;

    public static final int green80 = 2131034251;

    public static final int green90 = 2131034252;

    /**
     * The twenty grey steps go in fives, and string order puts grey5 at 2131034262, after grey45
     * at 2131034261 and before grey50 at 2131034263.
     */
    public static final int grey10 = 2131034253;

    public static final int grey100 = 2131034254;

    public static final int grey15 = 2131034255;

    public static final int grey20 = 2131034256;

    public static final int grey25 = 2131034257;

    public static final int grey30 = 2131034258;

    public static final int grey35 = 2131034259;

    public static final int grey40 = 2131034260;

    public static final int grey45 = 2131034261;

    public static final int grey5 = 2131034262;

    public static final int grey50 = 2131034263;

    public static final int grey55 = 2131034264;

    public static final int grey60 = 2131034265;

    public static final int grey65 = 2131034266;

    public static final int grey70 = 2131034267;

    public static final int grey75 = 2131034268;

    public static final int grey80 = 2131034269;

    public static final int grey85 = 2131034270;

    public static final int grey90 = 2131034271;

    public static final int grey95 = 2131034272;

    public static final int highlighted_text_material_dark = 2131034273;

    public static final int highlighted_text_material_light = 2131034274;

    /**
     * The material_ entries name fixed palette steps, from material_blue_grey_800 at 2131034276 to
     * material_grey_900 at 2131034287. Each is a separate id, resolved the same way as the rest.
     */
    public static final int material_blue_grey_800 = 2131034276;

    public static final int material_blue_grey_900 = 2131034277;

    public static final int material_blue_grey_950 = 2131034278;

    public static final int material_deep_teal_200 = 2131034279;

    public static final int material_deep_teal_500 = 2131034280;

    public static final int material_grey_100 = 2131034281;

    public static final int material_grey_300 = 2131034282;

    public static final int material_grey_50 = 2131034283;

    public static final int material_grey_600 = 2131034284;

    public static final int material_grey_800 = 2131034285;

    public static final int material_grey_850 = 2131034286;

    public static final int material_grey_900 = 2131034287;

    /**
     * The three notification_ entries run from 2131034288 to 2131034290. They are separate from
     * the BackgroundNotification_ entries near the top, so resolving one never returns the other.
     */
    public static final int notification_action_color_filter = 2131034288;

    public static final int notification_icon_bg_color = 2131034289;

    public static final int notification_material_background_media_default_color = 2131034290;

    /**
     * The orange steps use the same string ordering, so orange100 at 2131034292 comes straight
     * after orange10 at 2131034291.
     */
    public static final int orange10 = 2131034291;

    public static final int orange100 = 2131034292;

    public static final int orange20 = 2131034293;

    public static final int orange30 = 2131034294;

    public static final int orange40 = 2131034295;

    public static final int orange50 = 2131034296;

    public static final int orange60 = 2131034297;

    public static final int orange70 = 2131034298;

    public static final int orange80 = 2131034299;

    public static final int orange90 = 2131034300;

    public static final int primary_dark_material_dark = 2131034302;

    public static final int primary_dark_material_light = 2131034303;

    public static final int primary_material_dark = 2131034304;

    public static final int primary_material_light = 2131034305;

    public static final int primary_text_default_material_dark = 2131034306;

    public static final int primary_text_default_material_light = 2131034307;

    public static final int primary_text_disabled_material_dark = 2131034308;

    public static final int primary_text_disabled_material_light = 2131034309;

    /**
     * The purple and red step sets below follow the same pattern. Each set puts its 10 step first,
     * then 100, then 20 through 90.
     */
    public static final int purple10 = 2131034310;

    public static final int purple100 = 2131034311;

    public static final int purple20 = 2131034312;

    public static final int purple30 = 2131034313;

    public static final int purple40 = 2131034314;

    public static final int purple50 = 2131034315;

    public static final int purple60 = 2131034316;

    public static final int purple70 = 2131034317;

    public static final int purple80 = 2131034318;

    public static final int purple90 = 2131034319;

    public static final int red10 = 2131034320;

    public static final int red100 = 2131034321;

    public static final int red20 = 2131034322;

    public static final int red30 = 2131034323;

    public static final int red40 = 2131034324;

    public static final int red50 = 2131034325;

    public static final int red60 = 2131034326;

    public static final int red70 = 2131034327;

    public static final int red80 = 2131034328;

    public static final int red90 = 2131034329;

    /**
     * A single named entry, 2131034330, resolved like any other id here.
     */
    public static final int requiredFields = 2131034330;

    public static final int ripple_material_dark = 2131034331;

    public static final int ripple_material_light = 2131034332;

    public static final int secondary_text_default_material_dark = 2131034333;

    public static final int secondary_text_default_material_light = 2131034334;

    public static final int secondary_text_disabled_material_dark = 2131034335;

    public static final int secondary_text_disabled_material_light = 2131034336;

    public static final int switch_thumb_disabled_material_dark = 2131034337;

    public static final int switch_thumb_disabled_material_light = 2131034338;

    public static final int switch_thumb_material_dark = 2131034339;

    public static final int switch_thumb_material_light = 2131034340;

    public static final int switch_thumb_normal_material_dark = 2131034341;

    public static final int switch_thumb_normal_material_light = 2131034342;

    public static final int tooltip_background_dark = 2131034343;

    public static final int tooltip_background_light = 2131034344;

    /**
     * white, 2131034346, is a resource id and not a color. Resolve it through a Resources lookup
     * before using it where a color int is expected.
     */
    public static final int white = 2131034346;

    /**
     * The yellow steps end the class. yellow90, at 2131034356, is the largest id in the file, so
     * any new constant placed after it keeps the strictly rising order.
     */
    public static final int yellow10 = 2131034347;

    public static final int yellow100 = 2131034348;

    public static final int yellow20 = 2131034349;

    public static final int yellow30 = 2131034350;

    public static final int yellow40 = 2131034351;

    public static final int yellow50 = 2131034352;

    public static final int yellow60 = 2131034353;

    public static final int yellow70 = 2131034354;

    public static final int yellow80 = 2131034355;

    public static final int yellow90 = 2131034356;
}
