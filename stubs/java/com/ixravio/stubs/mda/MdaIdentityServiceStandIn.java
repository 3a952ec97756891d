/*
 * Stand-in for the MDA identity service: on a real device another app (package com.zenvovo.imda,
 * service com.zenvovo.imda.sdk.MdaIdentityService) that signs a user in on a badge tap and serves
 * that user to the badge-tap SDK over AIDL. This Service answers the SDK's IMdaIdentityService
 * calls (state, credentials, identity, log) for the user a badge tap brought, and sends MDA events
 * (user login, user logout) through the IMdaEventCallbacks the SDK subscribed. Its binder is not
 * the Stub itself but a plain Binder that forwards to it, so the SDK talks to it through the
 * Proxy and Parcels, as across processes. install() lets the Robolectric host bind it where the
 * SDK binds, and marks the MDA package as installed.
 */
package com.ixravio.stubs.mda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.zenvovo.imda.sdk.aidl.IMdaEventCallback;
import com.zenvovo.imda.sdk.aidl.IMdaIdentityService;
import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.common.MdaEvent;
import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.common.MdaState;
import com.zenvovo.imda.sdk.common.MdaUserInfo;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MdaIdentityServiceStandIn extends Service {
    public static final String MDA_PACKAGE = "com.zenvovo.imda";
    public static final ComponentName COMPONENT =
            new ComponentName(MDA_PACKAGE, "com.zenvovo.imda.sdk.MdaIdentityService");
    public static final long SERVER_API_VERSION = 1;

    /** Credentials of the signed-in user by field id (USR, DOM, PWD, ...); empty when no user. */
    public final Map<String, String> credentials = new HashMap<>();
    /** Identity of the signed-in user: MdaUserInfo names and custom fields. */
    public final Map<String, String> identity = new HashMap<>();
    public final RemoteCallbackList<IMdaEventCallback> callbacks = new RemoteCallbackList<>();

    private final IMdaIdentityService.Stub stub = new IMdaIdentityService.Stub() {
        @Override
        public long getServerApiVersion() {
            return SERVER_API_VERSION;
        }

        @Override
        public long getMdaState() {
            return (credentials.isEmpty() ? MdaState.lockedNoUser : MdaState.userAuthenticated).getId();
        }

        @Override
        public long checkCanSetUserCredentials() {
            return (credentials.isEmpty() ? MdaSdkResult.userIsNotAuthenticated : MdaSdkResult.success).getId();
        }

        @Override
        public long setUserCredentials(Map sent) {
            if (credentials.isEmpty()) {
                return MdaSdkResult.userIsNotAuthenticated.getId();
            }
            for (Object entry : sent.entrySet()) {
                Map.Entry<?, ?> pair = (Map.Entry<?, ?>) entry;
                credentials.put((String) pair.getKey(), ((SecureString) pair.getValue()).toInsecureString());
            }
            return MdaSdkResult.success.getId();
        }

        @Override
        public long getUserCredentials(List<String> fields, Map out) {
            if (credentials.isEmpty()) {
                return MdaSdkResult.userIsNotAuthenticated.getId();
            }
            for (Map.Entry<String, String> entry : credentials.entrySet()) {
                if (fields.isEmpty() || fields.contains(entry.getKey())) {
                    out.put(entry.getKey(), new SecureString(entry.getValue()));
                }
            }
            return MdaSdkResult.success.getId();
        }

        @Override
        public Map getUserIdentity() {
            Map<String, SecureString> out = new HashMap<>();
            for (Map.Entry<String, String> entry : identity.entrySet()) {
                out.put(entry.getKey(), new SecureString(entry.getValue()));
            }
            return out;
        }

        @Override
        public void subscribeForMdaEvents(IMdaEventCallback callback) {
            callbacks.register(callback);
        }

        @Override
        public void unsubscribeFromMdaEvents(IMdaEventCallback callback) {
            callbacks.unregister(callback);
        }

        @Override
        public void log(int severity, String message) {
            // what clients log goes to the MDA's own log, which nothing here reads
        }
    };

    private final Binder remote = new Binder() {
        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null; // as a binder from another process: the caller gets the Proxy
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return stub.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return remote;
    }

    /** A badge tap: the user is signed in on the device, and clients hear userLogin. */
    public void badgeTap(String username, String displayName, String domain) {
        credentials.clear();
        identity.clear();
        credentials.put(CredentialField.username.getId(), username);
        credentials.put(CredentialField.domain.getId(), domain);
        identity.put(MdaUserInfo.username.name(), username);
        identity.put(MdaUserInfo.displayName.name(), displayName);
        identity.put(MdaUserInfo.domain.name(), domain);
        sendEvent(MdaEvent.userLogin);
    }

    /** The user signs out at the device: the user is gone, and clients hear userLogout. */
    public void logout() {
        credentials.clear();
        identity.clear();
        sendEvent(MdaEvent.userLogout);
    }

    public void sendEvent(MdaEvent event) {
        int count = callbacks.beginBroadcast();
        try {
            for (int i = 0; i < count; i++) {
                try {
                    callbacks.getBroadcastItem(i).onEvent(event.getId());
                } catch (RemoteException ignored) {
                    // a client that died is dropped by RemoteCallbackList
                }
            }
        } finally {
            callbacks.finishBroadcast();
        }
    }

    /**
     * Creates the stand-in, marks the MDA package installed and lets the host bind it where the
     * SDK binds (the app's package, component com.zenvovo.imda/.sdk.MdaIdentityService).
     */
    public static MdaIdentityServiceStandIn install(Application app) {
        MdaIdentityServiceStandIn service = Robolectric.buildService(MdaIdentityServiceStandIn.class).create().get();
        PackageInfo mda = new PackageInfo();
        mda.packageName = MDA_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(mda);
        Intent bind = new Intent().setPackage(app.getPackageName()).setComponent(COMPONENT);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, COMPONENT, service.onBind(bind));
        return service;
    }
}
