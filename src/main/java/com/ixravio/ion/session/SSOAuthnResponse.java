package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Represents the successful response from an authentication that can be stored
 * in a session.
 */
public final class SSOAuthnResponse extends IonModel {
	public SSOUser user;
	public String badgeColor;
	/**
	 * Both fields default to non-null, but newSSOAuthnResponse assigns whatever it is given,
	 * including null.
	 */
	public Capabilities capabilities = new Capabilities();
	public Map<String, Boolean> features = new HashMap<>();
	public String tenant;
	public String authzURI;
	public String csrfToken;
	public String unlockSecret;
	public String sessionId;
	public String unlockRestrictionMode;
	public String status;
	public String idspDescription;
	public int timeRemainingForUnlock;
	public boolean isSSOSession;
	public String ionServerSessionId;

	/**
	 * Builds an SSOAuthnResponse object.
	 *
	 * @param user
	 *            ssoUser.
	 * @param capabilities
	 *            the available capabilities for the ssoUser.
	 * @param features
	 *            the enabled/disable state or all known features.
	 * @param status
	 *            the authentication status instructions.
	 * @return authnResponse
	 */
	public static SSOAuthnResponse newSSOAuthnResponse(SSOUser user, Capabilities capabilities,
			Map<String, Boolean> features, String status) {
		SSOAuthnResponse authnResponse = new SSOAuthnResponse();

		authnResponse.user = user;
		authnResponse.capabilities = capabilities;
		authnResponse.features = features;
		authnResponse.status = status;
		return authnResponse;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o == null || SSOAuthnResponse.class != o.getClass()) {
			return false;
		}

		SSOAuthnResponse that = (SSOAuthnResponse) o;

		// idspDescription, isSSOSession and ionServerSessionId are not compared. Any field added
		// to hashCode must also be compared here.
		if (!Objects.equals(capabilities, that.capabilities)) {
			return false;
		}
		if (!Objects.equals(features, that.features)) {
			return false;
		}
		if (!Objects.equals(user, that.user)) {
			return false;
		}
		if (!Objects.equals(badgeColor, that.badgeColor)) {
			return false;
		}
		if (!Objects.equals(tenant, that.tenant)) {
			return false;
		}
		if (!Objects.equals(unlockSecret, that.unlockSecret)) {
			return false;
		}
		if (!Objects.equals(authzURI, that.authzURI)) {
			return false;
		}
		if (!Objects.equals(csrfToken, that.csrfToken)) {
			return false;
		}
		if (!Objects.equals(sessionId, that.sessionId)) {
			return false;
		}
		if (!Objects.equals(unlockRestrictionMode, that.unlockRestrictionMode)) {
			return false;
		}
		if (timeRemainingForUnlock != that.timeRemainingForUnlock) {
			return false;
		}

		return Objects.equals(status, that.status);

	}

	public String getAuthzURI() {
		return authzURI;
	}

	public String getBadgeColor() {
		return badgeColor;
	}

	public Capabilities getCapabilities() {
		return capabilities;
	}

	public String getCsrfToken() {
		return csrfToken;
	}

	public Map<String, Boolean> getFeatures() {
		return features;
	}

	public String getIdspDescription() {
		return idspDescription;
	}

	public String getIonServerSessionId() {
		return this.ionServerSessionId;
	}

	public boolean getIsSSOSession() {
		return this.isSSOSession;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getStatus() {
		return status;
	}

	public String getTenant() {
		return tenant;
	}

	public int getTimeRemainingForUnlock() {
		return timeRemainingForUnlock;
	}

	public String getUnlockRestrictionMode() {
		return unlockRestrictionMode;
	}

	public String getUnlockSecret() {
		return unlockSecret;
	}

	public SSOUser getUser() {
		return user;
	}

	@Override
	public int hashCode() {
		// Uses a subset of the fields equals compares (timeRemainingForUnlock is left out), which
		// keeps equal objects' hashes equal.
		int result = user != null ? user.hashCode() : 0;
		result = 31 * result + (capabilities != null ? capabilities.hashCode() : 0);
		result = 31 * result + (features != null ? features.hashCode() : 0);
		result = 31 * result + (badgeColor != null ? badgeColor.hashCode() : 0);
		result = 31 * result + (tenant != null ? tenant.hashCode() : 0);
		result = 31 * result + (unlockSecret != null ? unlockSecret.hashCode() : 0);
		result = 31 * result + (authzURI != null ? authzURI.hashCode() : 0);
		result = 31 * result + (csrfToken != null ? csrfToken.hashCode() : 0);
		result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
		result = 31 * result + (unlockRestrictionMode != null ? unlockRestrictionMode.hashCode() : 0);
		result = 31 * result + (status != null ? status.hashCode() : 0);
		return result;
	}

	/**
	 * Sets the location that targeted for future authentication purposes
	 *
	 * @param authzURI
	 *            the location to authenticate for future requests against.
	 */
	public void setAuthzURI(String authzURI) {
		this.authzURI = authzURI;
	}

	/**
	 * Sets the Cross Site Request Forgery token
	 *
	 * @param csrfToken
	 *            to protect CSRF attacks.
	 */
	public void setCsrfToken(String csrfToken) {
		this.csrfToken = csrfToken;
	}

	/**
	 * Set the idsp description.
	 *
	 * @param idspDescription
	 *            display string to describe the idsp.
	 */
	public void setIdspDescription(String idspDescription) {
		this.idspDescription = idspDescription;
	}

	/**
	 * Set the ion session id for this session.
	 *
	 * @param ionServerSessionId the session id.
	 */
	public void setIonServerSessionId(String ionServerSessionId) {
		this.ionServerSessionId = ionServerSessionId;
	}

	/**
	 * Set if this is part of an SSOAuth flow or not.
	 *
	 * @param isSSOSession true if it is a part of an SSOAuth flow.
	 */
	public void setIsSSOSession(boolean isSSOSession) {
		this.isSSOSession = isSSOSession;
	}

	/**
	 * Sets the ID of the session
	 *
	 * @param sessionId
	 *            user session identifier.
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public void setTimeRemainingForUnlock(int timeRemainingForUnlock) {
		this.timeRemainingForUnlock = timeRemainingForUnlock;
	}

	public void setUnlockRestrictionMode(String unlockRestrictionMode) {
		this.unlockRestrictionMode = unlockRestrictionMode;
	}

	public void setUnlockSecret(String unlockSecret) {
		this.unlockSecret = unlockSecret;
	}

	/**
	 * Converts to the session model. A null user gives a null User.
	 */
	public AuthnResponse toAuthnResponse() {
		User u = null;
		if (user != null) {
			u = user.toUser();
		}
		AuthnResponse response = AuthnResponse
				.newAuthnResponse(u, capabilities, features, badgeColor, status);
		response.setAuthzURI(authzURI);
		response.setCsrfToken(csrfToken);
		response.setIsSSOSession(this.isSSOSession);
		response.setIdspDescription(this.idspDescription);
		response.setIonServerSessionId(this.ionServerSessionId);
		response.setSessionId(sessionId);
		response.setTenant(tenant);
		response.setUnlockSecret(unlockSecret);

		// Applied last so the under-30 rule runs. For example, durationLimited with 10 remaining
		// becomes disabled, and a null mode leaves the response's own default.
		IonAuthnSessionUtils.setUnlockMode(response, unlockRestrictionMode, timeRemainingForUnlock);

		return response;
	}

	@Override
	public String toString() {
		// Leaves out unlockSecret, csrfToken, sessionId, ionServerSessionId, idspDescription and
		// isSSOSession.
		final StringBuilder sb = new StringBuilder("SSOAuthnResponse{user=");
		sb.append(user)
				.append(", badgeColor=")
				.append(badgeColor)
				.append(", capabilities=")
				.append(capabilities)
				.append(", features=")
				.append(features)
				.append(", tenant='");
		sb.append(this.tenant).append('\'').append(", authzURI='");
		sb.append(this.authzURI).append('\'').append(", timeRemainingForUnlock='");
		sb.append(String.valueOf(timeRemainingForUnlock))
				.append('\'')
				.append(", unlockRestrictionMode='");
		sb.append(this.unlockRestrictionMode).append('\'').append(", status='");
		sb.append(status)
				.append('\'')
				.append('}');
		return sb.toString();
	}
}
