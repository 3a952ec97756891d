/*
 * Resolves the SDK's resource ids at run time rather than through a generated R class. getInstance
 * builds one shared object, and its constructor walks the public int fields of four nested group
 * classes by reflection. Each field is set to the id that Resources.getIdentifier finds for the
 * field's own name, in the matching resource kind, in the package of the given Context. Callers
 * then read the ids as plain fields.
 */
package com.ixnotec.speechanywhere.internal;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;

/**
 * The SDK's resource ids. The SDK has no R class of its own: its resources (all named
 * com_ixnotec_speechanywhere_*) are part of the app's, so each id is looked up by name in the
 * app's package once, on first use.
 */
public class SDKResources {
	/**
	 * Set on the first getInstance call and reused from then on; later calls ignore their Context,
	 * so every id resolves against the package of the first caller's Context.
	 */
	public static SDKResources instance;

	/**
	 * Each group object starts with every id at 0 and is filled by lookUp in the constructor
	 * before getInstance hands the instance out; callers read, for example,
	 * getInstance(ctx).drawable.com_ixnotec_speechanywhere_flame.
	 */
	public final Drawable drawable = new Drawable();
	public final Id id = new Id();
	public final Layout layout = new Layout();
	public final Strings string = new Strings();

	/**
	 * Synchronized so that two threads arriving first at the same time create only one instance,
	 * and the reflective lookup runs once.
	 */
	public static synchronized SDKResources getInstance(Context context) {
		if (instance == null) {
			instance = new SDKResources(context);
		}
		return instance;
	}

	/**
	 * The Context is used only here and is not kept; the four lookups run in turn, each with the
	 * resource kind that matches its group.
	 */
	private SDKResources(Context context) {
		lookUp(drawable, "drawable", context);
		lookUp(id, "id", context);
		lookUp(layout, "layout", context);
		lookUp(string, "string", context);
	}

	/**
	 * Sets each int field of the group to the id of the resource of the same name and kind.
	 */
	private static void lookUp(Object group, String kind, Context context) {
		Resources resources = context.getResources();
		// getFields returns only public fields, so a new id must be declared public int to be
		// looked up; field order does not matter because each field is set on its own.
		for (Field field : group.getClass().getFields()) {
			try {
				// getIdentifier returns 0 when the package has no resource of that name and kind,
				// so a misspelt or renamed field ends up 0 instead of throwing;
				// com_ixnotec_speechanywhere_flame with kind "drawable" resolves to the app's
				// drawable of that name.
				field.setInt(group, resources.getIdentifier(field.getName(), kind, context.getPackageName()));
			} catch (IllegalAccessException e) {
				// The field keeps its default of 0 and the loop goes on; this warning is dropped
				// while Logger has no backend.
				Logger.warn("Android", "SDKResources: cannot set " + kind + " " + field.getName());
			}
		}
	}

	/**
	 * Field names must equal the drawable resource names exactly, because the names themselves are
	 * the lookup keys.
	 */
	public static class Drawable {
		public int com_ixnotec_speechanywhere_background;
		public int com_ixnotec_speechanywhere_bluetooth_active;
		public int com_ixnotec_speechanywhere_bluetooth_passive;
		public int com_ixnotec_speechanywhere_button_reference;
		public int com_ixnotec_speechanywhere_correction_layout_active_dot;
		public int com_ixnotec_speechanywhere_correction_layout_inactive_dot;
		public int com_ixnotec_speechanywhere_flame;
		public int com_ixnotec_speechanywhere_flameanimationdrawable_text;
		public int com_ixnotec_speechanywhere_hidekeyboard;
		public int com_ixnotec_speechanywhere_options_hide;
		public int com_ixnotec_speechanywhere_options_show;
		public int com_ixnotec_speechanywhere_progress;
		public int com_ixnotec_speechanywhere_record_active;
		public int com_ixnotec_speechanywhere_record_button;
		public int com_ixnotec_speechanywhere_record_normal;
		public int com_ixnotec_speechanywhere_showkeyboard;
		public int com_ixnotec_speechanywhere_volumesegment;
		public int com_ixnotec_speechanywhere_volumesegment_green;
		public int com_ixnotec_speechanywhere_volumesegment_red;
		public int com_ixnotec_speechanywhere_volumesegment_yellow;
	}

	/**
	 * Looked up with kind "id"; some names also appear in Drawable, but the kinds differ, so each
	 * resolves to its own id.
	 */
	public static class Id {
		public int com_ixnotec_speechanywhere_bluetooth_active;
		public int com_ixnotec_speechanywhere_bluetooth_passive;
		public int com_ixnotec_speechanywhere_correction_alternatives_layout_wrapper;
		public int com_ixnotec_speechanywhere_correction_layout;
		public int com_ixnotec_speechanywhere_correction_layout_alternatives_left;
		public int com_ixnotec_speechanywhere_correction_layout_alternatives_right;
		public int com_ixnotec_speechanywhere_correction_layout_commands;
		public int com_ixnotec_speechanywhere_correction_layout_done_button;
		public int com_ixnotec_speechanywhere_correction_layout_pager;
		public int com_ixnotec_speechanywhere_correction_layout_separator;
		public int com_ixnotec_speechanywhere_correction_layout_viewPagerCountDots;
		public int com_ixnotec_speechanywhere_correction_layout_viewPagerIndicator;
		public int com_ixnotec_speechanywhere_correction_title;
		public int com_ixnotec_speechanywhere_flame;
		public int com_ixnotec_speechanywhere_internal_framelayout_wrapper;
		public int com_ixnotec_speechanywhere_internal_linearlayout_wrapper;
		public int com_ixnotec_speechanywhere_keyboardbutton_closed;
		public int com_ixnotec_speechanywhere_keyboardbutton_open;
		public int com_ixnotec_speechanywhere_options_hide;
		public int com_ixnotec_speechanywhere_options_show;
		public int com_ixnotec_speechanywhere_recordbutton_active;
		public int com_ixnotec_speechanywhere_recordbutton_background;
		public int com_ixnotec_speechanywhere_recordbutton_normal;
		public int com_ixnotec_speechanywhere_recordprogressbar;
		/**
		 * Forty fields indexed 0 to 9, four per index, each resolved on its own by name.
		 */
		public int com_ixnotec_speechanywhere_volumemeter_0_green;
		public int com_ixnotec_speechanywhere_volumemeter_0_grey;
		public int com_ixnotec_speechanywhere_volumemeter_0_red;
		public int com_ixnotec_speechanywhere_volumemeter_0_yellow;
		public int com_ixnotec_speechanywhere_volumemeter_1_green;
		public int com_ixnotec_speechanywhere_volumemeter_1_grey;
		public int com_ixnotec_speechanywhere_volumemeter_1_red;
		public int com_ixnotec_speechanywhere_volumemeter_1_yellow;
		public int com_ixnotec_speechanywhere_volumemeter_2_green;
		public int com_ixnotec_speechanywhere_volumemeter_2_grey;
		public int com_ixnotec_speechanywhere_volumemeter_2_red;
		public int com_ixnotec_speechanywhere_volumemeter_2_yellow;
		public int com_ixnotec_speechanywhere_volumemeter_3_green;
		public int com_ixnotec_speechanywhere_volumemeter_3_grey;
		public int com_ixnotec_speechanywhere_volumemeter_3_red;
		public int com_ixnotec_speechanywhere_volumemeter_3_yellow;
		public int com_ixnotec_speechanywhere_volumemeter_4_green;
		public int com_ixnotec_speechanywhere_volumemeter_4_grey;
		public int com_ixnotec_speechanywhere_volumemeter_4_red;
		public int com_ixnotec_speechanywhere_volumemeter_4_yellow;
		public int com_ixnotec_speechanywhere_volumemeter_5_green;
		public int com_ixnotec_speechanywhere_volumemeter_5_grey;
		public int com_ixnotec_speechanywhere_volumemeter_5_red;
		public int com_ixnotec_speechanywhere_volumemeter_5_yellow;
		public int com_ixnotec_speechanywhere_volumemeter_6_green;
		public int com_ixnotec_speechanywhere_volumemeter_6_grey;
		public int com_ixnotec_speechanywhere_volumemeter_6_red;
		public int com_ixnotec_speechanywhere_volumemeter_6_yellow;
		public int com_ixnotec_speechanywhere_volumemeter_7_green;
		public int com_ixnotec_speechanywhere_volumemeter_7_grey;
		public int com_ixnotec_speechanywhere_volumemeter_7_red;
		public int com_ixnotec_speechanywhere_volumemeter_7_yellow;
		public int com_ixnotec_speechanywhere_volumemeter_8_green;
		public int com_ixnotec_speechanywhere_volumemeter_8_grey;
		public int com_ixnotec_speechanywhere_volumemeter_8_red;
		public int com_ixnotec_speechanywhere_volumemeter_8_yellow;
		public int com_ixnotec_speechanywhere_volumemeter_9_green;
		public int com_ixnotec_speechanywhere_volumemeter_9_grey;
		public int com_ixnotec_speechanywhere_volumemeter_9_red;
		public int com_ixnotec_speechanywhere_volumemeter_9_yellow;
		public int com_ixnotec_speechanywhere_wcis_web_view;
	}

	public static class Layout {
		public int com_ixnotec_speechanywhere_correction_alternatives_layout;
		public int com_ixnotec_speechanywhere_correction_alternatives_with_command_layout;
		public int com_ixnotec_speechanywhere_correction_command_layout;
		public int com_ixnotec_speechanywhere_correction_layout;
		public int com_ixnotec_speechanywhere_correction_layout_item;
	}

	/**
	 * Named Strings but looked up with kind "string"; only the field names take part in the
	 * lookup, never the class name.
	 */
	public static class Strings {
		public int com_ixnotec_speechanywhere_correction_layout_cancel;
		public int com_ixnotec_speechanywhere_correction_layout_hint;
		public int com_ixnotec_speechanywhere_correction_layout_hint_no_alternatives;
	}
}
