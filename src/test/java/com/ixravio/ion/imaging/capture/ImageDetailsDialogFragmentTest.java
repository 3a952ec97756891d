/*
 * Tests that ImageDetailsDialogFragment reports nothing until an image type has been picked. The
 * types the fragment lists come from MediaContentTypesRetriever's static cached response, which
 * the test fills before adding the fragment and the @After method clears. A listener collects each
 * save as "type: notes".
 */
package com.ixravio.ion.imaging.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageDetailsDialogFragmentTest {

    /**
     * The cached response is static, so it is cleared after each test to keep it from leaking into
     * later ones.
     */
    @After
    public void forgetContentTypes() {
        MediaContentTypesRetriever.setCachedMediaContentTypesResponse(null);
    }

    @Test
    public void savesNothingUntilAnImageTypeIsChosen() {
        MediaContentTypesResponse types = new MediaContentTypesResponse();
        types.setContentType(new ArrayList<>());
        types.getContentType().add(type("Wound", "WOUND"));
        types.getContentType().add(type("Burn", "BURN"));
        MediaContentTypesRetriever.setCachedMediaContentTypesResponse(types);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageDetailsDialogFragment details = new ImageDetailsDialogFragment();
        List<String> saved = new ArrayList<>();
        details.addImageDetailsDialogListener((imageType, notes) -> saved.add(imageType + ": " + notes));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, details, "details").commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // Notes alone leave Save disabled, and clicking it anyway reports nothing.
        details.notesText.setText("left heel");
        assertFalse(details.saveButton.isEnabled());
        details.saveButton.performClick();
        assertTrue(saved.isEmpty());

        // Position 0 is Wound; the listener gets its key WOUND, not the display name.
        details.contentTypeList.performItemClick(null, 0, 0);
        assertTrue(details.saveButton.isEnabled());
        details.saveButton.performClick();
        assertEquals(List.of("WOUND: left heel"), saved);
    }

    /**
     * Builds a content type with the given display name and key.
     */
    private static MediaContentType type(String display, String key) {
        MediaContentType type = new MediaContentType();
        type.setDisplay(display);
        type.setKey(key);
        return type;
    }
}
