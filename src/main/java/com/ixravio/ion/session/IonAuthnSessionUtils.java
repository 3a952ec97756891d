package com.ixravio.ion.session;

import android.content.Context;

import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.TimeoutTracker;
import com.ixravio.ion.util.EncryptionException;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Map;

/**
 * Utilities to interact with the authn data stored in the session.
 */
@Instrumented
public final class IonAuthnSessionUtils {
	/**
	 * Keys are prefixed with the class name so they cannot collide with other entries in the
	 * shared SessionStore.
	 */
	public static final String TENANT_KEY = IonAuthnSessionUtils.class.getName() + ".TENANT_KEY";
	public static final String TAG = IonAuthnSessionUtils.class.getSimpleName();
	public static final String PROVISION_WORKFLOW_KEY = IonAuthnSessionUtils.class
			.getName() + ".PROVISION_WORKFLOW_KEY";
	/**
	 * One Gson instance is shared by all calls; Gson instances can be used from several threads at
	 * once.
	 */
	public static final Gson gson = new Gson();

	/**
	 * Reads the encrypted file data and returns the decrypted AuthnResponse.
	 *
	 * @param context
	 *            to get the private file storage.
	 * @return the decrypted AuthnResponse
	 */
	public static AuthnResponse decryptAuthnResponse(Context context) {
		// Stays null when decryption throws. The error is only logged, so callers get null both
		// for "nothing stored" and for "could not decrypt".
		byte[] decryptedBytes = null;
		try {
			byte[] encryptedBytes = IonSessionUtils.getStoredSessionInfo(context);
			if (encryptedBytes == null) {
				return null;
			}
			decryptedBytes = IonApplication.getInstance().getEncryption().decrypt(encryptedBytes);
		} catch (EncryptionException e) {
			Logger.e(TAG, "Error reading authnResponse", e);
		}
		AuthnResponse authnResponse = null;
		if (decryptedBytes != null) {
			// Decoded as UTF-8. setAuthnResponse encodes with the platform default charset, which
			// is UTF-8 on Android.
			String json = new String(decryptedBytes, Charsets.UTF_8);
			// Malformed JSON makes Gson throw an unchecked exception, which is not caught here.
			authnResponse = gson.fromJson(json, AuthnResponse.class);
		}
		return authnResponse;
	}

	/**
	 * Returns the AuthnResponse stored in the session.
	 *
	 * @return AuthnResponse
	 */
	public static AuthnResponse getAuthnResponse() {
		// The cast throws ClassCastException if anything other than an AuthnResponse was stored
		// under this key.
		return (AuthnResponse) SessionStore.getInstance().get(AuthnResponse.AUTHN_RESPONSE_KEY);
	}

	/**
	 * Returns the capabilities available.
	 *
	 * @return Capabilities
	 */
	public static Capabilities getCapabilities() {
		Capabilities result = null;
		AuthnResponse authnResponse = getAuthnResponse();
		if (authnResponse != null) {
			result = authnResponse.getCapabilities();
		}
		return result;
	}

	/**
	 * Returns the map of features and their enabled/disabled state.
	 *
	 * @return Map<String, Boolean>
	 */
	public static Map<String, Boolean> getFeatures() {
		Map<String, Boolean> result = null;
		AuthnResponse authnResponse = getAuthnResponse();
		if (authnResponse != null) {
			result = authnResponse.getFeatures();
		}
		return result;
	}

	/**
	 * Will get the IDSP from the Provisioning Workflow or the current tenants
	 * Provisioned Tenant record, or null if not found.
	 *
	 * @return IDSP identifier.
	 */
	public static String getIdsp() {
		String idsp = null;
		ProvisioningWorkflowStatus workflowStatus = (ProvisioningWorkflowStatus) SessionStore.getInstance().get(
				PROVISION_WORKFLOW_KEY);
		// A workflow credential takes precedence over the stored tenant, but only when it carries
		// a non-null idsp; otherwise the tenant record is used.
		if (workflowStatus != null && workflowStatus.tenantCredential != null
				&& workflowStatus.tenantCredential.idsp != null) {
			idsp = workflowStatus.tenantCredential.idsp;
		} else {
			ProvisionedTenant tenant = getTenant();
			if (tenant != null) {
				idsp = tenant.idsp;
			}
		}
		return idsp;
	}

	/**
	 * Will get the IDSP description from the Provisioning Workflow or the
	 * current tenants Provisioned Tenant record, or null if not found.
	 *
	 * @return IDSP description.
	 */
	public static String getIdspDescription() {
		String idspDescription = null;
		ProvisioningWorkflowStatus workflowStatus = (ProvisioningWorkflowStatus) SessionStore.getInstance().get(
				PROVISION_WORKFLOW_KEY);
		// Same precedence as getIdsp: a null description in the workflow falls through to the
		// tenant record.
		if (workflowStatus != null && workflowStatus.tenantCredential != null
				&& workflowStatus.tenantCredential.idspDescription != null) {
			idspDescription = workflowStatus.tenantCredential.idspDescription;
		} else {
			ProvisionedTenant tenant = getTenant();
			if (tenant != null) {
				idspDescription = tenant.idspDescription;
			}
		}
		return idspDescription;
	}

	/**
	 * Returns the ProvisioningWorkflow object.
	 *
	 * @return ProvisioningWorkflow
	 */
	public static ProvisioningWorkflowStatus getProvisioningWorkflow() {
		return (ProvisioningWorkflowStatus) SessionStore.getInstance().get(PROVISION_WORKFLOW_KEY);
	}

	/**
	 * @return ProvisionedTenant
	 */
	public static ProvisionedTenant getTenant() {
		return (ProvisionedTenant) SessionStore.getInstance().get(TENANT_KEY);
	}

	/**
	 * @return String of tenantId.  Empty string if no tenant is found.
	 */
	public static String getTenantId() {
		// Starts as "" for the case where no source is present, but a found tenant with a null
		// tenantId still yields null.
		String tenantId = "";
		ProvisioningWorkflowStatus workflowStatus = (ProvisioningWorkflowStatus) SessionStore.getInstance().get(
				PROVISION_WORKFLOW_KEY);
		if (workflowStatus != null && workflowStatus.tenantCredential != null
				&& workflowStatus.tenantCredential.tenantId != null) {
			tenantId = workflowStatus.tenantCredential.tenantId;
		} else {
			ProvisionedTenant tenant = getTenant();
			if (tenant != null) {
				tenantId = tenant.tenantId;
			}
		}
		return tenantId;
	}

	/**
	 * Returns ProvisionedTenant from the ProvisioningWorkflow or the Tenant
	 * object if there is no ProvisioningWorkflow.
	 *
	 * @return ProvisionedTenant
	 */
	public static ProvisionedTenant getTenantInfo() {
		ProvisionedTenant tenantInfo = null;
		ProvisioningWorkflowStatus workflowStatus = (ProvisioningWorkflowStatus) SessionStore.getInstance().get(
				PROVISION_WORKFLOW_KEY);
		// Unlike getIdsp, any non-null credential wins here, even if its fields are null. A new
		// object is built on every call, and only regionId, prod, tenantId, tenantDisplay and idsp
		// are copied into it.
		if (workflowStatus != null && workflowStatus.tenantCredential != null) {
			tenantInfo = new ProvisionedTenant();
			tenantInfo.regionId = workflowStatus.tenantCredential.regionId;
			tenantInfo.prod = workflowStatus.tenantCredential.prod;
			tenantInfo.tenantId = workflowStatus.tenantCredential.tenantId;
			tenantInfo.tenantDisplay = workflowStatus.tenantCredential.tenantDisplay;
			tenantInfo.idsp = workflowStatus.tenantCredential.idsp;
		} else {
			tenantInfo = getTenant();
		}
		return tenantInfo;
	}

	/**
	 * @return User attached to application.AuthNResponse
	 */
	public static User getUser() {
		User result = null;
		AuthnResponse authnResponse = getAuthnResponse();
		if (authnResponse != null) {
			result = authnResponse.getUser();
		}
		return result;
	}

	/**
	 * Convenience method to facilitate easier application logic depending on a
	 * feature.
	 *
	 * @param featureName
	 *            The name of the feature you are checking enablement of
	 * @return The true/false value for feature enablement or false if the value is null
	 */
	public static Boolean isFeatureEnabled(String featureName) {
		// Never returns null. A missing features map, a missing entry or a null entry all give
		// FALSE.
		Boolean result = Boolean.FALSE;
		Map<String, Boolean> features = getFeatures();
		if (features != null) {
			final Boolean enabled = features.get(featureName);
			if (enabled != null) {
				result = enabled;
			}
		}
		return result;
	}

	/**
	 * @return true if the users current session has an in progress discovery workflow
	 */
	public static Boolean isInDiscoveryWorkflow() {
		Boolean result = false;
		ProvisioningWorkflowStatus pws = getProvisioningWorkflow();
		if (pws != null) {
			result = pws.discovery;
		}

		return result;
	}

	/**
	 * @return true if the users current session has an in progress provisioning
	 * workflow
	 */
	public static Boolean isInProvisioningWorkflow() {
		return (getProvisioningWorkflow() != null);
	}

	/**
	 * @return True if loginPin has been enabled
	 */
	public static boolean isPINEnabled() {
		// Without SSO the PIN always counts as enabled. With SSO it depends only on whether the
		// unlock mode is disabled.
		if (IonAuthnApplication.isSSOEnabled()) {
			return shouldShowSSOUnlock();
		} else {
			return true;
		}
	}

	/**
	 * Persists whether the user has exceeded the maximum number of PIN
	 * attempts.
	 *
	 * @param context
	 * @param value
	 */
	public static void persistHasExceededMaxAttempts(Context context, boolean value) {
		User user = getUser();
		if (user != null) {
			user.setHasExceededMaxAttempts(value);
			// Re-encrypts and rewrites the whole session response. This relies on the user changed
			// above being the one held by that response.
			setAuthnResponse(context, getAuthnResponse());
		}
	}

	/**
	 * Persists whether the user has a PIN.
	 *
	 * @param context
	 * @param value
	 */
	public static void persistHasPin(Context context, boolean value) {
		User user = getUser();
		if (user != null) {
			user.setHasPin(value);
			setAuthnResponse(context, getAuthnResponse());
		}
	}

	/**
	 * Persists whether the PIN service is down.
	 *
	 * @param context
	 * @param value
	 */
	public static void persistPinServiceDown(Context context, boolean value) {
		User user = getUser();
		if (user != null) {
			user.setPinServiceDown(value);
			setAuthnResponse(context, getAuthnResponse());
		}
	}

	/**
	 * Pull the AuthnResponse from the stored session and persist an in memory
	 * copy.
	 *
	 * @param context
	 * @param updateCookies if true the cookies are copied to the WebView
	 * @return If the response was found and valid.
	 */
	public static boolean reloadAuthnResponse(Context context, boolean updateCookies) {
		AuthnResponse response = decryptAuthnResponse(context);
		// if something went wrong with the response just return false
		if (response != null) {
			String tenantId = response.getTenant();
			if (response.getUser() != null && tenantId != null) {
				User u = response.getUser();
				// Shared-provision users are looked up without an open id.
				String openId = u.isSharedProvision() ? null : u.getOpenId();
				ProvisionedTenant t = ProvisionedTenantStore.findTenant(tenantId, u.getIdsp(), openId);
				// Fall back to a tenant provisioned without an open id
				if (t == null) {
					// If neither lookup finds a tenant, false is returned and the session is left
					// untouched.
					t = ProvisionedTenantStore.findTenant(tenantId, u.getIdsp(), null);
					if (t == null) return false;
				}

				setTenant(t);
				// Timeouts are configured only when no response is in memory yet. Reloading over
				// an existing response keeps the earlier timeouts.
				if (SessionStore.getInstance().get(AuthnResponse.AUTHN_RESPONSE_KEY) == null) {
					Capabilities capabilities = response.getCapabilities();
					TimeoutTracker.setTimeouts(capabilities.getSessionLockTimeout(), capabilities
							.getPersonalSessionLockTimeout(), capabilities.getSharedSessionLockTimeout(), capabilities
							.getKioskSessionLockTimeout());
				}
				SessionStore.getInstance().put(AuthnResponse.AUTHN_RESPONSE_KEY, response);
				if (updateCookies) {
					CookieUtil.copyCookiesToWebview(context);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates the session info to include the given authnResponse.
	 *
	 * @param context
	 *            to get the private file storage.
	 * @param authnResponse
	 *            to persist.
	 */
	public static void setAuthnResponse(Context context, AuthnResponse authnResponse) {
		Logger.d(TAG, "setAuthnResponse response = " + authnResponse);
		// Memory is updated before the disk write, so an encryption failure leaves the two out of
		// step.
		SessionStore.getInstance().put(AuthnResponse.AUTHN_RESPONSE_KEY, authnResponse);

		try {
			if (authnResponse == null) {
				Logger.d(TAG, "clearing response");
				// A null response clears the stored file as well as the in-memory entry.
				IonSessionUtils.updateStoredSessionInfo(context, null);
			} else {
				// Keep globalId and openId in sync
				User user = authnResponse.getUser();
				if (user != null) {
					// When both ids are set, globalId wins and overwrites openId.
					if (user.getGlobalId() != null) {
						user.setOpenId(user.getGlobalId());
					} else if (user.getOpenId() != null) {
						user.setGlobalId(user.getOpenId());
					}
				}
				// The stored tenant field is always replaced by getTenantId(), which may be "" or
				// null. reloadAuthnResponse looks the tenant up by this value.
				authnResponse.setTenant(getTenantId());

				String json = gson.toJson(authnResponse);
				Logger.d(TAG, "saving json");
				byte[] encryptedBytes = IonApplication.getInstance().getEncryption().encrypt(json.getBytes());
				IonSessionUtils.updateStoredSessionInfo(context, encryptedBytes);
			}
		} catch (EncryptionException e) {
			// Unlike decryption failures, encryption failures are rethrown unchecked.
			throw new RuntimeException("Error persisting authnResponse", e);
		}
	}

	/**
	 * Update the stored session ProvisioningWorkflow. If null is passed in it
	 * will be cleared.
	 *
	 * @param workflowStatus
	 */
	public static void setProvisioningWorkflow(ProvisioningWorkflowStatus workflowStatus) {
		SessionStore.getInstance().put(PROVISION_WORKFLOW_KEY, workflowStatus);
	}

	/**
	 * Update the current AuthnResponse with the new unlock mode and do whatever
	 * conversions need to take place.
	 *
	 * @param unlockMode
	 * @param time
	 */
	public static void setShouldShowUnlockMode(String unlockMode, int time) {
		AuthnResponse authnResponse = getAuthnResponse();
		setUnlockMode(authnResponse, unlockMode, time);
		// With no response in the session, this stores null and deletes the session file.
		setAuthnResponse(IonApplication.getInstance(), authnResponse);
	}

	/**
	 * Should only be set after successful login
	 *
	 * @param tenant
	 */
	public static void setTenant(ProvisionedTenant tenant) {
		Logger.d(TAG, "setTenant = " + tenant);
		SessionStore.getInstance().put(IonAuthnSessionUtils.TENANT_KEY, tenant);
	}

	/**
	 * Sets the unlock mode and does the necessary conversions such as restricts
	 * duration limited unlocks to disabled if the time remaining is too low.
	 *
	 * @param authnResponse
	 * @param unlockMode
	 * @param time
	 * @return
	 */
	public static AuthnResponse setUnlockMode(AuthnResponse authnResponse, String unlockMode, int time) {
		// A null unlockMode leaves the current mode unchanged.
		if (authnResponse != null && unlockMode != null) {
			authnResponse.setUnlockRestrictionMode(unlockMode);
			// Durations under 30 turn durationLimited into disabled. For example, 29 gives
			// disabled, while 30 keeps durationLimited.
			if (authnResponse.getUnlockRestrictionMode() == AuthnResponse.UnlockType.durationLimited
					&& time < 30) {
				authnResponse.setUnlockRestrictionMode(AuthnResponse.UnlockType.disabled);
			}
		}
		return authnResponse;
	}

	/**
	 * Will take in to account the current mode type and what is enabled.
	 *
	 * @return Should the unlock UI be shown?
	 */
	public static boolean shouldShowSSOUnlock() {
		boolean shouldShow = true;
		AuthnResponse authnResponse = getAuthnResponse();
		if (authnResponse != null) {
			// Switching on a null enum value throws NullPointerException. Only disabled hides the
			// unlock UI; every other mode, and a missing response, shows it.
			switch (authnResponse.getUnlockRestrictionMode()) {
			case disabled:
				shouldShow = false;
				break;
			}
		}
		return shouldShow;
	}
}
