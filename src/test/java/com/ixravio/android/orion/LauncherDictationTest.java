package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.ixnotec.speechanywhere.Session;
import com.ixnotec.speechanywhere.VuiController;
import com.ixnotec.speechanywhere.internal.SpeechAnywhereManager;
import com.ixravio.dictation.DictationControllerManager;
import com.ixravio.ion.operations.CheckpointService;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.SessionStore;
import com.ixravio.ion.session.User;
import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.stubs.speech.ShadowAndroidSdkCore;
import com.ixravio.stubs.speech.ShadowVuiControllerBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/** The launcher joins dictation: session, controller on its screen, the page's message, checkpoints. */
@RunWith(RobolectricTestRunner.class)
public class LauncherDictationTest {

    @Test
    public void launcherDictatesWhileSignedInAndEndsTheSession() {
        SpeechAnywhereManager.instance = null;
        SessionStore.getInstance().put(AuthnResponse.AUTHN_RESPONSE_KEY,
                AuthnResponse.newAuthnResponse(User.newUser("id-1", "jdoe", "Jane", "Doe", List.of(), false, false, "idsp"), null, null, "ok"));
        ActivityController<IonAuthnActivity> controller = Robolectric.buildActivity(IonAuthnActivity.class).create();
        IonAuthnActivity launcher = controller.get();
        // as the authentication gate does once the user is in
        launcher.onAuthnCreate();
        shadowOf(Looper.getMainLooper()).idle();

        VuiController vui = DictationControllerManager.getInstance().vuiController;
        assertSame(vui, launcher.webView.getParent().getParent().getParent());
        ShadowAndroidSdkCore core = Shadow.extract(SpeechAnywhereManager.getInstance().getSdkCore());
        assertTrue(core.sessionOpen);
        assertEquals("jdoe", core.userId);

        new JSMessageInterface(launcher, "start").sendMessage("{\"messageType\":\"" + IonAuthnActivity.DICTATION_MESSAGE + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowVuiControllerBase vuiCore = Shadow.extract(vui.implementation);
        assertEquals(1, vuiCore.synchronizations);

        shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                SystemClock.sleep(10);
                return 0;
            }
        });
        Session.getSharedSession().startRecording();
        Session.getSharedSession().stopRecording();
        Collection<JsonObject> pending = ReflectionHelpers.getStaticField(CheckpointService.class, "PENDING");
        List<String> events = new ArrayList<>();
        for (JsonObject checkpoint : pending) {
            events.add(checkpoint.get("EventName").getAsString());
        }
        assertTrue(events.toString(), events.containsAll(List.of("DICTATION_RECORDING_START", "DICTATION_RECORDING_STOP")));

        ShadowAudioRecord.clearSource();
        controller.destroy();
        assertFalse(core.sessionOpen);
        assertNull(DictationControllerManager.getInstance().vuiController);
    }
}
