/*
 * Holds the authentication response from the ION server: the user, capabilities, feature flags,
 * tenant, session and CSRF identifiers, and the unlock restriction. The factory methods set a
 * subset of fields, and the rest are filled through setters or the public fields. Equality and
 * hashing use the same eleven fields. idspDescription, isSSOSession and ionServerSessionId take
 * part in neither.
 */
package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;
import com.ixravio.ion.log.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Model for the response POJO of the authentication request to the ION Server.
 */
public final class AuthnResponse extends IonModel {

    /**
     * Resolves to the fully qualified class name, com.ixravio.ion.session.AuthnResponse.
     */
    public static final String AUTHN_RESPONSE_KEY = AuthnResponse.class.getName();

    public User user;
    public String badgeColor;
    /**
     * The capabilities and features fields start out empty, but the factory overwrites them with
     * whatever it is given, which may be null.
     */
    public Capabilities capabilities = new Capabilities();
    public Map<String, Boolean> features = new HashMap<>();
    public String tenant;
    public String authzURI;
    public String csrfToken;
    public String status;
    public String sessionId;
    /**
     * Defaults to enabled; the String setter keeps the current value when its input is null or not
     * a known constant name.
     */
    public UnlockType unlockRestrictionMode = UnlockType.enabled;
    public String unlockSecret;
    public String idspDescription;
    public boolean isSSOSession;
    public String ionServerSessionId;

    /**
     * @return a new {@link AuthnResponse} object
     */
    public static AuthnResponse newAuthnResponse(final User user, final Capabilities capabilities, final Map<String, Boolean> features, final String status) {

        // Delegates with a null badge color.
        return newAuthnResponse(user, capabilities, features, null, status);
    }

    /**
     * @return a new {@link AuthnResponse} object
     */
    public static AuthnResponse newAuthnResponse(final User user,
                                                 final Capabilities capabilities,
                                                 final Map<String, Boolean> features,
                                                 final String badgeColor,
                                                 final String status) {

        // Fields the factory does not take keep their declared defaults: unlockRestrictionMode is
        // enabled, isSSOSession is false, and tenant, sessionId and the other strings are null.
        final AuthnResponse authnResponse = new AuthnResponse();

        authnResponse.user = user;
        authnResponse.capabilities = capabilities;
        authnResponse.features = features;
        authnResponse.badgeColor = badgeColor;
        authnResponse.status = status;

        return authnResponse;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Because the class is final, the getClass test accepts only another AuthnResponse, the
        // same as an instanceof test would.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final AuthnResponse that = (AuthnResponse) o;

        // Objects.equals counts two nulls as equal, so two responses whose capabilities were both
        // set to null still compare equal.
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
        // Responses that differ only in idspDescription, isSSOSession or ionServerSessionId
        // compare equal. hashCode skips the same three fields, so the equals/hashCode contract
        // holds.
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
        return ionServerSessionId;
    }

    public boolean getIsSSOSession() {
        return isSSOSession;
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

    public UnlockType getUnlockRestrictionMode() {
        return unlockRestrictionMode;
    }

    public String getUnlockSecret() { return unlockSecret; }

    public User getUser() {
        return user;
    }

    /**
     * Folds the same fields that equals compares, multiplying by 31 at each step; a null field
     * contributes 0. The order differs from equals, which changes the value but not the
     * consistency between the two methods.
     */
    @Override
    public int hashCode() {
        int result = (user != null) ? user.hashCode() : 0;
        result = 31 * result + ((capabilities != null) ? capabilities.hashCode() : 0);
        result = 31 * result + ((features != null) ? features.hashCode() : 0);
        result = 31 * result + ((badgeColor != null) ? badgeColor.hashCode() : 0);
        result = 31 * result + ((tenant != null) ? tenant.hashCode() : 0);
        result = 31 * result + ((unlockSecret != null) ? unlockSecret.hashCode() : 0);
        // An enum's hashCode is identity-based, so this term, and therefore the result, can differ
        // between process runs; the value is meaningful only within one process.
        result = 31 * result + ((unlockRestrictionMode != null) ? unlockRestrictionMode.hashCode() : 0);
        result = 31 * result + ((authzURI != null) ? authzURI.hashCode() : 0);
        result = 31 * result + ((csrfToken != null) ? csrfToken.hashCode() : 0);
        result = 31 * result + ((sessionId != null) ? sessionId.hashCode() : 0);
        result = 31 * result + ((status != null) ? status.hashCode() : 0);
        return result;
    }

    public void setAuthzURI(final String authzURI) {
        this.authzURI = authzURI;
    }

    public void setCsrfToken(final String csrfToken) {
        this.csrfToken = csrfToken;
    }

    public void setIdspDescription(final String idspDescription) {
        this.idspDescription = idspDescription;
    }

    public void setIonServerSessionId(final String ionServerSessionId) {
        this.ionServerSessionId = ionServerSessionId;
    }

    public void setIsSSOSession(final boolean isSSOSession) {
        this.isSSOSession = isSSOSession;
    }

    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTenant(final String tenant) {
        this.tenant = tenant;
    }

    /**
     * Matches the exact, case-sensitive constant name through valueOf. For example, "disabled"
     * yields disabled, while "Disabled" or "" is logged and leaves the current mode unchanged.
     * Null is skipped without logging.
     */
    public void setUnlockRestrictionMode(final String unlockStatus) {
        if ((unlockStatus != null)) {
            try {
                this.unlockRestrictionMode = UnlockType.valueOf(unlockStatus);
            } catch (IllegalArgumentException ex) {
                Logger.d("AuthnResponse", new StringBuilder("unlockRestrictionMode is not of recognized type: ").append(ex.getMessage()).toString());
            }
        }
    }

    /**
     * Unlike the String overload, this accepts null, which equals, hashCode and toString each
     * handle.
     */
    public void setUnlockRestrictionMode(final UnlockType unlockStatus) { this.unlockRestrictionMode = unlockStatus; }

    public void setUnlockSecret(final String unlockSecret) { this.unlockSecret = unlockSecret; }

    @Override
    public String toString() {
        // csrfToken, unlockSecret, sessionId and ionServerSessionId are left out of the text.
        // unlockRestrictionMode may be null here, in which case "null" is written.
        return new StringBuilder("AuthnResponse{")
                .append("user=").append(user)
                .append(", badgeColor=").append(badgeColor)
                .append(", capabilities=").append(capabilities)
                .append(", features=").append(features)
                .append(", tenant='").append(tenant).append('\'')
                .append(", authzURI='").append(authzURI).append('\'')
                .append(", status='").append(status).append('\'')
                .append(", unlockRestrictionMode='").append(unlockRestrictionMode).append('\'')
                .append('}')
                .toString();
    }

    /**
     * Type of unlock restriction
     */
    public enum UnlockType {
        /**
         * These constant names are the strings the String setter accepts, so renaming a constant
         * changes which inputs parse.
         */
        enabled, disabled, durationLimited
    }
}
