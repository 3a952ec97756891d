/*
 * Holds integer identifiers for dimension resources, one static final int per name. It follows the
 * same pattern as the color table: values rise by one from 2131099648 in declaration order, with
 * uppercase names first. One value, 2131099752, is skipped, so every field from
 * disabled_alpha_material_dark onward sits one past the value its position would give. Six fields
 * are blank finals assigned in the static initializer. Reading one of them initializes the class,
 * while reading a constant does not.
 */
package com.ixravio.video;

/**
 * Final and holding only static members. The constructor is its only instance member and does no
 * work of its own.
 */
public final class R$dimen {
    /**
     * First value. CardViewElevation, ContentDisabledAlpha and GlyphDrawablePadding take
     * 2131099648 to 2131099650 because their uppercase initials sort before the lowercase names
     * that follow.
     */
    public static final int CardViewElevation = 2131099648;
    public static final int ContentDisabledAlpha = 2131099649;
    public static final int GlyphDrawablePadding = 2131099650;
    /**
     * The abc_ names start the lowercase run at 2131099651 and continue without a break to
     * abc_text_size_title_material_toolbar at 2131099728.
     */
    public static final int abc_action_bar_content_inset_material = 2131099651;
    public static final int abc_action_bar_content_inset_with_nav = 2131099652;
    public static final int abc_action_bar_default_height_material = 2131099653;
    public static final int abc_action_bar_default_padding_end_material = 2131099654;
    public static final int abc_action_bar_default_padding_start_material = 2131099655;
    public static final int abc_action_bar_elevation_material = 2131099656;
    public static final int abc_action_bar_icon_vertical_padding_material = 2131099657;
    public static final int abc_action_bar_overflow_padding_end_material = 2131099658;
    public static final int abc_action_bar_overflow_padding_start_material = 2131099659;
    public static final int abc_action_bar_stacked_max_height = 2131099660;
    public static final int abc_action_bar_stacked_tab_max_width = 2131099661;
    public static final int abc_action_bar_subtitle_bottom_margin_material = 2131099662;
    public static final int abc_action_bar_subtitle_top_margin_material = 2131099663;
    public static final int abc_action_button_min_height_material = 2131099664;
    public static final int abc_action_button_min_width_material = 2131099665;
    public static final int abc_action_button_min_width_overflow_material = 2131099666;
    public static final int abc_alert_dialog_button_bar_height = 2131099667;
    public static final int abc_alert_dialog_button_dimen = 2131099668;
    public static final int abc_button_inset_horizontal_material = 2131099669;
    public static final int abc_button_inset_vertical_material = 2131099670;
    public static final int abc_button_padding_horizontal_material = 2131099671;
    public static final int abc_button_padding_vertical_material = 2131099672;
    public static final int abc_cascading_menus_min_smallest_width = 2131099673;
    public static final int abc_config_prefDialogWidth = 2131099674;
    public static final int abc_control_corner_material = 2131099675;
    public static final int abc_control_inset_material = 2131099676;
    public static final int abc_control_padding_material = 2131099677;
    public static final int abc_dialog_corner_radius_material = 2131099678;
    public static final int abc_dialog_fixed_height_major = 2131099679;
    public static final int abc_dialog_fixed_height_minor = 2131099680;
    public static final int abc_dialog_fixed_width_major = 2131099681;
    public static final int abc_dialog_fixed_width_minor = 2131099682;
    public static final int abc_dialog_list_padding_bottom_no_buttons = 2131099683;
    public static final int abc_dialog_list_padding_top_no_title = 2131099684;
    public static final int abc_dialog_min_width_major = 2131099685;
    public static final int abc_dialog_min_width_minor = 2131099686;
    public static final int abc_dialog_padding_material = 2131099687;
    public static final int abc_dialog_padding_top_material = 2131099688;
    public static final int abc_dialog_title_divider_material = 2131099689;
    public static final int abc_disabled_alpha_material_dark = 2131099690;
    public static final int abc_disabled_alpha_material_light = 2131099691;
    public static final int abc_dropdownitem_icon_width = 2131099692;
    public static final int abc_dropdownitem_text_padding_left = 2131099693;
    public static final int abc_dropdownitem_text_padding_right = 2131099694;
    public static final int abc_edit_text_inset_bottom_material = 2131099695;
    public static final int abc_edit_text_inset_horizontal_material = 2131099696;
    public static final int abc_edit_text_inset_top_material = 2131099697;
    public static final int abc_floating_window_z = 2131099698;
    public static final int abc_list_item_height_large_material = 2131099699;
    public static final int abc_list_item_height_material = 2131099700;
    public static final int abc_list_item_height_small_material = 2131099701;
    public static final int abc_list_item_padding_horizontal_material = 2131099702;
    public static final int abc_panel_menu_list_width = 2131099703;
    public static final int abc_progress_bar_height_material = 2131099704;
    public static final int abc_search_view_preferred_height = 2131099705;
    public static final int abc_search_view_preferred_width = 2131099706;
    public static final int abc_seekbar_track_background_height_material = 2131099707;
    public static final int abc_seekbar_track_progress_height_material = 2131099708;
    public static final int abc_select_dialog_padding_start_material = 2131099709;
    public static final int abc_switch_padding = 2131099710;
    public static final int abc_text_size_body_1_material = 2131099711;
    public static final int abc_text_size_body_2_material = 2131099712;
    public static final int abc_text_size_button_material = 2131099713;
    public static final int abc_text_size_caption_material = 2131099714;
    public static final int abc_text_size_display_1_material = 2131099715;
    public static final int abc_text_size_display_2_material = 2131099716;
    public static final int abc_text_size_display_3_material = 2131099717;
    public static final int abc_text_size_display_4_material = 2131099718;
    public static final int abc_text_size_headline_material = 2131099719;
    public static final int abc_text_size_large_material = 2131099720;
    public static final int abc_text_size_medium_material = 2131099721;
    public static final int abc_text_size_menu_header_material = 2131099722;
    public static final int abc_text_size_menu_material = 2131099723;
    public static final int abc_text_size_small_material = 2131099724;
    public static final int abc_text_size_subhead_material = 2131099725;
    public static final int abc_text_size_subtitle_material_toolbar = 2131099726;
    public static final int abc_text_size_title_material = 2131099727;
    public static final int abc_text_size_title_material_toolbar = 2131099728;
    /**
     * Takes 2131099729, one past the last abc_ field, because "ab" followed by 'o' sorts after
     * "ab" followed by 'c'.
     */
    public static final int about_app_label_margin = 2131099729;
    public static final int activity_horizontal_margin = 2131099730;
    public static final int activity_vertical_margin = 2131099731;
    public static final int browser_actions_context_menu_max_width = 2131099732;
    public static final int browser_actions_context_menu_min_padding = 2131099733;
    public static final int call_option_alpha = 2131099734;
    /**
     * A blank final. Its value, 2131099735, comes from the static initializer and fills the slot
     * between call_option_alpha at 2131099734 and call_option_button_height at 2131099736. Other
     * classes read it at run time rather than copying it in, and it cannot serve as a switch case
     * label.
     */
    public static final int call_option_border_margin;
    public static final int call_option_button_height = 2131099736;
    public static final int call_option_button_width = 2131099737;
    public static final int call_option_corner_radius = 2131099738;
    /**
     * Assigned 2131099739 in the static initializer. The next declaration takes 2131099740, so
     * values follow declaration order here, as they do in the color table.
     */
    public static final int call_option_margin;
    public static final int ixravio_list_item_padding_startend = 2131099740;
    public static final int ixravio_list_item_padding_topbottom = 2131099741;
    public static final int compat_button_inset_horizontal_material = 2131099742;
    public static final int compat_button_inset_vertical_material = 2131099743;
    public static final int compat_button_padding_horizontal_material = 2131099744;
    public static final int compat_button_padding_vertical_material = 2131099745;
    public static final int compat_control_corner_material = 2131099746;
    public static final int compat_notification_large_icon_max_height = 2131099747;
    public static final int compat_notification_large_icon_max_width = 2131099748;
    public static final int default_circle_indicator_extra_spacing = 2131099749;
    public static final int default_circle_indicator_radius = 2131099750;
    public static final int default_circle_indicator_stroke_width = 2131099751;
    /**
     * The sequence skips 2131099752 here. default_circle_indicator_stroke_width above holds
     * 2131099751 and this field holds 2131099753, and no field shown holds the value between them.
     */
    public static final int disabled_alpha_material_dark = 2131099753;
    public static final int disabled_alpha_material_light = 2131099754;
    /**
     * A blank final set to 2131099755 in the static initializer. That is one past
     * disabled_alpha_material_light at 2131099754 and one before fastscroll_default_thickness at
     * 2131099756.
     */
    public static final int endcall_button_width;
    public static final int fastscroll_default_thickness = 2131099756;
    public static final int fastscroll_margin = 2131099757;
    public static final int fastscroll_minimum_range = 2131099758;
    public static final int fingerprint_icon_size = 2131099759;
    public static final int highlight_alpha_material_colored = 2131099760;
    public static final int highlight_alpha_material_dark = 2131099761;
    public static final int highlight_alpha_material_light = 2131099762;
    public static final int hint_alpha_material_dark = 2131099763;
    public static final int hint_alpha_material_light = 2131099764;
    public static final int hint_pressed_alpha_material_dark = 2131099765;
    public static final int hint_pressed_alpha_material_light = 2131099766;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099767;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131099768;
    public static final int item_touch_helper_swipe_escape_velocity = 2131099769;
    public static final int minimized_call_height = 2131099770;
    /**
     * minimized_call_height above is a constant at 2131099770, while this field and
     * minimized_call_width are blank finals assigned 2131099771 and 2131099772. The values stay
     * consecutive whether or not a field is a constant.
     */
    public static final int minimized_call_padding;
    public static final int minimized_call_width;
    public static final int notification_action_icon_size = 2131099773;
    public static final int notification_action_text_size = 2131099774;
    public static final int notification_big_circle_margin = 2131099775;
    public static final int notification_content_margin_start = 2131099776;
    public static final int notification_large_icon_height = 2131099777;
    public static final int notification_large_icon_width = 2131099778;
    public static final int notification_main_column_padding_top = 2131099779;
    public static final int notification_media_narrow_margin = 2131099780;
    public static final int notification_right_icon_size = 2131099781;
    public static final int notification_right_side_padding_top = 2131099782;
    public static final int notification_small_icon_background_padding = 2131099783;
    public static final int notification_small_icon_size_as_large = 2131099784;
    public static final int notification_subtext_size = 2131099785;
    public static final int notification_top_pad = 2131099786;
    public static final int notification_top_pad_large_text = 2131099787;
    public static final int pin_error_padding_btn_visible = 2131099788;
    public static final int pin_normal_padding_btn_visible = 2131099789;
    public static final int pin_padding_btn_invisible = 2131099790;
    public static final int preference_dropdown_padding_start = 2131099791;
    public static final int preference_icon_minWidth = 2131099792;
    public static final int preference_seekbar_padding_horizontal = 2131099793;
    public static final int preference_seekbar_padding_vertical = 2131099794;
    public static final int preference_seekbar_value_minWidth = 2131099795;
    public static final int subtitle_corner_radius = 2131099796;
    public static final int subtitle_outline_width = 2131099797;
    public static final int subtitle_shadow_offset = 2131099798;
    public static final int subtitle_shadow_radius = 2131099799;
    /**
     * A blank final that takes 2131099800 from the static initializer, between
     * subtitle_shadow_radius at 2131099799 and tooltip_corner_radius at 2131099801.
     */
    public static final int tablet_call_padding;
    public static final int tooltip_corner_radius = 2131099801;
    public static final int tooltip_horizontal_padding = 2131099802;
    public static final int tooltip_margin = 2131099803;
    public static final int tooltip_precise_anchor_extra_offset = 2131099804;
    public static final int tooltip_precise_anchor_threshold = 2131099805;
    public static final int tooltip_vertical_padding = 2131099806;
    public static final int tooltip_y_offset_non_touch = 2131099807;
    /**
     * Last field, at 2131099808. Counting from 2131099648 and leaving out the one skipped value
     * gives 160 fields in all.
     */
    public static final int tooltip_y_offset_touch = 2131099808;

    static {
        // Each blank final is given its value here, once. Moving a value into its declaration
        // would make that field a constant, and other classes would then copy the number in when
        // they compile instead of reading it from this class.
        call_option_border_margin = 2131099735;
        call_option_margin = 2131099739;
        endcall_button_width = 2131099755;
        minimized_call_padding = 2131099771;
        minimized_call_width = 2131099772;
        // Last assignment. Once this block finishes, all six blank finals hold their values and
        // the class is initialized.
        tablet_call_padding = 2131099800;
    }

    /**
     * Calls only Object's constructor. No field depends on an instance, so creating one changes
     * nothing.
     */
    public R$dimen() {
        super();
    }
}
