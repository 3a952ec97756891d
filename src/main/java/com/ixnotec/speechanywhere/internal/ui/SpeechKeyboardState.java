/*
 * Plain mutable holder of everything the speech keyboard bar shows, written by
 * SpeechKeyboardController and read when the view applies state. Fields are public and set
 * directly. A fresh instance starts disabled and not recording, with volume 0, quality OK,
 * Bluetooth NOT_AVAILABLE, no notice and empty collections.
 */
package com.ixnotec.speechanywhere.internal.ui;

import com.ixnotec.speechanywhere.internal.BluetoothController;
import com.ixnotec.speechanywhere.internal.core.AndroidSpeechBarMenuItem;
import com.ixnotec.speechanywhere.internal.core.AudioQuality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class SpeechKeyboardState {
	public static class Prompt {
		public int eventType;
		public String prompt;
		public Prompt(int eventType, String prompt){
			this.eventType = eventType;
			this.prompt = prompt;
		}
	}
	
	public static class Message {
		public enum Severity {
			Error, Warning
		}		
		public String category, instance, message;
		
		public Message(Severity severity, String category, String instance, String message) {
			super();
			this.category = category;
			this.instance = instance;
			this.message = message;
		}
	}
	
	public static class Notice {
		public String category;
		
		public Notice(String category, String instance, String message) {
			super();
			this.category = category;
		}		
	}

	public boolean progressVisible = false;
	public boolean recording = false;
	public boolean enabled = false;
	public int volumeLevel = 0;
	public AudioQuality audioQuality = AudioQuality.OK;
	/**
	 * The controller adds error and warning messages at the front, so index 0 is the newest.
	 */
	public List<Message> messages = new ArrayList<Message>();
	public List<String> textLines = new ArrayList<String>();
	public boolean noticeShown = false;
	public Notice notice = null;
	public List<Cookie> cookies = new ArrayList<Cookie>();
	public BluetoothController.State bluetoothState = BluetoothController.State.NOT_AVAILABLE;
	public List<Prompt> prompts = new ArrayList<Prompt>();
	/**
	 * Keyed by menu item id; the view sums the notification counts of all values to draw the
	 * options badge.
	 */
	public HashMap<String, AndroidSpeechBarMenuItem> menuItems = new HashMap<String, AndroidSpeechBarMenuItem>();

}
