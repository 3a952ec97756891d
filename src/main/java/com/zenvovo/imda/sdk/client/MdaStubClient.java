/*
 * Stands in for a real client by failing with one fixed result code, given to the constructor and
 * logged as a warning when the stub is created. Most data methods throw MdaSdkException carrying a
 * message built from that code. checkCanSetUserCredentials returns the code as a value instead of
 * throwing. connect reports the same code to its listener on the main thread. isConnected is
 * always false, and unsubscribe, disconnect and log do nothing.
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
import com.zenvovo.imda.sdk.utils.logger.MdaSdkLogger;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

import java.util.Map;

// Stub client that fails every operation with a common failure reason
// and reports it to the connection callback.
//
public class MdaStubClient implements IMdaClient {

	/**
	 * The single result code behind the exception messages, the checkCanSetUserCredentials value
	 * and the connect failure callback.
	 */
	public MdaSdkResult mCommonFailureReason;

	public MdaStubClient(MdaSdkResult commonFailureReason) {
		MdaSdkLogger.w("Created stub MdaClient instance. Reason: " + commonFailureReason);
		mCommonFailureReason = commonFailureReason;
	}
	
	// for internal use
	private String getFailureReasonMessage() {
		// Enum values print as their names, so mdaIsNotInstalled gives "MdaClient error:
		// mdaIsNotInstalled".
		return new StringBuilder("MdaClient error: ").append(mCommonFailureReason).toString();
	}
	

	@Override
	public void subscribeForMdaEvents(IMdaEventsListener eventsListener) throws MdaSdkException {
		// Nothing is registered, which is why unsubscribeFromMdaEvents has nothing to undo.
		throw new MdaSdkException(getFailureReasonMessage());
	}

	@Override
	public void subscribeForMdaEvent(MdaEvent mdaEvent, IMdaEventsListener eventsListener) throws MdaSdkException {
		throw new MdaSdkException(getFailureReasonMessage());
	}


	@Override
	public void setUserCredentials(Map<CredentialField, SecureString> userCredentials) throws MdaSdkException {
		throw new MdaSdkException(getFailureReasonMessage());
	}
	@Override
	public IMdaUserCredentials getUserCredentials(CredentialField... credential) throws MdaSdkException {
		throw new MdaSdkException(getFailureReasonMessage());
	}
	@Override
	public IMdaUserCredentials getUserCredentials(String... customCredentialField) throws MdaSdkException {
		throw new MdaSdkException(getFailureReasonMessage());
	}
	@Override
	public IMdaUserCredentials getUserCredentials() throws MdaSdkException {
		throw new MdaSdkException(getFailureReasonMessage());
	}
	
	
	// always reports the common failure reason
	@Override
	public MdaSdkResult checkCanSetUserCredentials() {
		// Non-throwing path: callers can read the reason, for example serviceBindingFailed,
		// without catching an exception.
		return mCommonFailureReason;
	}
	
	@Override
	public IMdaUserIdentity getUserIdentity() throws MdaSdkException {
		throw new MdaSdkException(getFailureReasonMessage());
	}

	@Override
	public MdaState getMdaState() throws MdaSdkException {
		throw new MdaSdkException(getFailureReasonMessage());
	}

	@Override
	public long getServerApiVersion() throws MdaSdkException {
		throw new MdaSdkException(getFailureReasonMessage());
	}
	

	@Override
	public void unsubscribeFromMdaEvents() {}

	/**
	 * Constant false, matching connect, which can only report failure.
	 */
	@Override
	public boolean isConnected() { return false; }
	
	
	// Callback should be explicitly called from the main thread
    @Override
	public void connect(IMdaServiceConnectionListener finalCallback) {
    	// The listener is invoked from a Runnable posted to the main thread rather than on the
    	// caller's thread, so the failure arrives after connect returns and a null listener fails
    	// there, not here.
    	MdaSdkCore.getInstance().runOnMainThread(new Runnable() {
			@Override public void run() { finalCallback.onConnectionFailed(mCommonFailureReason);
			}});
    }

	// NO-OP
	@Override
	public void disconnect() {}

	@Override
	public void log(MdaLogSeverity severity, String message) {}

}
