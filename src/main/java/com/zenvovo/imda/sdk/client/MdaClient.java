/*
 * Gives applications one entry object for the MDA identity service. connect starts and binds the
 * service; after that, every data call first passes checkConnection and is then forwarded to the
 * shared MdaServiceConnection, which makes the remote call. Being connected needs both a
 * successful bindService, recorded in mServiceBound, and the connection's own flag, which is set
 * once Android delivers the binder, so calls made between connect and the onConnected callback
 * fail with MdaSdkException. Connection outcomes always reach the listener through MdaSdkCore on
 * the main thread. Disconnect, the credential calls, unsubscribing and finalization also ask
 * SecureStringsManager to free its strings.
 */
package com.zenvovo.imda.sdk.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zenvovo.imda.sdk.client.callbacks.IMdaEventsListener;
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener;
import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.common.MdaEvent;
import com.zenvovo.imda.sdk.common.MdaLogSeverity;
import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.common.MdaState;
import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.models.IMdaUserCredentials;
import com.zenvovo.imda.sdk.models.IMdaUserIdentity;
import com.zenvovo.imda.sdk.utils.logger.MdaSdkLogger;
import com.zenvovo.imda.sdk.utils.secure.SecureString;
import com.zenvovo.imda.sdk.utils.secure.SecureStringsManager;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is the MdaSDK interface entry point.
 * Example:
 * <code>
 *     IMdaClient mdaClient = MdaClientFactory.create(context);
 *     mdaClient.connect(listener);
 * </code>
 */
public class MdaClient implements IMdaClient {
    public Context mContext;
    /**
     * Created once in the constructor and reused across every connect and disconnect cycle; all
     * remote calls go through it.
     */
    public MdaServiceConnection mServiceConnection;
    public IMdaServiceConnectionListener mServiceConnectionListener;
    /**
     * True only after bindService reported success; it is cleared before unbinding so isConnected
     * turns false at once.
     */
    public boolean mServiceBound = false;

    /**
     * Constructor
     */
    public MdaClient(Context context) {
        if (context == null) {
            throw new InvalidParameterException("Null parameter: context");
        }
        mContext = context;
        mServiceConnection = new MdaServiceConnection();
    }

    @Override
    public void connect(IMdaServiceConnectionListener listener) {
        if (listener == null) {
            throw new InvalidParameterException("Null parameter: listener");
        }

        // The listener is handed to the connection before binding because onServiceConnected
        // reports to it directly.
        mServiceConnectionListener = listener;
        mServiceConnection.setServiceConnectionListener(mServiceConnectionListener);

        // A second connect while connected does not bind again, but the listener is still told it
        // is connected, posted to the main thread like every other outcome.
        if (isConnected()) {
            MdaSdkLogger.i("Already bound to MDA service");
            MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mServiceConnectionListener.onConnected();
                }
            });
            return;
        }
        try {
            Intent startIntent = new Intent();
            startIntent.setPackage(mContext.getPackageName());
            startIntent.setComponent(new ComponentName(
                    "com.zenvovo.imda",
                    "com.zenvovo.imda.sdk.MdaIdentityService")
            );

            // Starting the service as well as binding it means that, under Android's service
            // rules, it does not stop just because this client later unbinds.
            mContext.startService(startIntent);
            // A true result only means the binding is pending; isConnected stays false until
            // onServiceConnected runs on the connection.
            mServiceBound = mContext.bindService(startIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            MdaSdkLogger.i("MdaIdentityService binding result: " + mServiceBound);
            if (!mServiceBound) {
                MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mServiceConnectionListener.onConnectionFailed(MdaSdkResult.serviceBindingFailed);
                    }
                });
            }
        } catch (Exception exc) {
            // Any exception from starting or binding, such as a SecurityException for a missing
            // permission, is reported to the listener as exceptionConnectingToService rather than
            // thrown.
            MdaSdkLogger.x("SecurityException: can't bind to  AIDL MDA Service, check permission in Manifest", exc);
            MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mServiceConnectionListener.onConnectionFailed(MdaSdkResult.exceptionConnectingToService);
                }
            });
        }
    }

    @Override
    public void disconnect() {
        // Not connected can still mean bound: bindService succeeded but the binder has not arrived
        // yet, or the service went away. In that case only the binding is released, with no remote
        // unsubscribe.
        if (!isConnected()) {
            MdaSdkLogger.i("MDA client is not connected to MDA");
            if (mServiceBound) {
                mServiceBound = false;
                mContext.unbindService(mServiceConnection);
            }
            SecureStringsManager.getInstance().freeUpSecureStrings();
            return;
        }

        // Cleared first so isConnected, and with it every checkConnection, fails from here on.
        mServiceBound = false;
        // The remote callback is removed and the local listener lists are cleared while the binder
        // is still usable, so this has to come before unbindService.
        mServiceConnection.unsubscribeFromMdaEvents();

        mContext.unbindService(mServiceConnection);

        SecureStringsManager.getInstance().freeUpSecureStrings();
    }

    @Override
    public boolean isConnected() {
        // Both flags are needed: mServiceBound is set as soon as bindService succeeds, while the
        // connection's flag is set only once the binder arrives and is cleared again by
        // onServiceDisconnected.
        return mServiceBound && mServiceConnection.isServiceConnected();
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // Frees the manager's secure strings again when the client is finalized, whether or not
        // disconnect ran.
        SecureStringsManager.getInstance().freeUpSecureStrings();
    }

    /**
     * @return current MDA SDK API version
     * @throws MdaSdkException .
     */
    @Override
    public long getServerApiVersion() throws MdaSdkException {
        checkConnection();
        return mServiceConnection.getServerVersion();
    }

    @Override
    public MdaState getMdaState() throws MdaSdkException {
        checkConnection();
        return mServiceConnection.getMdaState();
    }

    @Override
    public MdaSdkResult checkCanSetUserCredentials() {
        // Unlike the other getters, a missing connection is returned as exceptionOnSdkClientSide
        // instead of being thrown.
        try {
            checkConnection();
        } catch (MdaSdkException e) {
            MdaSdkLogger.x(e);
            return MdaSdkResult.exceptionOnSdkClientSide;
        }
        return mServiceConnection.checkCanSetUserCredentials();
    }

    @Override
    public void setUserCredentials(Map<CredentialField, SecureString> credentials) throws MdaSdkException {
        if (credentials == null) {
            throw new InvalidParameterException("Null parameter: credentials");
        }
        checkConnection();
        // Enum keys become their string ids for the AIDL call; two fields sharing an id would
        // leave only the last value.
        Map<String, SecureString> stringCredentials = new HashMap<>();
        for (Map.Entry<CredentialField, SecureString> entry : credentials.entrySet()) {
            stringCredentials.put(entry.getKey().getId(), entry.getValue());
        }
        mServiceConnection.setUserCredentials(stringCredentials);
        // Reached only when the remote call reports success; a thrown MdaSdkException skips this
        // freeing.
        SecureStringsManager.getInstance().freeUpSecureStrings();
    }

    @Override
    public IMdaUserCredentials getUserCredentials() throws MdaSdkException {
        checkConnection();

        // The manager's strings are freed before the fetch rather than after it, so the
        // credentials this call returns are created after the freeing.
        SecureStringsManager.getInstance().freeUpSecureStrings();

        // With no fields given, the connection sends an empty field list to the service.
        return new MdaUserCredentials(mServiceConnection.getUserCredentials());
    }

    @Override
    public IMdaUserCredentials getUserCredentials(String... fields) throws MdaSdkException {
        checkConnection();

        SecureStringsManager.getInstance().freeUpSecureStrings();

        return new MdaUserCredentials(mServiceConnection.getUserCredentials(fields));
    }

    @Override
    public IMdaUserCredentials getUserCredentials(CredentialField... fields) throws MdaSdkException {
        checkConnection();

        // Field enums are turned into their string ids so this overload ends in the same remote
        // call as the String variant.
        List<String> fieldNames = new ArrayList<>();
        for (CredentialField field : fields) {
            fieldNames.add(field.getId());
        }

        SecureStringsManager.getInstance().freeUpSecureStrings();

        return new MdaUserCredentials(mServiceConnection.getUserCredentials(fieldNames.toArray(new String[0])));
    }

    @Override
    public IMdaUserIdentity getUserIdentity() throws MdaSdkException {
        checkConnection();
        // Unlike the other getters, the connection passes no failure routine for this call.
        return mServiceConnection.getUserIdentity();
    }

    @Override
    public void subscribeForMdaEvent(
            MdaEvent mdaEvent,
            IMdaEventsListener eventsListener
    ) throws MdaSdkException {
        if (mdaEvent == null) {
            throw new InvalidParameterException("Null parameter: event");
        }
        if (eventsListener == null) {
            throw new InvalidParameterException("Null parameter: listener");
        }
        checkConnection();
        // The first subscription of either kind also registers the shared remote callback with the
        // service.
        mServiceConnection.subscribeForMdaEvent(mdaEvent, eventsListener);
    }

    @Override
    public void subscribeForMdaEvents(IMdaEventsListener eventsListener) throws MdaSdkException {
        if (eventsListener == null) {
            throw new InvalidParameterException("Null parameter: listener");
        }
        checkConnection();
        mServiceConnection.subscribeForMdaEvents(eventsListener);
    }

    @Override
    public void unsubscribeFromMdaEvents() {
        // No connection check is made here, unlike subscribing.
        mServiceConnection.unsubscribeFromMdaEvents();
        SecureStringsManager.getInstance().freeUpSecureStrings();
    }

    @Override
    public void log(MdaLogSeverity severity, String message) {
        if (message == null) {
            throw new InvalidParameterException("Null parameter: message");
        }
        if (severity == null) {
            throw new InvalidParameterException("Null parameter: severity");
        }
        try {
            // When not connected, the message is dropped silently instead of throwing, since there
            // is no service to log to.
            checkConnection();
        } catch (MdaSdkException ignored) { // nothing to log
            return;
        }
        mServiceConnection.log(severity, message);
    }

    /**
     * To be called before AIDL-safe remote calls methods
     *
     * @throws MdaSdkException .
     */
    private void checkConnection() throws MdaSdkException {
        if (!isConnected()) {
            throw new MdaSdkException("Client not connected to MDA");
        }
    }
}
