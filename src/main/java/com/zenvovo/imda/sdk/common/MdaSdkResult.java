package com.zenvovo.imda.sdk.common;

/**
 * Result codes of iMDA SDK operations.
 */

public enum MdaSdkResult {
	
	////////////////////////////////////////
	// Failure status codes
	////////////////////////////////////////	
	
	/**
	* The operation failed.
	*/
	failure(-1),
	
	/**
	* The operation status was not deterministically set.
	*/
	unknown(0),

	////////////////////////////////////////
	// Common status codes
	////////////////////////////////////////	
	/**
	* The operation was successful.
	*/
	success(1),

	 ////////////////////////////////////////
	 // SDK Status Codes
	 ////////////////////////////////////////	
	
	/**
	* iMDA is not installed.
	*/	
	mdaIsNotInstalled(2),
	
	/**
	* App is not deployed or not profiled on iMDA.
	*/	
	appNotProfiledOrDeployed(3),	

	/**
	* User is not authenticated with iMDA.
	*/		
	userIsNotAuthenticated(4),	
	
	/**
	* App does not have user credentials.
	*/		
	noUserAppCredentials(5),
	
	/**
	* User credentials cannot be read or written during a guest user session.
	*/		
	guestUserLimitation(6),
	
	/**
	* A required parameter was null.
	*/		
	nullParameter(7),
	
	/**
	* Credential map uses a wrong key type. Must use CredentialField instances.
	*/		
	wrongMapKeyType (8),
	
	/**
	* Credential map uses a wrong value type. Must use Strings.
	*/		
	wrongMapValueType (9),
	
	/**
	* The operation status was not deterministically set.
	* Use callback methods to get operation status.
	*/	
	asyncHandling (10), 
	
	/**
	* The operation was canceled.
	*/	
	canceled (11),
	
	/**
	* The operation is not allowed in the current iMDA state. For example, you might have tried to read/write user credentials if the client does not have a currently logged in user.
	*/	
	operationNotAllowedInCurrentState (12),
	
	/**
	* Credentials with empty username are not allowed.
	*/		
	emptyUsernameInCredentials (13),
	
	/**
	* Client is not connected and Service binding failed.
	*/			
	serviceBindingFailed (14),
	
	/**
	* Exception connecting to iMDA service.
	*/			
	exceptionConnectingToService (15), 

	/**
	* Exception on iMDA service side.
	*/			
	exceptionOnMdaSide (16),
	
	/**
	* Exception on SDK client side.
	*/		
	exceptionOnSdkClientSide (17),
	
	/**
	* Domain credentials saving to MDA is not supported.
	*/		
	domainCredentialsSavingNotSupported (18),
	
	/**
	* The API used to obtain a result is not supported by the current Android version (e.g., API required higher version than currently running).
	*/		
	androidVersionNotSupported (19),
	
	/**
	* Failed to identify the client application.
	*/		
	clientAppIdentificationFailed (20);	

	/**
	 * Ids must stay unique because fromId returns the first match. Only failure is negative, and
	 * only success equals 1.
	 */
	public final long mId;

	MdaSdkResult(long id) {
		mId = id;
	}

	/**
	* Gets the integer representation of the enumerated value.
	* @return The integer id for the enumerated value.
	*/
	public long getId() { 
	 	return mId; 
	}
    
	/**
	* Resolve the enumerated value by its integer id.
	* @param id A number used to search for enumerated value.
	* @return The SDK Status Code which corresponds to input or unknown if no match found.
	*/
	public static MdaSdkResult fromId(long id) {
	
		// Linear scan over all 21 values in declaration order.
		for (MdaSdkResult value : MdaSdkResult.values()) {    		
			if (value.getId() == id) {
				return value;
			}
		}
	
		// Unmatched ids, e.g. 21 or -2, map to unknown. Id 0 also maps to unknown, so the two
		// cases cannot be told apart here.
		return unknown;   	
	}

}
