package com.ixnotec.speechanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixnotec.speechanywhere.internal.SpeechAnywhereManager;
import com.ixnotec.speechanywhere.internal.ui.SpeechKeyboardView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class DictationTest {
    private Activity activity;
    private VuiController vui;
    private EditText field;

    /** The microphone: plays the samples once, then gives no more audio. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final short[] samples;
        int at;
        volatile boolean drained;

        Microphone(short[] samples) {
            this.samples = samples;
        }

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            if (at >= samples.length) {
                drained = true;
                SystemClock.sleep(10);
                return 0;
            }
            int n = Math.min(size, samples.length - at);
            System.arraycopy(samples, at, buffer, offset, n);
            java.util.Arrays.fill(buffer, offset + n, offset + size, (short) 0);
            at += n;
            return size;
        }
    }

    @Before
    public void setUp() {
        SpeechAnywhereManager.instance = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new Microphone(new short[0]));
        // As inflated from a layout: the controller, its field, then the speech bar.
        vui = new VuiController(activity, null);
        field = new EditText(activity);
        field.setId(View.generateViewId());
        vui.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(vui);
        vui.createUIViewAfterInflate();
        Session session = Session.getSharedSession();
        session.setApplicationContext(activity);
        session.open("user", "organization", "partner", "orion");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        Session.getSharedSession().close();
        ShadowAudioRecord.clearSource();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static short[] wavSamples(String resource) throws IOException {
        try (InputStream in = DictationTest.class.getResourceAsStream(resource)) {
            byte[] wav = new DataInputStream(in).readAllBytes();
            ByteBuffer bytes = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            int at = 12;
            while (!new String(wav, at, 4).equals("data")) {
                at += 8 + bytes.getInt(at + 4);
            }
            short[] samples = new short[bytes.getInt(at + 4) / 2];
            bytes.position(at + 8);
            bytes.asShortBuffer().get(samples);
            return samples;
        }
    }

    @Test
    public void speechRecordedIntoTheFocusedFieldEndsAsItsText() throws Exception {
        field.requestFocus();
        Microphone microphone = new Microphone(wavSamples("/speech/hello_world.wav"));
        ShadowAudioRecord.setSource(microphone);

        Session.getSharedSession().startRecording();
        waitFor(() -> microphone.drained);
        Session.getSharedSession().stopRecording();
        waitFor(() -> field.getText().length() > 0);

        assertEquals("hello world", field.getText().toString());
        assertEquals(field.getText().length(), field.getSelectionStart());
    }

    private void tap(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0);
        vui.dispatchTouchEvent(down);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordButtonTogglesRecording() {
        SpeechKeyboardView bar = vui.uiView.dialogView;
        assertEquals(View.VISIBLE, bar.getVisibility());

        tap(bar.recordNormalView);
        assertTrue(SpeechAnywhereManager.getInstance().isRecording());
        assertEquals(View.VISIBLE, bar.recordActiveView.getVisibility());

        tap(bar.recordActiveView);
        assertFalse(SpeechAnywhereManager.getInstance().isRecording());
        assertEquals(View.VISIBLE, bar.recordNormalView.getVisibility());
    }
}
