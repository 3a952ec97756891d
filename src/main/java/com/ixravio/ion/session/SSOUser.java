package com.ixravio.ion.session;

import text.util.TextBuilders;

import com.ixravio.ion.gson.IonModel;

import java.util.Collection;
import java.util.Objects;

/**
 * A Java bean which models an SSO user.
 */
public final class SSOUser extends IonModel {

    public Collection<SSOAddress> emailAddresses;
    public String firstName;
    public String globalId;
    public boolean hasPin;
    public String idsp;
    public String lastName;
    public String openId;
    public boolean exceededMaxAttempts;
    public boolean sharedProvision;
    public String username;

    /**
     * Creates a new SSOUser object.
     *
     * @param openId                user's openId
     * @param username              user's displayable username
     * @param firstName             user's first name
     * @param lastName              user's last name
     * @param emailAddresses        user's email addresses
     * @param hasPin                true if the user has set a PIN
     * @param exceededMaxAttempts   true if the user has exceeded maximum numbers of authentication attempts allowed
     * @param idsp                  idsp to which the user belongs
     * @return The new SSOUser.
     */
    public static SSOUser newSSOUser(final String openId, final String username, final String firstName,
            final String lastName, final Collection<SSOAddress> emailAddresses, boolean hasPin,
            boolean exceededMaxAttempts, String idsp) {
        SSOUser ssoUser = new SSOUser();
        ssoUser.openId = openId;
        ssoUser.globalId = openId;
        ssoUser.username = username;
        ssoUser.firstName = firstName;
        ssoUser.lastName = lastName;
        ssoUser.emailAddresses = emailAddresses;
        ssoUser.hasPin = hasPin;
        ssoUser.exceededMaxAttempts = exceededMaxAttempts;
        ssoUser.idsp = idsp;

        return ssoUser;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        SSOUser ssoUser = (SSOUser) object;

        if (hasPin != ssoUser.hasPin) return false;
        if (!Objects.equals(emailAddresses, ssoUser.emailAddresses))
            return false;
        if (!Objects.equals(firstName, ssoUser.firstName))
            return false;
        if (!Objects.equals(lastName, ssoUser.lastName))
            return false;
        if (!Objects.equals(openId, ssoUser.openId))
            return false;
        if (!Objects.equals(idsp, ssoUser.idsp))
            return false;
        if (!Objects.equals(globalId, ssoUser.globalId))
            return false;
        return Objects.equals(username, ssoUser.username);
    }

    public Collection<SSOAddress> getEmailAddresses() {
        return emailAddresses;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGlobalId() {
        return globalId;
    }

    public String getIdsp() {
        return idsp;
    }

    public String getLastName() {
        return lastName;
    }

    public String getOpenId() {
        return openId;
    }

    /**
     * Returns the user's display username.
     *
     * @return The user's display username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Returns if the user has exceeded maximum numbers of authentication attempts allowed
     *
     * @return True the user has exceeded maximum numbers of authentication attempts allowed
     */
    public boolean hasExceededMaxAttempts() {
        return exceededMaxAttempts;
    }

    /**
     * Returns if the user has set a PIN
     *
     * @return True if the user has set a PIN
     */
    public boolean hasPin() {
        return hasPin;
    }

    @Override
    public int hashCode() {
        int result = openId != null ? openId.hashCode() : 0;
        result = 31 * result + (globalId != null ? globalId.hashCode() : 0);
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (idsp != null ? idsp.hashCode() : 0);
        result = 31 * result + (emailAddresses != null ? emailAddresses.hashCode() : 0);
        result = 31 * result + (hasPin ? 1 : 0);
        return result;
    }

    /**
     * @return True if the user connects to the device with shared provision
     */
    public boolean isSharedProvision() {
        return sharedProvision;
    }

    /**
     * @param globalId Global ID to associate with the user.
     */
    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    /**
     * @param exceededMaxAttempts True if max authentication attempts is reached for the user
     */
    public void setHasExceededMaxAttempts(boolean exceededMaxAttempts) {
        this.exceededMaxAttempts = exceededMaxAttempts;
    }

    /**
     * @param userHasPin True if a PIN is associated with the user.
     */
    public void setHasPin(boolean userHasPin) {
        hasPin = userHasPin;
    }

    /**
     * @param idsp Idsp to associate with the user.
     */
    public void setIdsp(String idsp) {
        this.idsp = idsp;
    }

    /**
     * @param openId Openid to associate with the user.
     */
    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * @param sharedProvision True if the device connects with shared provision
     */
    public void setSharedBadge(boolean sharedProvision) {
        this.sharedProvision = sharedProvision;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = TextBuilders.newStringBuilder("User{openId='");
        TextBuilders.appendWithSeparator(stringBuilder, openId, '\'', ", globalId='");
        TextBuilders.appendWithSeparator(stringBuilder, globalId, '\'', ", username='");
        TextBuilders.appendWithSeparator(stringBuilder, username, '\'', ", firstName='");
        TextBuilders.appendWithSeparator(stringBuilder, firstName, '\'', ", lastName='");
        TextBuilders.appendWithSeparator(stringBuilder, lastName, '\'', ", emails=");

        return stringBuilder.append(emailAddresses)
                .append(", hasPin=").append(hasPin)
                .append(", idsp='").append(idsp).append('\'')
                .append('}').toString();
    }

    /**
     * Converts this SSO user into a {@link User}, turning the SSO addresses into plain strings.
     *
     * @return The converted User.
     */
    public User toUser() {
        User user = User.newUser(openId, username, firstName, lastName, SSOAddress.toStringCollection(emailAddresses), hasPin,
                exceededMaxAttempts, idsp);
        user.setGlobalId(globalId);
        user.setSharedBadge(sharedProvision);

        return user;
    }
}
