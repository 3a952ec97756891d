package com.ixravio.stubs.speech;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.speechanywhere.internal.core.TextControlAdapter;
import com.ixnotec.speechanywhere.internal.core.VuiControllerBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the speech SDK's native core (libcom_ixnotec_speechanywhere_internal, not in the
 * tree), shared by the Robolectric shadows of the classes that declare its natives. It hands out
 * the native handles, keeps the objects they stand for, and does the core's dictation step: the
 * audio recorded between start and stop goes to Debian's pocketsphinx (pocketsphinx_continuous
 * with its en-us model; .ci/run installs the packages), and the recognised text is set into the
 * focused control through its adapter. Nothing is installed or downloaded here.
 */
public final class SpeechCoreStandIn {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();

    private SpeechCoreStandIn() {
    }

    /** Gives the object a native handle. */
    public static long register(Object object) {
        long handle = nextHandle.getAndIncrement();
        objects.put(handle, object);
        return handle;
    }

    public static Object lookUp(long handle) {
        return objects.get(handle);
    }

    /** Runs pocketsphinx on 16 kHz mono 16-bit samples; returns the words it heard. */
    public static String recognize(short[] samples) throws IOException, InterruptedException {
        File raw = File.createTempFile("speech", ".raw");
        try {
            try (FileOutputStream out = new FileOutputStream(raw)) {
                byte[] bytes = new byte[samples.length * 2];
                for (int i = 0; i < samples.length; i++) {
                    bytes[2 * i] = (byte) samples[i];
                    bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                out.write(bytes);
            }
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", raw.getPath(),
                    "-samprate", "16000", "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(text);
            }
            process.waitFor();
            return text.toString(StandardCharsets.UTF_8).trim().replaceAll("\\s+", " ");
        } finally {
            raw.delete();
        }
    }

    /**
     * Recognises the audio off the main thread, then on the main thread sets the text at the
     * selection of the focused control of one of the controllers, as the core does through the
     * adapter's SetText and SetSelection.
     */
    static void dictate(final short[] samples, final List<VuiControllerBase> controllers, final Runnable done) {
        new Thread(() -> {
            String heard = "";
            try {
                heard = recognize(samples);
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            final String text = heard;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!text.isEmpty()) {
                    insert(text, controllers);
                }
                done.run();
            });
        }, "speech-stand-in-recogniser").start();
    }

    private static void insert(String text, List<VuiControllerBase> controllers) {
        for (VuiControllerBase controller : controllers) {
            ShadowVuiControllerBase shadow = Shadow.extract(controller);
            TextControlAdapter target = (TextControlAdapter) lookUp(shadow.focusedAdapter);
            if (target == null) {
                for (TextControlAdapter adapter : controller.GetControls()) {
                    if (adapter.IsFocused()) {
                        target = adapter;
                    }
                }
            }
            if (target != null && target.Enabled) {
                TextControlAdapter.Selection selection = target.GetSelection();
                // A word that follows other text is set off by a space.
                String before = selection.start > 0 ? target.GetText(selection.start - 1, 1) : "";
                String words = before.isEmpty() || Character.isWhitespace(before.charAt(0)) ? text : " " + text;
                target.SetText(selection.start, selection.length, words);
                target.SetSelection(selection.start + words.length(), 0);
                return;
            }
        }
    }
}
