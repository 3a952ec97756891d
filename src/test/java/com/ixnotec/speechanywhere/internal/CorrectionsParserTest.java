/*
 * Checks that CorrectionsParser turns a corrections XML document into items and rejects malformed
 * documents with null. It also checks end to end, under Robolectric, that corrections sent by the
 * speech core appear in a popup and that clicking a choice sends that item's id back to the core,
 * as recorded by ShadowVuiControllerBase.
 */
package com.ixnotec.speechanywhere.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.ixnotec.speechanywhere.VuiController;
import com.ixravio.stubs.speech.ShadowVuiControllerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class CorrectionsParserTest {

    @Test
    public void parsesItemsAndSkipsUnknownElements() {
        // The unknown <other> element has a nested child that must be skipped whole. The first
        // item carries enabled='false' and two writtenform elements, and the second has an empty
        // <id/> and no enabled attribute.
        List<CorrectionsParser.Correction> list = new CorrectionsParser().parse(
                "<corrections node='n' selectionstart='0' selectionlength='4'>"
                        + "<other><deep/></other>"
                        + "<item type='alt' enabled='false'><id>1</id><text>four</text>"
                        + "<writtenform>4</writtenform><writtenform>IV</writtenform></item>"
                        + "<item type='alt'><id/><text>for</text></item></corrections>");
        assertEquals(2, list.size());
        assertEquals("1", list.get(0).id);
        assertFalse(list.get(0).enabled);
        assertEquals(List.of("4", "IV"), list.get(0).writtenForms);
        // With no enabled attribute an item counts as enabled, and an empty id element gives ""
        // rather than null.
        assertTrue(list.get(1).enabled);
        assertEquals("", list.get(1).id);
        assertEquals("for", list.get(1).text);
    }

    @Test
    public void malformedDocumentGivesNull() {
        // This root is corrections but has no selectionstart or selectionlength, and its item is
        // empty.
        assertNull(new CorrectionsParser().parse("<corrections node='n'><item/></corrections>"));
        // This one has the selection attributes, but its root is not corrections.
        assertNull(new CorrectionsParser().parse("<other selectionstart='0' selectionlength='0'/>"));
    }

    @Test
    public void correctionsFromTheCoreAreShownAndTheChoiceGoesBack() {
        // Clears the static manager so that no state from an earlier test reaches this controller.
        SpeechAnywhereManager.instance = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VuiController vui = new VuiController(activity);
        activity.setContentView(vui);
        activity.getSystemService(InputMethodManager.class).showSoftInput(vui, 0);

        vui.implementation.OnShowCorrections("tca_1", "<corrections node='n' selectionstart='0' selectionlength='4'>"
                + "<item type='alternative'><id>7</id><text>four</text></item>"
                + "<item type='alternative'><id>8</id><text>for</text></item>"
                + "<item type='command'><id>9</id><text>delete</text><writtenform>Delete that</writtenform></item>"
                + "</corrections>");
        // Runs the work posted to the main looper, which includes showing the popup, before the
        // popup is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        View popup = VuiControllerImplementation.getCorrectionsView(vui.implementation).getView();
        assertTrue(popup.isAttachedToWindow());
        ArrayList<View> choices = new ArrayList<>();
        // Choices are numbered by position, so item 8 shows as "2. for". The command shows its
        // written form "Delete that" rather than its text. Both searches append to one list, so
        // choices.get(0) is the "2. for" button.
        popup.findViewsWithText(choices, "2. for", View.FIND_VIEWS_WITH_TEXT);
        popup.findViewsWithText(choices, "Delete that", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, choices.size());

        ((Button) choices.get(0)).performClick();
        ShadowVuiControllerBase core = Shadow.extract(vui.implementation);
        // Clicking "2. for" hands the core the id of that item, 8, not its position.
        assertEquals("8", core.choice);
    }
}
