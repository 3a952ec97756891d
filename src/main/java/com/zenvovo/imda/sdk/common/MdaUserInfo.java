package com.zenvovo.imda.sdk.common;

/**
* This class enumerates basic user identity components.
*/
public enum MdaUserInfo {
	/**
	* The username.
	*/
	username,
	/**
	* The user's display name.
	*/
	displayName,
	/**
	* The user's domain.
	*/	
	domain
}
