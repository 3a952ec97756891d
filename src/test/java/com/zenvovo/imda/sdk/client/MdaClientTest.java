package com.zenvovo.imda.sdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ixravio.stubs.mda.MdaIdentityServiceStandIn;
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener;
import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.common.MdaEvent;
import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.models.IMdaUserIdentity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MdaClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds each connection callback in order: "connected", "disconnected", or the failure's
     * MdaSdkResult name. JUnit gives each test a new instance, so the list starts empty.
     */
    private final List<String> connection = new ArrayList<>();

    /**
     * Connects a new client and idles the main looper so the connection callback arrives before
     * the test checks the list.
     */
    private IMdaClient connect() {
        IMdaClient client = MdaClientFactory.create(app);
        client.connect(new IMdaServiceConnectionListener() {
            @Override public void onConnected() { connection.add("connected"); }
            @Override public void onDisconnected() { connection.add("disconnected"); }
            @Override public void onConnectionFailed(MdaSdkResult result) { connection.add(result.name()); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    @Test
    public void badgeUserAndCustomIdentityFieldComeFromTheService() throws Exception {
        MdaIdentityServiceStandIn mda = MdaIdentityServiceStandIn.install(app);
        mda.badgeTap("jdoe", "Jane Doe", "CLINIC");
        mda.identity.put("site", "Ward 3");
        IMdaClient client = connect();

        // Exactly one callback, so connecting did not also report a failure.
        assertEquals(List.of("connected"), connection);
        assertEquals("jdoe", client.getUserCredentials().get(CredentialField.username).toInsecureString());
        IMdaUserIdentity identity = client.getUserIdentity();
        assertEquals("Jane Doe", identity.getDisplayName());
        assertEquals("Ward 3", identity.get("site"));
    }

    @Test
    public void mdaLogoutReachesSubscribersAndEndsTheCredentials() throws Exception {
        MdaIdentityServiceStandIn mda = MdaIdentityServiceStandIn.install(app);
        mda.badgeTap("jdoe", "Jane Doe", "CLINIC");
        IMdaClient client = connect();
        List<MdaEvent> events = new ArrayList<>();
        client.subscribeForMdaEvents(events::add);

        mda.logout();
        // The logout event reaches the subscriber only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(MdaEvent.userLogout), events);
        try {
            client.getUserCredentials();
            fail();
        } catch (MdaSdkException expected) {
            // After logout, getUserCredentials throws an MdaSdkException whose message ends in
            // userIsNotAuthenticated.
            assertTrue(expected.getMessage().endsWith("userIsNotAuthenticated"));
        }
    }

    @Test
    public void withoutMdaInstalledConnectFailsWithTheReason() {
        connect();
        assertEquals(List.of(MdaSdkResult.mdaIsNotInstalled.name()), connection);
    }
}
