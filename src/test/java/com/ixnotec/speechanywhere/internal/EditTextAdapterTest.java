/*
 * Checks that a NativelySupportedViewAdapter keeps taking edits while detached from its EditText,
 * and that it writes the resulting text and cursor into a new EditText with the same id once
 * attached.
 */
package com.ixnotec.speechanywhere.internal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditTextAdapterTest {

    /** Text dictated while the field's view is gone (e.g. recreated) lands in the new view. */
    @Test
    public void editsWhileDetachedAreReplayedOnTheNewView() {
        SpeechAnywhereManager.instance = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText first = new EditText(activity);
        first.setId(42);
        first.setText("note");
        NativelySupportedViewAdapter adapter = NativelySupportedViewAdapter.createAdapter(first, true);

        // From here on the edits have no view, so the adapter must hold the text itself.
        adapter.detach();
        // Inserting at offset 4 and replacing 0 characters gives "note taken", which is 10
        // characters long.
        adapter.SetText(4, 0, " taken");
        adapter.SetSelection(10, 0);
        assertEquals("note taken", adapter.GetText(0, -1));
        // dictation goes on at the cursor, which stays after each insertion
        adapter.SetText(10, 0, " today");
        // After " today" goes in at 10, the cursor sits at 16, so "." lands at the end, making 17
        // characters.
        adapter.SetText(adapter.GetSelection().start, 0, ".");
        assertEquals("note taken today.", adapter.GetText(0, -1));

        EditText second = new EditText(activity);
        second.setId(42);
        second.setText("note");
        // The ids match at 42, so the new view is attached and its own "note" is replaced.
        adapter.attachIfIdMatches(second);
        assertEquals("note taken today.", second.getText().toString());
        // 17 is the length of "note taken today.", so the cursor ends up at its end.
        assertEquals(17, second.getSelectionStart());
    }
}
