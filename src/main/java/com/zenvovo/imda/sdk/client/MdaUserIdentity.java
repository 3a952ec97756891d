package com.zenvovo.imda.sdk.client;

import com.zenvovo.imda.sdk.models.IMdaUserIdentity;

import java.security.InvalidParameterException;
import java.util.Map;

/**
 * User identity on iMDA secured device represented by key/value pairs.
 */
public class MdaUserIdentity implements IMdaUserIdentity {

	public String mUsername;
	public String mDisplayName;
	public String mDomain;
	/**
	 * Kept by reference and may be null; get then returns null for every field.
	 */
	public Map<String, String> mCustom;
	
	/**
	 * Constructor.
	 * @param username Username.
	 * @param displayName Display name.
	 * @param domain  Domain.
	 * @param custom Custom fields as key/value pairs.
	 */
	public MdaUserIdentity(String username, String displayName, String domain, Map<String, String> custom) {	
		
		if (username == null) {
			throw new InvalidParameterException("Null parameter: username");
		}
		
		if (displayName == null) {
			throw new InvalidParameterException("Null parameter: displayName");
		}
		
		if (domain == null) {
			throw new InvalidParameterException("Null parameter: domain");
		}
		
		mUsername = username;
		mDisplayName = displayName;
		mDomain = domain;
		mCustom = custom;
	}

	/**
	 * Gets the username for the identity.
	 * @return Username.
	 */
	@Override
	public String getUsername() {
		return mUsername;
	}

	/**
	 * Gets the display name for the identity.
	 * @return Display name.
	 */	
	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * Gets the domain for the identity.
	 * @return Domain.
	 */
	@Override
	public String getDomain() {
		return mDomain;
	}

	/**
	 * Gets the custom field as key/value pair.
	 * @param field A custom field to obtain.
	 * @return The custom field requested.
	 */	
	@Override
	public String get(String field) {
		
		if (field == null) {
			throw new InvalidParameterException("Null parameter: field");
		}
		
		if (mCustom == null) {
			return null;
		}
		
		return mCustom.get(field);
	}
	
	/**
	 * Hash of a string that agrees with equalsIgnoreCase.
	 */
	private static int caseInsensitiveHash(String value) {
		int h = 0;
		for (int i = 0; i < value.length(); i++) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(value.charAt(i)));
		}
		return h;
	}

	/**
	 * Hash code over the username and domain, ignoring case, to match equals.
	 */
	@Override
	public int hashCode() {
		
        // Each step computes h = h * 18 + x, with int overflow wrapping; e.g. from 1, a username
        // hash of 5 gives 23.
        int hashCode = 1;
        
        hashCode += hashCode * 17 + caseInsensitiveHash(mUsername);
        hashCode += hashCode * 17 + caseInsensitiveHash(mDomain);
         

                
        return hashCode;
	}
	
	/**
	 * Equality check for user identities. Note that custom field is 
	 * currently not used for equality check.
	 * 
	 * @param object An object reference with which to compare.
	 */	
	@Override
    public boolean equals(Object object) {
        
		boolean result = false;
		
        if (object != null) {
            // Requires an exact class match, so a subclass instance never compares equal.
            if (MdaUserIdentity.class == object.getClass()) {

                MdaUserIdentity rhs = (MdaUserIdentity)object;
                // Username and domain compare ignoring case, and display name and custom fields
                // are ignored, so "Bob"/"DOM" equals "bob"/"dom".
                result = rhs.getUsername().equalsIgnoreCase(this.mUsername) &&
                		 rhs.getDomain().equalsIgnoreCase(this.mDomain);
            }                	
        }
       
        return result;
    }

	/**
	 * Factory method to create empty user identity. Use to pass non-null value
	 * instead of null to the client.
	 * @return User identity with "empty" fields.
	 */		
	public static MdaUserIdentity createEmpty() {
		
		// Empty strings pass the null checks, and any two empty identities compare equal.
		return new MdaUserIdentity("", "", "", null);
	}
}
