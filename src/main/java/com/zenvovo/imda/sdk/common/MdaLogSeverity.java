package com.zenvovo.imda.sdk.common;

/**
 * Log severity levels as enumeration values.
 */
public enum MdaLogSeverity {

	/**
	 * Information.
	 */
	info(1),
	
	/**
	 * Warning.
	 */
	warning(2),
	
	/**
	 * Error.
	 */	
	error(3),
	
	/**
	 * Exception.
	 */	
	exception(4);

    public final int mId;
    
    MdaLogSeverity(int id) {
    	mId = id;
    }
    
    /**
     * Gets the integer representation of the enumerated value.
     * @return An integer id for the enumerated value.
     */
    public int getId() {
    	return mId;
    }
    
    /**
     * Resolves the enumerated value by id.
     * @param id A number used to search for enumerated value.
     * @return The log severity which id matches input id or "info" if no match found.
     */    
    public static MdaLogSeverity fromId(int id) {
    	
    	for (MdaLogSeverity severity : MdaLogSeverity.values()) {    		
    		if (severity.getId() == id) {
    			return severity;
    		}
    	}
    	
    	// Any unmatched id, e.g. 0 or 5, falls back to info, so an unrecognised severity is
    	// handled as the level with id 1.
    	return info;   	
    }
}
