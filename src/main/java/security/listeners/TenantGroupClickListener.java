/*
 * A shared group-click listener that forwards each click unchanged to
 * TenantManagementActivity.consumeGroupClick.
 */
package security.listeners;

import android.view.View;
import android.widget.ExpandableListView;

import com.ixravio.ion.security.TenantManagementActivity;

public final class TenantGroupClickListener implements ExpandableListView.OnGroupClickListener {
    public static final TenantGroupClickListener instance = new TenantGroupClickListener();

    private TenantGroupClickListener() {
    }

    @Override
    public final boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        TenantManagementActivity.consumeGroupClick(parent, view, groupPosition, id);
        // Returning true marks the click as handled, so the list skips its default expand or
        // collapse of the group.
        return true;
    }
}
