package com.zenvovo.imda.sdk.models;

import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

/**
 * User credentials on an iMDA secured device, read by field id or by custom key.
 */
public interface IMdaUserCredentials {
    SecureString get(CredentialField credentialField);

    SecureString get(String customCredentialField);
}
