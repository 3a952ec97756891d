/*
 * Implements Android's ServiceConnection for the MDA identity service and wraps each remote method
 * of its AIDL interface. Android calls onServiceConnected with the binder, which becomes
 * mBoundServiceInterface, is registered with MdaSdkCore and is then announced to the connection
 * listener on the main thread; onServiceDisconnected undoes these steps. Every remote call goes
 * through AidlSafeRoutine, and numeric results are mapped back to MdaSdkResult or MdaState. Event
 * listeners are kept locally, either for all events or per event, while a single AIDL callback
 * registered with the service fans each incoming event out to them on the main thread.
 */
package com.zenvovo.imda.sdk.client;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.zenvovo.imda.sdk.aidl.IMdaEventCallback;
import com.zenvovo.imda.sdk.aidl.IMdaIdentityService;
import com.zenvovo.imda.sdk.client.callbacks.IMdaEventsListener;
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener;
import com.zenvovo.imda.sdk.common.MdaEvent;
import com.zenvovo.imda.sdk.common.MdaLogSeverity;
import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.common.MdaState;
import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.exceptions.MdaSdkInternalException;
import com.zenvovo.imda.sdk.models.IMdaUserIdentity;
import com.zenvovo.imda.sdk.utils.AidlSafeRoutine;
import com.zenvovo.imda.sdk.utils.logger.MdaSdkLogger;
import com.zenvovo.imda.sdk.utils.secure.SecureString;
import com.zenvovo.imda.sdk.utils.secure.SecureStringsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MdaServiceConnection implements ServiceConnection {

    /**
     * Must be set before binding, since both connection callbacks call it without a null check.
     */
    public IMdaServiceConnectionListener mServiceConnectionListener;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    public IMdaIdentityService mBoundServiceInterface;

    /**
     * Array list of event listeners
     */
    public List<IMdaEventsListener> mMdaAllEventListeners = new ArrayList<>();

    /**
     * Per-event listeners; a list is created for an event on its first subscription and lists are
     * only ever cleared all at once.
     */
    public Map<MdaEvent, List<IMdaEventsListener>> mMdaSpecificEventListeners =
            new EnumMap<>(MdaEvent.class);

    public boolean mServiceConnected = false;

    public void setServiceConnectionListener(IMdaServiceConnectionListener listener) {
        mServiceConnectionListener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        // asInterface returns a proxy for the remote service, or the local object when the service
        // runs in the same process.
        mBoundServiceInterface = IMdaIdentityService.Stub.asInterface(binder);
        MdaSdkCore.getInstance().onMdaServiceConnectionEstablished(this);
        mServiceConnected = true;

        // Listeners kept from an earlier binding are registered again with the new binder; a
        // failure here is only logged, and onConnected still follows.
        if (hasMdaEventsListeners()) {
            try {
                subscribeForMdaEvents();
            } catch (MdaSdkException exception) {
                MdaSdkLogger.x(exception.getMessage(), exception);
            }
        }

        MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mServiceConnectionListener.onConnected();
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Local listener lists are kept so the next onServiceConnected can register them again.
        mBoundServiceInterface = null;
        MdaSdkCore.getInstance().onMdaServiceConnectionClosed(this);
        mServiceConnected = false;
        MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mServiceConnectionListener.onDisconnected();
                // Runs after the listener has been told, in the same main-thread task.
                SecureStringsManager.getInstance().freeUpSecureStrings();
            }
        });
    }

    public boolean isServiceConnected() {
        return mServiceConnected;
    }

    public long getServerVersion() throws MdaSdkException {
        return AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNonNullRoutine<Long>() {
            @Override
            public Long run() throws RemoteException {
                return mBoundServiceInterface.getServerApiVersion();
            }
        }, new AidlSafeRoutine.IMdaSdkRoutine() {
            @Override
            public void run() throws MdaSdkException {
                throw new MdaSdkException("Failed to get MDA SDK version");
            }
        });
    }

    public MdaState getMdaState() throws MdaSdkException {
        return AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNonNullRoutine<MdaState>() {
            @Override
            public MdaState run() throws RemoteException {
                // The service returns a numeric state id that MdaState.fromId maps to the enum.
                return MdaState.fromId(mBoundServiceInterface.getMdaState());
            }
        }, new AidlSafeRoutine.IMdaSdkRoutine() {
            @Override
            public void run() throws MdaSdkException {
                throw new MdaSdkException("Failed to get MDA state");
            }
        });
    }

    public MdaSdkResult checkCanSetUserCredentials() {
        // Instead of a throwing routine, the id of exceptionOnSdkClientSide is passed as the Long
        // alternative, and fromId turns whichever id comes back into an MdaSdkResult.
        return MdaSdkResult.fromId(AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNonNullRoutine<Long>() {
            @Override
            public Long run() throws RemoteException {
                return mBoundServiceInterface.checkCanSetUserCredentials();
            }
        }, Long.valueOf(MdaSdkResult.exceptionOnSdkClientSide.getId())));
    }

    public void setUserCredentials(final Map<String, SecureString> credentials) throws MdaSdkException {
        // API call
        long resultId = AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNonNullRoutine<Long>() {
            @Override
            public Long run() throws RemoteException {
                return mBoundServiceInterface.setUserCredentials(credentials);
            }
        }, new AidlSafeRoutine.IMdaSdkRoutine() {
            @Override
            public void run() throws MdaSdkException {
                throw new MdaSdkException("Failed to set user credentials.");
            }
        });

        // Besides a failed remote call, any returned id other than success is also thrown, with
        // the result name in the message; the log line runs only on success.
        MdaSdkResult result = MdaSdkResult.fromId(resultId);
        if (result != MdaSdkResult.success) {
            throw new MdaSdkException("Failed to set user credentials. Error: " + result.name());
        }

        MdaSdkLogger.i("Set user credentials result: " + resultId);
    }

    public Map<String, SecureString> getUserCredentials(String... fields) throws MdaSdkException {
        // This empty map is the argument the AIDL call fills with the requested credentials; it is
        // returned only if the service answers success.
        final Map<String, SecureString> credentials = new HashMap<>();
        // The varargs array is copied into a List because the AIDL method takes a list; zero
        // fields give an empty list.
        final List<String> credentialFields = new ArrayList<>(Arrays.asList(fields));

        // API Call
        long resultId = AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNonNullRoutine<Long>() {
            @Override
            public Long run() throws RemoteException {
                return mBoundServiceInterface.getUserCredentials(credentialFields, credentials);
            }
        }, new AidlSafeRoutine.IMdaSdkRoutine() {
            @Override
            public void run() throws MdaSdkException {
                throw new MdaSdkException("Failed to get user credentials.");
            }
        });

        MdaSdkResult result = MdaSdkResult.fromId(resultId);
        if (result != MdaSdkResult.success) {
            throw new MdaSdkException("Failed to get user app credentials. Result: " + result.name());
        }

        MdaSdkLogger.i("Get user credentials result: " + result.name());
        return credentials;
    }

    public IMdaUserIdentity getUserIdentity() {
        return AidlSafeRoutine.run(new AidlSafeRoutine.IAidlNullableRoutine<IMdaUserIdentity>() {
            @Override
            public IMdaUserIdentity run()
                    throws RemoteException, MdaSdkInternalException {
                // The AIDL map arrives untyped, so each entry is checked before parsing, and a
                // wrong type raises MdaSdkInternalException inside this nullable routine.
                Map rawIdentity = mBoundServiceInterface.getUserIdentity();
                return parseUserIdentity(checkedAidlUserIdentityMap(rawIdentity));
            }
        });
    }

    public void unsubscribeFromMdaEvents() {
        AidlSafeRoutine.run(new AidlSafeRoutine.IAidlVoidRoutine() {
            @Override
            public void run() throws RemoteException {
                // The local lists are cleared only after the remote unsubscribe returns; if that
                // call throws, the listeners stay registered locally.
                mBoundServiceInterface.unsubscribeFromMdaEvents(mEventsCallback);
                mMdaAllEventListeners.clear();
                mMdaSpecificEventListeners.clear();
            }
        });
    }

    public void subscribeForMdaEvent(final MdaEvent mdaEvent, IMdaEventsListener listener
    ) throws MdaSdkException {
        // Only the first subscription of either kind registers mEventsCallback with the service;
        // later ones just add to the local lists.
        if (!hasMdaEventsListeners()) {
            subscribeForMdaEvents();
        }
        List<IMdaEventsListener> eventListeners = mMdaSpecificEventListeners.get(mdaEvent);
        if (eventListeners == null) {
            eventListeners = new ArrayList<>();
            mMdaSpecificEventListeners.put(mdaEvent, eventListeners);
        }
        // No duplicate check is made here, unlike subscribeForMdaEvents, so a listener added twice
        // for one event is called twice for it.
        eventListeners.add(listener);
    }

    public void subscribeForMdaEvents(IMdaEventsListener eventsListener) throws MdaSdkException {
        if (!hasMdaEventsListeners()) {
            subscribeForMdaEvents();
        }

        // An all-events listener is stored once, however often it subscribes.
        if (!mMdaAllEventListeners.contains(eventsListener)) {
            mMdaAllEventListeners.add(eventsListener);
        }
    }

    /**
     * If the remote registration fails, the MdaSdkException propagates out of the public subscribe
     * methods before their listener is stored.
     */
    private void subscribeForMdaEvents() throws MdaSdkException {
        AidlSafeRoutine.run(new AidlSafeRoutine.IAidlVoidRoutine() {
            @Override
            public void run() throws RemoteException {
                mBoundServiceInterface.subscribeForMdaEvents(mEventsCallback);
            }
        }, new AidlSafeRoutine.IMdaSdkRoutine() {
            @Override
            public void run() throws MdaSdkException {
                throw new MdaSdkException("Failed to subscribe to MDA SDK");
            }
        });

    }

    public void log(final MdaLogSeverity finalLogSeverity, final String finalMessage) {
        AidlSafeRoutine.run(new AidlSafeRoutine.IAidlVoidRoutine() {
            @Override
            public void run() throws RemoteException {
                // The severity is sent as its numeric id.
                mBoundServiceInterface.log(finalLogSeverity.getId(), finalMessage);
            }
        });
    }

    private boolean hasMdaEventsListeners() {
        return !mMdaAllEventListeners.isEmpty() || !mMdaSpecificEventListeners.isEmpty();
    }

    /**
     * A single callback object is shared by all subscriptions, so subscribing and unsubscribing
     * always pass the same instance to the service.
     */
    public IMdaEventCallback mEventsCallback = new IMdaEventCallback.Stub() {
        @Override
        public void onEvent(int eventId) {
            // internal listener call in original (aidl) thread
            final MdaEvent event = MdaEvent.fromInt(eventId);
            // Ids that MdaEvent.fromInt maps to unknown are dropped before any listener runs.
            if (event == MdaEvent.unknown) {
                return;
            }

            // Dispatch moves to the main thread: all-event listeners are called first, then those
            // registered for this event, so a listener in both groups hears the event twice.
            MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // sending event to all-event subscribers
                    for (IMdaEventsListener listener : mMdaAllEventListeners) {
                        listener.onEvent(event);
                    }

                    List<IMdaEventsListener> listeners =
                            mMdaSpecificEventListeners.get(event);
                    if (listeners != null) {
                        for (IMdaEventsListener listener : listeners) {
                            listener.onEvent(event);
                        }
                    }
                    // Secure strings are freed after every listener has returned.
                    SecureStringsManager.getInstance().freeUpSecureStrings();
                }
            });
        }
    };

    // Util methods

    public static Map<String, SecureString> checkedAidlUserIdentityMap(
            Map rawAidlMap
    ) throws MdaSdkInternalException {
        // Each entry must have a String key and a SecureString value; the first entry failing
        // either check aborts with MdaSdkInternalException, so a partial identity is never
        // returned.
        Map<String, SecureString> identity = new HashMap<>();
        for (Object rawEntry : rawAidlMap.entrySet()) {
            Map.Entry receivedEntry;
            try {
                receivedEntry = (Map.Entry) rawEntry;
            } catch (ClassCastException exception) {
                MdaSdkLogger.x("UserIdentity Map contains wrong Entry", exception);
                throw new MdaSdkInternalException("UserIdentity Map contains wrong Entry");
            }
            // A null key fails instanceof and is reported as a wrong key type.
            if (!(receivedEntry.getKey() instanceof String)) {
                throw new MdaSdkInternalException("UserIdentity Map contains wrong Key type");
            }
            if (!(receivedEntry.getValue() instanceof SecureString)) {
                throw new MdaSdkInternalException(
                        "UserIdentity Map contains wrong Value type for Key: " +
                                receivedEntry.getKey().toString()
                );
            }
            identity.put(
                    (String) receivedEntry.getKey(),
                    (SecureString) receivedEntry.getValue()
            );
        }
        return identity;
    }

    public static IMdaUserIdentity parseUserIdentity(Map<String, SecureString> rawIdentity) {
        if (rawIdentity == null) {
            return null;
        }
        // Example: {username=a, team=x} gives username a, empty displayName and domain, and
        // customFields {team=x}; known keys that are missing stay empty strings.
        Map<String, String> customFields = new HashMap<>();
        String username = "";
        String displayName = "";
        String domain = "";
        for (Map.Entry<String, SecureString> userInfo : rawIdentity.entrySet()) {
            String infoKey = userInfo.getKey();
            // Values leave SecureString form here; only the keys are logged, never the values.
            String infoValue = userInfo.getValue().toInsecureString();
            MdaSdkLogger.i("Received user identity info key: " + infoKey);
            // Keys that are not MdaUserInfo names are custom fields.
            switch (infoKey) {
                case "username":
                    username = infoValue;
                    break;
                case "displayName":
                    displayName = infoValue;
                    break;
                case "domain":
                    domain = infoValue;
                    break;
                default:
                    customFields.put(infoKey, infoValue);
            }
        }
        return new MdaUserIdentity(username, displayName, domain, customFields);
    }

}
