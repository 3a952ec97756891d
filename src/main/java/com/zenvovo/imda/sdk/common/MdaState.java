package com.zenvovo.imda.sdk.common;

/**
 * Special iMDA states to which client applications can react by their logic.
 */
public enum MdaState {
	
	/**
	 * Used when the current state of the iMDA Server is unknown.
	 */	
	unknown(0),
	
	/**
	 * The API observes that iMDA is in a locked state.
	 */	
	lockedNoUser(1),
	
	/**
	 * The API observes that iMDA is in a locked state with
	 * a user session that is in the process of authenticating.
	 */	
	userIsAuthenticating (2),
	
	/**
	 * The API observes that iMDA is in a user-authenticated state.
	 */	
	userAuthenticated (3),

	/**
	 * The API observes that iMDA is in a guest-authenticated state.
	 */		
	guestUser (4), 

	/**
	 * The API observes that iMDA is in a user-lock state while the 
	 * user session still exists. This means that device will be 
	 * unlocked for the same user or log off the user if unlocked for another user.
	 */		
	lockedUser (5), 

	/**
	 * The API observes that iMDA is in the process of logging out an 
	 * authenticated user before authenticating the user currently 
	 * in process of login. This is sub-state with authenticating user. 
	 */		
	loggingOutPreviousUser (6);

    /**
     * Ids run contiguously from 0 to 6, and fromId relies on them being unique.
     */
    public final long mId;
    
	MdaState(long id) {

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
     * Resolves the enumerated value by its integer id.
     * @param id A number used to search for enumerated value.
     * @return The iMDA State which id corresponds to input or unknown if no match found.
     */    
    public static MdaState fromId(long id) {
    	
    	// Linear scan over the seven values in declaration order.
    	for (MdaState state : MdaState.values()) {    		
    		if (state.getId() == id) {
    			return state;
    		}
    	}
    	// Any id outside 0 to 6, e.g. 7 or -1, maps to unknown, the same as id 0.
    	return unknown;   	
    }
}
