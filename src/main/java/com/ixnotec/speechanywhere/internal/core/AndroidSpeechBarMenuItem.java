/*
 * Holds one speech bar menu item's id, text, invocation and notification count, replacing null
 * strings with empty ones. The count is kept both as the normalized string and as its parsed int.
 */
package com.ixnotec.speechanywhere.internal.core;

public class AndroidSpeechBarMenuItem 
{
	public  String _menuItemId;
	public  String _menuItemText;
	public  String _menuItemInvocation;
	public int _mNotificationCount;
	public  String _menuItemNotificationCount;
	
	
	public AndroidSpeechBarMenuItem(String menuItemId, String menuItemText, String menuItemInvocation, String menuItemNotificationCountString)
	{
		_menuItemId = (null == menuItemId ? "" : menuItemId);
		_menuItemText = (null == menuItemText ? "" : menuItemText);
		_menuItemInvocation = (null == menuItemInvocation ? "" : menuItemInvocation);
		// Overwritten below with the lower-cased value.
		_menuItemNotificationCount = (null == menuItemNotificationCountString ? "": menuItemNotificationCountString);
		
		//Normalize the value
		menuItemNotificationCountString = (null == menuItemNotificationCountString ? "": menuItemNotificationCountString);
		menuItemNotificationCountString = menuItemNotificationCountString.toLowerCase();
		_menuItemNotificationCount = menuItemNotificationCountString;
		// Integer.valueOf throws NumberFormatException on an empty string, including one produced
		// from null, and on non-digits, so a decimal count is required. For example, "3" gives 3.
		_mNotificationCount = Integer.valueOf(menuItemNotificationCountString);
	}
	
	public String get_menuItemText() 
	{
		return _menuItemText;
	}
	
	public String get_menuItemInvocation() 
	{
		return _menuItemInvocation;
	}
	
	public int get_NotificationCount() {
		return _mNotificationCount;
	}

	public String get_menuItemId() {
		return _menuItemId;
	}

	
}
