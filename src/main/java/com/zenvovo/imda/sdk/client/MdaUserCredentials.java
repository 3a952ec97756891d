package com.zenvovo.imda.sdk.client;

import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.models.IMdaUserCredentials;
import com.zenvovo.imda.sdk.utils.secure.SecureString;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

/**
 * User credentials on iMDA secured device represented by key/value pairs.
 */
public class MdaUserCredentials implements IMdaUserCredentials{

	/**
	 * Holds its own copy of the entries, so later changes to the caller's map are not seen. The
	 * SecureString values are the same objects, not copies.
	 */
	public Map<String, SecureString> mUserCredentials = new HashMap<String, SecureString>();
	
	/**
	 * Constructor.
	 * @param userCredentials User credentials map.
	 */
	public MdaUserCredentials(Map<String, SecureString> userCredentials){

		if (userCredentials == null) {
			throw new InvalidParameterException("Null parameter: userCredentials");
		}
		
		// Null keys and values are copied as given.
		for (Map.Entry<String, SecureString> credentialPair : userCredentials.entrySet()) {
			mUserCredentials.put(credentialPair.getKey(), credentialPair.getValue());
		}		
	}

	/**
	 * Gets a credential value.
	 * @param credentialField A credential field.
	 * @return The credential value.
	 */		
	@Override
	public SecureString get(CredentialField credentialField) {
		
		if (credentialField == null) {
			throw new InvalidParameterException("Null parameter: credentialField");
		}
		
		// Looks up by the field id, e.g. password reads key "PWD", so it also returns a value
		// stored under the custom key "PWD". An absent key yields null.
		return mUserCredentials.get(credentialField.getId());
	}
	
	/**
	 * Gets a credential value.
	 * @param customCredentialField A custom credential field.
	 * @return The custom credential value.
	 */		
	@Override
	public SecureString get(String customCredentialField){
		
		if (customCredentialField == null) {
			throw new InvalidParameterException("Null parameter: customCredentialField");
		}
		
		return mUserCredentials.get(customCredentialField);
	}
}
