package com.ixnotec.speechanywhere.internal.core;

/**
 * Defines a Client Connection Info Java peer.
 */
public class AndroidClientConnectionInfo {

    public String _userId;
    public String _accountToken;
    public String _applicationName;
    public String _partnerToken;

    /**
     * Parameter order differs from field order: partnerToken comes third and applicationName
     * fourth. Null arguments are stored as empty strings, so the getters return non-null unless
     * the public fields are reassigned.
     */
    public AndroidClientConnectionInfo(String userId,
                                String accountToken,
                                String partnerToken,
                                String applicationName){

        _userId = userId == null ? "" : userId;
        _accountToken = accountToken == null ? "" : accountToken;
        _partnerToken = partnerToken == null ? "" : partnerToken;
        _applicationName = applicationName == null ? "" : applicationName;
    }

    /**
     * Returns the Account Token.
     * @return the Account Token (String).
     */
    public String getAccountToken() {
        return _accountToken;
    }

    /**
     * Returns the Application Name.
     * @return the Application Name (String).
     */
    public String getApplicationName() {
        return _applicationName;
    }

    /**
     * Returns the Partner Token.
     * @return the Partner Token (String).
     */
    public String getPartnerToken() {
        return _partnerToken;
    }

    /**
     * Returns the User Id.
     * @return the User Id (String).
     */
    public String getUserId() {
        return _userId;
    }
}
