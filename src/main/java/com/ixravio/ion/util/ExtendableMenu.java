/*
 * Wraps an Android Menu and forwards each add and addSubMenu overload, plus addIntentOptions, to
 * it unchanged, returning whatever the menu returns. Subclasses override single methods to change
 * how items are added, while callers keep working with one type.
 */
package com.ixravio.ion.util;

import android.content.ComponentName;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * Decorator for Menu, allows us to override behavior in subclasses of this class.
 */
public class ExtendableMenu {
    /**
     * Public so subclasses and callers can reach the wrapped menu for operations this class does
     * not forward.
     */
    public final Menu menu;

    /**
     * Constructor
     *
     * @param menu The menu to decorate
     */
    public ExtendableMenu(final Menu menu) {
        this.menu = menu;
    }

    public MenuItem add(final CharSequence title) {
        return menu.add(title);
    }

    /**
     * Returns the menu's count of items added for the activities matching intent;
     * outSpecificItems, when given, is filled in by the menu.
     */
    public int addIntentOptions(final int groupId,
                                final int itemId,
                                final int order,
                                final ComponentName caller,
                                final Intent[] specifics,
                                final Intent intent,
                                final int flags,
                                final MenuItem[] outSpecificItems) {
        return menu.addIntentOptions(groupId, itemId, order, caller, specifics, intent, flags, outSpecificItems);
    }

    public SubMenu addSubMenu(final CharSequence title) {
        return menu.addSubMenu(title);
    }

    public MenuItem add(final int titleRes) {
        return menu.add(titleRes);
    }

    public SubMenu addSubMenu(final int titleRes) {
        return menu.addSubMenu(titleRes);
    }

    /**
     * groupId, itemId and order pass through as given, so Menu.NONE and the menu's ordering rules
     * apply exactly as on the wrapped menu.
     */
    public MenuItem add(final int groupId, final int itemId, final int order, final CharSequence title) {
        return menu.add(groupId, itemId, order, title);
    }

    public SubMenu addSubMenu(final int groupId, final int itemId, final int order, final CharSequence title) {
        return menu.addSubMenu(groupId, itemId, order, title);
    }

    public MenuItem add(final int groupId, final int itemId, final int order, final int titleRes) {
        return menu.add(groupId, itemId, order, titleRes);
    }

    public SubMenu addSubMenu(final int groupId, final int itemId, final int order, final int titleRes) {
        return menu.addSubMenu(groupId, itemId, order, titleRes);
    }
}
