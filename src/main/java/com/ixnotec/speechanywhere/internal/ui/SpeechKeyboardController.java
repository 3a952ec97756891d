/*
 * Keeps one SpeechKeyboardState as the record of what the speech keyboard shows and pushes it to
 * an attached SpeechContainerView. Each mutator writes fields of that state and then calls
 * notifyViewChanged, which posts applyUiState onto the UI queue of the view's dialogView. Changes
 * made while no view is attached stay in the state and appear once setView attaches a view,
 * because setView notifies right away.
 */
package com.ixnotec.speechanywhere.internal.ui;

import com.ixnotec.speechanywhere.internal.BluetoothController;
import com.ixnotec.speechanywhere.internal.core.AndroidSpeechBarMenuItem;
import com.ixnotec.speechanywhere.internal.core.AudioQuality;

import java.util.List;

import org.apache.http.cookie.Cookie;

public class SpeechKeyboardController {
	
	public SpeechKeyboardState state;
	public SpeechContainerView view;
	
	public SpeechKeyboardController()
	{
		view = null;
		state = new SpeechKeyboardState();
	}
	
	public void setView(SpeechContainerView view)
	{
		// A null argument is ignored, so the current view stays attached.
		if(view != null) {
			this.view = view;
			notifyViewChanged();
		}
	}
	
	public void removeView(SpeechContainerView view)
	{
		// Detaches only when the given view is the attached one, so tearing down an older view
		// cannot detach its replacement.
		if(view != null && view == this.view) {
			this.view = null;
		}
	}
	
	public void notifyViewChanged()
	{
		// Without a dialogView nothing is posted; the state still holds the change, and the next
		// notification carries it.
		if(this.view != null && this.view.dialogView != null) {
			this.view.dialogView.post(new Runnable() {
				@Override
				public void run() {
					// The field is read again when the runnable runs, so a removeView between
					// posting and running skips the update, and a view attached meanwhile gets the
					// whole current state.
					if(view != null)
						view.applyUiState(state);  
				}
			});
		}
	}
	
	public void setLevelAndQuality(int level, AudioQuality quality) {
		this.state.volumeLevel = level;
		this.state.audioQuality = quality;
		
		notifyViewChanged();
	}

	public void setCookies(List<Cookie> cookies) {
		this.state.cookies = cookies;
		
		notifyViewChanged();		
	}

	public void addErrorMessage(String category, String instance, String message) {
		// Inserted at index 0, so the list holds the newest message first.
		this.state.messages.add(0, new SpeechKeyboardState.Message(SpeechKeyboardState.Message.Severity.Error,
				category, instance, message));
		
		notifyViewChanged();
	}
	
	public void addWarningMessage(String category, String instance, String message) {
		this.state.messages.add(0, new SpeechKeyboardState.Message(SpeechKeyboardState.Message.Severity.Warning,
				category, instance, message));
		
		notifyViewChanged();		
	}
	
	public void showNotice() {
		this.state.noticeShown = true;
		
		notifyViewChanged();
	}
	
	public void setNotice(String category, String instance, String message) {
		this.state.noticeShown = true;
		this.state.notice = new SpeechKeyboardState.Notice(category, instance, message);
		
		notifyViewChanged();		
	}
	
	public void hideNotice() {
		this.state.noticeShown = false;
		
		notifyViewChanged();
	}
	
	public boolean isNoticeShown() {
		return this.state.noticeShown;
	}

	public void addTextLine(String s) {
		// Appended, so text lines and prompts keep arrival order.
		this.state.textLines.add(s);
		
		notifyViewChanged();		
	}

	public void enable() {
		this.state.enabled = true;
		
		notifyViewChanged();
	}
	
	public void disable() {
		this.state.enabled = false;
		
		notifyViewChanged();
	}
	
	public void setRecording(boolean recording) {
		this.state.recording = recording;
		
		notifyViewChanged();		
	}
	
	public void setProgressVisible(boolean progress) {
		this.state.progressVisible = progress;
		
		notifyViewChanged();		
	}
		
	public void addPrompt(int recordEventType, String text) {
		this.state.prompts.add(new SpeechKeyboardState.Prompt(recordEventType, text));
		
		notifyViewChanged();		
	}

	public void refreshView() {
		if (this.view != null) {
			// Posted on the view itself, not on dialogView, and checked again on the UI thread as
			// in notifyViewChanged.
			this.view.post(new Runnable() {
				@Override
				public void run() {
					if(view != null)
						view.clearWebContainer();
				}
			});
		}		
	}

	public void setMenuItems(AndroidSpeechBarMenuItem[] menuItems) {
		// Replaces the whole map; items are keyed by menu item id, so a later item with the same
		// id overwrites an earlier one.
		state.menuItems.clear();
		for(AndroidSpeechBarMenuItem menuItem : menuItems) {
			state.menuItems.put(menuItem.get_menuItemId(), menuItem);
		}
		
		notifyViewChanged();		
	}
	
	public void setBluetoothState(BluetoothController.State state) {
		this.state.bluetoothState = state;
		
		notifyViewChanged();		
	}
	
}
