/*
 * Holds the integer IDs of the app's string resources as compile-time constants. Code passes one
 * of them to an Android lookup such as Context.getString or Resources.getString to get the text
 * for the current locale. The class keeps no state and has no methods, so there is no call order
 * to respect. Each field is a fixed key whose value must match the entry that the resource build
 * placed in the packaged resource table.
 */
package com.ixravio.careaware.appswitch;

/**
 * Final, with only static fields, so it cannot be subclassed and callers read the fields without
 * creating an instance. Each field is a static final int set from a constant expression, so javac
 * copies the value into every class that reads it. Changing a number here without recompiling
 * those readers leaves them holding the old ID.
 */
public final class R$string {
    /**
     * Each value follows Android's resource ID layout: the top byte is the package, the next byte
     * is the resource type, and the low 16 bits are the entry index. Every value in this listing
     * starts with 0x7f11, so all of them share one package and one type. For this first field the
     * entry index is 0x0000, which is 0. The abc_ entries resolve the same way as the app's own
     * entries.
     */
    public static final int abc_action_bar_home_description = 0x7f110000;
    public static final int abc_action_bar_up_description = 0x7f110001;
    public static final int abc_action_menu_overflow_description = 0x7f110002;
    public static final int abc_action_mode_done = 0x7f110003;
    public static final int abc_activity_chooser_view_see_all = 0x7f110004;
    public static final int abc_activitychooserview_choose_application = 0x7f110005;
    public static final int abc_capital_off = 0x7f110006;
    public static final int abc_capital_on = 0x7f110007;
    public static final int abc_menu_alt_shortcut_label = 0x7f110008;
    public static final int abc_menu_ctrl_shortcut_label = 0x7f110009;
    public static final int abc_menu_delete_shortcut_label = 0x7f11000a;
    public static final int abc_menu_enter_shortcut_label = 0x7f11000b;
    public static final int abc_menu_function_shortcut_label = 0x7f11000c;
    public static final int abc_menu_meta_shortcut_label = 0x7f11000d;
    public static final int abc_menu_shift_shortcut_label = 0x7f11000e;
    public static final int abc_menu_space_shortcut_label = 0x7f11000f;
    public static final int abc_menu_sym_shortcut_label = 0x7f110010;
    public static final int abc_prepend_shortcut_label = 0x7f110011;
    public static final int abc_search_hint = 0x7f110012;
    public static final int abc_searchview_description_clear = 0x7f110013;
    public static final int abc_searchview_description_query = 0x7f110014;
    public static final int abc_searchview_description_search = 0x7f110015;
    public static final int abc_searchview_description_submit = 0x7f110016;
    public static final int abc_searchview_description_voice = 0x7f110017;
    public static final int abc_shareactionprovider_share_with = 0x7f110018;
    public static final int abc_shareactionprovider_share_with_application = 0x7f110019;
    public static final int abc_toolbar_collapse_description = 0x7f11001a;
    public static final int about_app_activity_title = 0x7f11001b;
    public static final int about_app_build_date_time = 0x7f11001c;
    public static final int about_app_legal = 0x7f11001d;
    public static final int about_app_menu_item = 0x7f11001e;
    public static final int about_app_version = 0x7f11001f;
    /**
     * Worked split of a value: 0x7f110020 keeps 0x7f11 as package and type, and its low 16 bits
     * 0x0020 give entry index 32. The lookup goes by the whole value. Two fields holding the same
     * number would therefore fetch the same text, so each name here has its own value.
     */
    public static final int access_code = 0x7f110020;
    public static final int access_code_already_claimed_message = 0x7f110021;
    public static final int access_code_error = 0x7f110022;
    public static final int access_code_expired_message = 0x7f110023;
    public static final int access_code_intended_for_another_user_message = 0x7f110024;
    public static final int access_code_no_code_entered_message = 0x7f110025;
    public static final int access_code_no_code_entered_title = 0x7f110026;
    public static final int access_code_nonprod = 0x7f110027;
    public static final int access_code_not_valid_message = 0x7f110028;
    public static final int access_code_revoked_message = 0x7f110029;
    public static final int access_code_unsupported_region = 0x7f11002a;
    public static final int access_deprovision_error_message = 0x7f11002b;
    /**
     * The values here do not always step by one: this field is 0x7f11002d, while the field before
     * it is 0x7f11002b. Lookups use the exact stored value, so callers must reference the field by
     * name and never compute an ID by adding an offset to a neighbouring field.
     */
    public static final int access_deprovisioned_in_app_or_unlock_message = 0x7f11002d;
    public static final int access_deprovisioned_ok = 0x7f11002e;
    public static final int access_deprovisioned_on_badge_select_message = 0x7f11002f;
    public static final int access_deprovisioned_title = 0x7f110030;
    public static final int acknowledgements = 0x7f110031;
    public static final int action_delete = 0x7f110032;
    public static final int action_lock = 0x7f110033;
    public static final int action_log = 0x7f110034;
    public static final int action_log_read = 0x7f110035;
    public static final int action_patient_list = 0x7f110036;
    public static final int action_patient_search = 0x7f110037;
    public static final int action_schedule = 0x7f110038;
    public static final int action_search = 0x7f110039;
    public static final int action_settings = 0x7f11003a;
    /**
     * The three agedisplay keys are independent entries. Which one is shown is decided by whoever
     * passes the ID to the lookup, not by anything in this class.
     */
    public static final int agedisplay = 0x7f11003b;
    public static final int agedisplay_approximate = 0x7f11003c;
    public static final int agedisplay_approximate_notbold = 0x7f11003d;
    public static final int ageformat = 0x7f11003e;
    public static final int ageformat_spaced = 0x7f11003f;
    public static final int ambiguous_hour_indicator = 0x7f110041;
    public static final int ambiguous_hour_timezone = 0x7f110042;
    /**
     * app_name is an ordinary string key in this type like the others. Referencing it from code
     * gives the same text the resource system resolves for the current locale.
     */
    public static final int app_name = 0x7f110043;
    public static final int application_authorization_body = 0x7f110044;
    public static final int application_authorization_title = 0x7f110045;
    public static final int application_session_id_reset_body = 0x7f110046;
    public static final int application_session_id_reset_title = 0x7f110047;
    public static final int badge_screen_title = 0x7f110048;
    /**
     * Resources.getText keeps any styling markup stored in a string resource as spans.
     * Resources.getString returns the same entry as plain text. The lookup a caller chooses for an
     * entry like this one decides whether any styling survives.
     */
    public static final int bolds_forhtml = 0x7f110056;
    public static final int button_ok = 0x7f110057;
    public static final int button_title_no_access_code = 0x7f110058;
    public static final int button_title_submit_access_code = 0x7f110059;
    public static final int certificate_error_message = 0x7f11005e;
    public static final int certificate_error_title = 0x7f11005f;
    public static final int close = 0x7f110061;
    public static final int compose_message_button_test_app = 0x7f110066;
    public static final int compose_message_label_test_app = 0x7f110067;
    public static final int connect_contacts_no_app_error_message = 0x7f110069;
    public static final int connect_contacts_no_app_error_title = 0x7f11006a;
    public static final int connect_dial_button_test_app = 0x7f11006b;
    public static final int connect_voice_no_app_error_message = 0x7f11006c;
    public static final int contact_list_search_hint = 0x7f11006e;
    public static final int datepicker_invalid_futuredate = 0x7f110075;
    public static final int datepicker_invalid_futuretime = 0x7f110076;
    public static final int datetimeformat = 0x7f110077;
    public static final int datetimepicker_date = 0x7f110078;
    public static final int datetimepicker_dateformat = 0x7f110079;
    public static final int datetimepicker_dialogtitle = 0x7f11007a;
    public static final int datetimepicker_time = 0x7f11007b;
    /**
     * Singular and plural pairs such as day and days are plain entries of the string type, not a
     * plurals resource. Choosing the right form for a given count is left to the calling code and
     * is not done by the resource system.
     */
    public static final int day = 0x7f11007c;
    public static final int days = 0x7f11007d;
    public static final int days_abbreviation = 0x7f11007e;
    public static final int detail_network_error_message = 0x7f110080;
    public static final int drawer_close = 0x7f110081;
    public static final int drawer_open = 0x7f110082;
    public static final int emergency_call = 0x7f110084;
    public static final int enter_phone_number_label = 0x7f110086;
    public static final int error_retry = 0x7f110087;
    public static final int getting_started_about_app_menu_item = 0x7f110098;
    public static final int getting_started_activity_title = 0x7f110099;
    public static final int getting_started_body = 0x7f11009a;
    public static final int getting_started_button_enter = 0x7f11009b;
    public static final int getting_started_heading = 0x7f11009c;
    /**
     * The unit keys from hour through hours_abbreviation sit at consecutive values, 0x7f11009d to
     * 0x7f11009f. Their order in this list is still not something code may rely on, since the
     * numbers come from the resource build.
     */
    public static final int hour = 0x7f11009d;
    public static final int hours = 0x7f11009e;
    public static final int hours_abbreviation = 0x7f11009f;
    public static final int inter_cancel_button = 0x7f1100a3;
    public static final int inter_continue_button = 0x7f1100a4;
    public static final int inter_logout_button = 0x7f1100a5;
    public static final int inter_logout_text = 0x7f1100a6;
    public static final int inter_logout_title = 0x7f1100a7;
    public static final int inter_logout_with_space = 0x7f1100a8;
    public static final int inter_reminder = 0x7f1100a9;
    public static final int license_agreement = 0x7f1100aa;
    public static final int lock_session_option = 0x7f1100ab;
    public static final int login_dialog_no_tenant_title = 0x7f1100ac;
    public static final int login_info_inactivity = 0x7f1100ad;
    public static final int login_info_locked = 0x7f1100ae;
    public static final int login_notification_icon_content_desc = 0x7f1100af;
    public static final int login_progress_connecting_to_app_server = 0x7f1100b0;
    public static final int login_progress_connecting_to_app_server_delayed = 0x7f1100b1;
    public static final int login_progress_connecting_to_domain = 0x7f1100b2;
    public static final int login_progress_connecting_to_domain_delayed = 0x7f1100b3;
    public static final int login_progress_finishing_delay = 0x7f1100b4;
    public static final int login_progress_finishing_starting_session = 0x7f1100b5;
    public static final int login_progress_starting_login = 0x7f1100b6;
    /**
     * A name ending in _format only labels the entry. The int carries no argument count, so if a
     * caller passes arguments through getString(id, args), any mismatch with the stored text
     * appears only at run time.
     */
    public static final int login_screen_logout_dialog_message_format = 0x7f1100b7;
    public static final int login_screen_logout_dialog_message_no_user_format = 0x7f1100b8;
    public static final int login_screen_logout_dialog_title = 0x7f1100b9;
    public static final int login_title_select_change_location = 0x7f1100ba;
    public static final int logout = 0x7f1100bb;
    public static final int minute = 0x7f1100bd;
    public static final int minute_abbreviation = 0x7f1100be;
    public static final int minutes = 0x7f1100bf;
    public static final int minutes_abbreviation = 0x7f1100c0;
    public static final int month = 0x7f1100c1;
    public static final int months = 0x7f1100c2;
    public static final int months_abbreviation = 0x7f1100c3;
    public static final int network_error_message = 0x7f1100c6;
    public static final int network_error_title = 0x7f1100c7;
    public static final int patents = 0x7f1100cd;
    public static final int permissions_button_text = 0x7f1100ce;
    public static final int permissions_header = 0x7f1100cf;
    public static final int permissions_image_content_description = 0x7f1100d0;
    public static final int permissions_title = 0x7f1100d2;
    /**
     * The pin_ keys run from 0x7f1100d4 to 0x7f1100f9 with gaps between some neighbours, for
     * example 0x7f1100d4 followed by 0x7f1100d6. Like the rest, each is used only through its
     * field name.
     */
    public static final int pin_change_activity_title = 0x7f1100d4;
    public static final int pin_changed_title = 0x7f1100d6;
    public static final int pin_confirm_change_pin = 0x7f1100d7;
    public static final int pin_confirm_pin = 0x7f1100d8;
    public static final int pin_created_title = 0x7f1100d9;
    public static final int pin_does_not_match = 0x7f1100da;
    public static final int pin_done_button = 0x7f1100db;
    public static final int pin_enter_current_pin = 0x7f1100de;
    public static final int pin_incorrect_pin_entered = 0x7f1100df;
    public static final int pin_maximum_attempts_exceeded = 0x7f1100e0;
    public static final int pin_name_display_format = 0x7f1100e1;
    public static final int pin_obvious_pin_continue_button = 0x7f1100e2;
    public static final int pin_obvious_pin_message = 0x7f1100e3;
    public static final int pin_obvious_pin_title = 0x7f1100e4;
    public static final int pin_remind_off = 0x7f1100e5;
    public static final int pin_remind_on = 0x7f1100e6;
    public static final int pin_remove_message = 0x7f1100e7;
    public static final int pin_remove_title = 0x7f1100e8;
    public static final int pin_setup_cancel_button_text = 0x7f1100ea;
    public static final int pin_setup_change_pin_header = 0x7f1100eb;
    public static final int pin_setup_create_button_text = 0x7f1100ec;
    public static final int pin_setup_create_pin_header = 0x7f1100ed;
    public static final int pin_setup_create_pin_message = 0x7f1100ee;
    public static final int pin_setup_remind_me_text = 0x7f1100ef;
    public static final int pin_setup_remove_button_text = 0x7f1100f0;
    public static final int pin_setup_remove_pin_header = 0x7f1100f1;
    public static final int pin_setup_remove_pin_message = 0x7f1100f2;
    public static final int pin_setup_title = 0x7f1100f3;
    public static final int pin_success_change_message = 0x7f1100f4;
    public static final int pin_success_message = 0x7f1100f5;
    public static final int pin_tenant_example = 0x7f1100f6;
    public static final int pin_too_many_attempts_title = 0x7f1100f7;
    public static final int pin_unlock_activity_title = 0x7f1100f8;
    public static final int pin_username_example = 0x7f1100f9;
    public static final int provisioning_error_message = 0x7f1100fd;
    public static final int provisioning_error_title = 0x7f1100fe;
    public static final int reauthentication_title = 0x7f1100ff;
    public static final int refresh_web_view = 0x7f110100;
    public static final int retry = 0x7f110101;
    public static final int sd_card_not_available = 0x7f110103;
    public static final int search_menu_title = 0x7f110104;
    public static final int second = 0x7f110105;
    public static final int seconds = 0x7f110106;
    public static final int select_timezone_back = 0x7f110108;
    public static final int select_timezone_daylight = 0x7f110109;
    public static final int select_timezone_next = 0x7f11010a;
    public static final int select_timezone_standard = 0x7f11010b;
    public static final int select_timezone_text = 0x7f11010c;
    public static final int server_error_message = 0x7f11010d;
    public static final int server_error_not_connected = 0x7f11010e;
    public static final int session_end_login = 0x7f11010f;
    public static final int session_ended = 0x7f110110;
    public static final int session_locked_title = 0x7f110111;
    public static final int sso_inquiry_error_message = 0x7f110114;
    public static final int sso_inquiry_title = 0x7f110115;
    public static final int status_bar_notification_info_overflow = 0x7f110116;
    /**
     * The nonprod and prod menu item keys are separate entries with adjacent values, 0x7f110118
     * and 0x7f110119. Code that switches between them must reference each field explicitly.
     */
    public static final int switch_to_nonprod_app_menu_item = 0x7f110118;
    public static final int switch_to_prod_app_menu_item = 0x7f110119;
    public static final int system_error_detail = 0x7f11011a;
    public static final int system_error_message = 0x7f11011b;
    /**
     * The tenant_ keys occupy 0x7f11011c through 0x7f110129, entry indices 284 to 297, each
     * stepping by one.
     */
    public static final int tenant_add_location = 0x7f11011c;
    public static final int tenant_delete_keep = 0x7f11011d;
    public static final int tenant_delete_message = 0x7f11011e;
    public static final int tenant_delete_remove = 0x7f11011f;
    public static final int tenant_delete_successful = 0x7f110120;
    public static final int tenant_delete_title = 0x7f110121;
    public static final int tenant_domain_name_full_example = 0x7f110122;
    public static final int tenant_domain_name_pretty_example = 0x7f110123;
    public static final int tenant_idsp_description_example = 0x7f110124;
    public static final int tenant_initial = 0x7f110125;
    public static final int tenant_multi_user_content_description = 0x7f110126;
    public static final int tenant_name_shared = 0x7f110127;
    public static final int tenant_nonproduction = 0x7f110128;
    public static final int tenant_production = 0x7f110129;
    /**
     * time_section_12hour and time_section_24hour are distinct keys. Choosing between them for the
     * device's clock setting is up to the caller.
     */
    public static final int time_section_12hour = 0x7f11012a;
    public static final int time_section_24hour = 0x7f11012b;
    public static final int timeagoformat = 0x7f11012c;
    public static final int title_activity_access_code = 0x7f11012d;
    public static final int today = 0x7f11012e;
    public static final int today_yesterday_datetime = 0x7f11012f;
    public static final int tomorrow = 0x7f110130;
    /**
     * value_default is 0x7f110137, entry index 311. Like every constant here it is inlined where
     * it is read, so a rebuilt resource table with a different number needs those readers
     * recompiled as well.
     */
    public static final int value_default = 0x7f110137;
    public static final int version_expired_body = 0x7f110138;
    public static final int version_expired_body_unsaved = 0x7f110139;
    public static final int version_expired_title = 0x7f11013a;
    public static final int version_later_button_label = 0x7f11013b;
    public static final int version_update_button_label = 0x7f11013c;
    public static final int week = 0x7f11013e;
    public static final int weeks = 0x7f11013f;
    public static final int weeks_abbreviation = 0x7f110140;
    public static final int wifi_content_description = 0x7f110141;
    public static final int year = 0x7f110142;
    public static final int years = 0x7f110143;
    public static final int years_abbreviation = 0x7f110144;
    /**
     * yesterday holds the highest value in this listing, 0x7f110145, whose low 16 bits 0x0145 give
     * entry index 325. The numbers must come from the resource build that generates the table, not
     * from hand edits, because the runtime resolves text by matching these exact values against
     * that table.
     */
    public static final int yesterday = 0x7f110145;
}
