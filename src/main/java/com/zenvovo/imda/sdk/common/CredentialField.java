package com.zenvovo.imda.sdk.common;

/**
 * Defines strongly typed credential fields as enumeration values. Note that 
 * <code>IMdaUserCredentials.get</code> methods exist as overloaded counterparts 
 * to support enumerated values and plain strings. Mixed use of enum and string keys
 * for the same credential field is not supported. Solely rely either on system-defined 
 * enum keys or custom-defined string keys on a per-credential-field basis.
 */
public enum CredentialField {
	/**
	 * A username.
	 */
	username("USR"),
	/**
	 * A password.
	 */	
	password("PWD"),
	/**
	 * A domain.
	 */		
	domain("DOM"),
	/**
	 * The string id for a password1.
	 */		
	password1("PWD1"),
	/**
	 * The string id for a password2.
	 */		
	password2("PWD2"),
	/**
	 * A pin.
	 */
	pin("PIN"),
	/**
	 * The string id for a site.
	 */	
	site("SITE"),
	/**
	 * The string id for a group.
	 */		
	group("GRP"),
	/**
	 * The string id for a upnUsername.
	 */		
	upnUsername("UPN");

    /**
     * Ids are the lookup keys in IMdaUserCredentials and must stay unique, since create returns
     * the first match in declaration order.
     */
    public final String mId;
    
    
    CredentialField(String id) {
    	mId = id;
    }
    
    /**
     * Gets the id by field name.
     * @return The id for the field.
     */
    public String getId() { 
    	return mId; 
    }
    

    /**
     * Resolves the enumerated value by its id.
     * @param id The id to search for enumerated value.
     * @return The credential field which id matches input id or null if no match found.
     */    
    public static CredentialField create(String id) {
    	
    	for (CredentialField field : CredentialField.values()) {    		
    		// Matching ignores case, e.g. "pwd" resolves to password. A null id matches nothing.
    		if (field.getId().equalsIgnoreCase(id)) {
    			return field;
    		}
    	}
    	// Unlike the other enums, an unknown id yields null rather than a fallback value.
    	return null;   	
    }
}
