/*
 * Holds integer resource ids for dimension values, each a public static final field that is read
 * by code that looks up dimensions. Most are compile-time constants, which Java copies into any
 * class that reads them. The two set in the static block are not constant expressions, so readers
 * load them from this class at run time.
 */
package androidx.browser;

public final class R$dimen {
    /**
     * Declared blank and assigned once in the static block below, so its value is not inlined into
     * classes that reference it.
     */
    public static final int browser_actions_context_menu_max_width;
    public static final int browser_actions_context_menu_min_padding;
    public static final int compat_button_inset_horizontal_material = 2131099742;
    public static final int compat_button_inset_vertical_material = 2131099743;
    public static final int compat_button_padding_horizontal_material = 2131099744;
    public static final int compat_button_padding_vertical_material = 2131099745;
    public static final int compat_control_corner_material = 2131099746;
    public static final int compat_notification_large_icon_max_height = 2131099747;
    public static final int compat_notification_large_icon_max_width = 2131099748;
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

    static {
        // Runs once when the class is initialized; both blank finals must be assigned here or the
        // class will not compile.
        browser_actions_context_menu_max_width = 2131099732;
        browser_actions_context_menu_min_padding = 2131099733;
    }
}
