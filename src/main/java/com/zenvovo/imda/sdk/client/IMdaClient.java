/*
 * Declares the calls an app makes on the MDA identity service: connecting and disconnecting,
 * reading the service's API version and state, setting and reading user credentials, reading the
 * signed-in identity, subscribing to events, and logging. The outcome of a connection comes back
 * through the connection listener's callbacks rather than a return value.
 */
package com.zenvovo.imda.sdk.client;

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
import com.zenvovo.imda.sdk.utils.secure.SecureString;

import java.util.Map;

/**
 * MDA SDK client: made by MdaClientFactory.create, either bound to the MDA identity service
 * (MdaClient) or failing every call with one reason (MdaStubClient).
 */
public interface IMdaClient {
    void connect(IMdaServiceConnectionListener listener);

    void disconnect();

    boolean isConnected();

    long getServerApiVersion() throws MdaSdkException;

    MdaState getMdaState() throws MdaSdkException;

    /**
     * Says through a result value, not an exception, whether setUserCredentials may be called now.
     */
    MdaSdkResult checkCanSetUserCredentials();

    void setUserCredentials(Map<CredentialField, SecureString> credentials) throws MdaSdkException;

    IMdaUserCredentials getUserCredentials() throws MdaSdkException;

    /**
     * Reads only the named custom keys, matching IMdaUserCredentials.get(String).
     */
    IMdaUserCredentials getUserCredentials(String... fields) throws MdaSdkException;

    IMdaUserCredentials getUserCredentials(CredentialField... fields) throws MdaSdkException;

    IMdaUserIdentity getUserIdentity() throws MdaSdkException;

    /**
     * Subscribes the listener to a single event, while subscribeForMdaEvents covers all of them.
     */
    void subscribeForMdaEvent(MdaEvent mdaEvent, IMdaEventsListener eventsListener) throws MdaSdkException;

    void subscribeForMdaEvents(IMdaEventsListener eventsListener) throws MdaSdkException;

    void unsubscribeFromMdaEvents();

    void log(MdaLogSeverity severity, String message);
}
