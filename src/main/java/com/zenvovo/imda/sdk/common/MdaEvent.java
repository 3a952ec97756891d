package com.zenvovo.imda.sdk.common;

/**
* Special device states to which client applications can react.
*/
public enum MdaEvent {

	/**
	* Used when the event id could not be resolved.
	*/
	unknown(100),
	/**
	* Mobile Device Access has initiated user log out.
	*/
	userLogout(101),
	/**
	* Mobile Device Access has initiated device lock.
	*/
	deviceLock(102),
	/**
	* Mobile Device Access has initiated user log in.
	*/
	userLogin(103),
	/**
	* Mobile Device Access can read user data.
	*/
	userDataReady(104),
	/**
	* Mobile Device Access has entered guest mode.
	*/	
	enteredGuestMode(105);
	
    /**
     * Ids run from 100 to 105 in declaration order, and fromInt relies on them being unique.
     */
    public final int mId;
    
    MdaEvent(int id) {
    	mId = id;
    }
    
    /**
     * Gets the integer representation of the enumerated value.
     * @return Integer id for the enumerated value.
     */
    public int getId() { 
    	return mId; 
    }
   
    /**
     * Resolves the enumerated value by its integer id.
     * @param id A number used to search for enumerated value.
     * @return The event which id matches input id or unknown if no match found.
     */    
    public static MdaEvent fromInt(int id) {
    	
    	for (MdaEvent state : MdaEvent.values()) {    		
    		if (state.getId() == id) {
    			return state;
    		}
    	}
    	
    	// An unmatched id maps to unknown, so callers cannot tell an unrecognised id, e.g. 999,
    	// from a genuine 100.
    	return unknown;   	
    }
}
