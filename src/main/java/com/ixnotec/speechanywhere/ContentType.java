/*
 * Names the kinds of form that Session.showForm can display.
 */
package com.ixnotec.speechanywhere;

public enum ContentType {
    Default,
	VoiceCommands,
	EndUserHelp,
	AutoTexts,
    AddWord
}
