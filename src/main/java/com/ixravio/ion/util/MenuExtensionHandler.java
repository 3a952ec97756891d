package com.ixravio.ion.util;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Adds items to the options menu of every IonActivity; registered with MenuExtensionManager.
 */
public interface MenuExtensionHandler {
    /**
     * Called when the activity builds its options menu; add items to the given menu.
     */
    void onCreateOptionsMenu(Activity activity, ExtendableMenu menu);

    /**
     * @return true when this handler consumed the selected item.
     */
    boolean onOptionsItemSelected(Activity activity, MenuItem item);
}
