/*
 * Stands in for a text control while its adapter is detached and replays what happened on
 * reattach. onAdapterDetached snapshots focus, selection and text into savedState, copies it into
 * currentState and starts an empty operation list. From then on the getters answer from
 * currentState, setText both records an operation and applies it to currentState, and undo and
 * redo are only recorded. onAdapterAttached replays the list against the real control and resets
 * all three fields to null, so the getters and setters may only be used between a detach and the
 * next attach.
 */
package com.ixnotec.speechanywhere.internal;

import com.ixnotec.speechanywhere.internal.core.TextControlAdapter.Selection;

import java.util.ArrayList;
import java.util.Collections;

public class TextControlCache {
	public static class CachedState {
		public boolean focused;
		public Selection selection;
		public String text;

		public CachedState(boolean focused, Selection selection, String text) {			
			this.focused = focused;
			this.selection = selection;
			this.text = text;
		}

		public CachedState(CachedState rhs) {
			this.focused = rhs.focused;
			// The selection is copied into a new object, so shifting the current state's selection
			// in place leaves the saved snapshot untouched.
			this.selection = new Selection(rhs.selection.start, rhs.selection.length);
			this.text = rhs.text;
		}

		//apply a SetText to the cached text and move the selection accordingly
		public void performSetText(int start, int length, String newText) {
			Logger.info("Android", this.toString() + "PerformSetText: start="+start+", length="+length+", newText.length="+newText.length());

			// A start beyond the end appends the text, whatever the length.
			if (start > this.text.length()) {
				Logger.verbose("Android", this.toString() + "PerformSetText start > text.length(). Text appended.");
				this.text = this.text + newText;
			} else {
				// The length is clamped to the end: on text of length 8, start 6 with length 5
				// replaces only 2 characters.
				if (start + length > this.text.length()) {
					length = this.text.length() - start;
					Logger.warn("Android", this.toString() + "PerformSetText start+length > text.length(). length reduced to " + length);
				}
				String beforeText = "";
				String afterText = "";
				// A negative start or length makes substring throw; the text is then left as it
				// was, though the selection step below still runs.
				try {
					beforeText = this.text.substring(0, start);
					afterText = this.text.substring(start + length, this.text.length());
					this.text = beforeText + newText + afterText;
					Logger.info("Android", "PerformSetText: [" + beforeText + "] + [" + newText + "] + [" + afterText + "] = [" + this.text + "]");
				} catch (Exception e) {
					Logger.verbose("Android",this.toString() + "PerformSetText: something went wrong with the substring() calls: " + e.toString() + ". TEXT WAS NOT INSERTED.");
				}
			}

			// The selection shifts only for edits that end at or before its start, so text inserted
			// at the cursor leaves the cursor after it. For example, with the selection at 10,
			// replacing 3 characters at 2 with 5 characters moves it to 12. Edits that overlap the
			// selection leave it unchanged.
			if (start + length <= this.selection.start) {
				int delta = newText.length() - length;
				Logger.info("Android",this.toString() + "PerformSetText adjusting selection by " + delta);
				this.selection.start += delta;
			}
		}

		@Override
		public String toString() { 
			return new StringBuilder().append("State(focused=").append(this.focused).append(", selection=").append(this.selection).append(", text is ").append(this.text.length()).append(" character long)").toString();
		}
	}

	public static class CacheOperation {}
	public static class UndoOperation extends CacheOperation {}
	public static class RedoOperation extends CacheOperation {}
	public static class SetTextOperation extends CacheOperation {
		public final int start;
		public final int length;
		public final String newText;

		public SetTextOperation(int start, int length, String newText) {
			this.start = start;
			this.length = length;
			this.newText = newText;
		}
	}

	public final BaseTextControlAdapter adapter;
	public ArrayList<CacheOperation> operations;
	public CachedState currentState;
	public CachedState savedState;

	public TextControlCache(BaseTextControlAdapter adapterToCache) {
		this.adapter = adapterToCache;
		this.currentState = null;
		this.savedState = null;
		if (this.adapter.IsAttached() == false) {
			Logger.verbose("Android", this.toString() + ": constructor: target not in attached state.");
		}
	}

	private void restoreState() {
		Logger.info("Android",this.toString() + ": restoreState: " + this.operations.size() + " SetText operations cached.");
		boolean currFocus = this.adapter.IsFocused();
		// A focus mismatch is only logged; focus is not changed here.
		if (currentState.focused == true && currFocus != savedState.focused) {
			Logger.info("Android",this.toString() + ": restoreState: current focus (" + currFocus + ") doesn't match saved state (" + savedState.focused + ") -> NOT SETTING focus");
		}

		String currText = this.adapter.GetText(0, -1);
		Selection currSelection = this.adapter.GetSelection();
		Selection savedSelection;

		// When the control still holds the saved text, every recorded operation, undo and redo
		// included, is replayed in order at its recorded position.
		if (currText.equals(savedState.text)) {//text should be the same

			for (CacheOperation c : this.operations) {

				if (c instanceof SetTextOperation) {

					SetTextOperation op = (SetTextOperation)c;
					this.adapter.SetText(op.start, op.length, op.newText);

				} else if (c instanceof UndoOperation) {
					this.adapter.Undo();
				} else if (c instanceof RedoOperation) {
					this.adapter.Redo();
				}
			}

			//all the operations were replayed (text should be the same, but still check)
			savedSelection = savedState.selection;
			// The cached selection is applied only if the control's selection still equals the one
			// saved at detach.
			if (currSelection.equals(savedSelection)) {//current selection should be the same as recorded
				this.adapter.SetSelection(this.currentState.selection.start, this.currentState.selection.length);
			} else {
				Logger.warn("Android",this.toString() + ": restoreState: current selection " + currSelection + " doesn't match saved state " + savedSelection + " -> NOT applying cached selection");
			}

		} else {

			Logger.warn("Android",this.toString() + ": restoreState: current text differs from saved state. Current=[" + currText + "], saved=[" + savedState.text + "]. Applying all pending SetText operations (" + this.operations.size() + ") at the current cursor position, in reverse order, and discarding undo/redo operations.");
			// Recorded positions are not used on changed text: each SetText is inserted at the end
			// of the current selection instead. Reversing the list first keeps the original order,
			// so inserting B and then A at the same point yields AB. Undo and redo are dropped.
			Collections.reverse(this.operations);
			for (CacheOperation c : this.operations) {

				if (c instanceof SetTextOperation) {
					SetTextOperation op = (SetTextOperation)c;	
					this.adapter.SetText(currSelection.start + currSelection.length, 0, op.newText);//apply all the strings at the end of the current selection
				}
			}

			// Puts the selection back where it was, so the inserted text sits just after it.
			this.adapter.SetSelection(currSelection.start, currSelection.length);//restore the selection

		}

		//destroy all the data
		this.currentState = null;
		this.savedState = null;
		this.operations = null;
	}

	private void saveState() {
		Logger.info("Android",this.toString()+ ": saveState()");
		this.savedState = new CachedState(this.adapter.IsFocused(), this.adapter.GetSelection(), this.adapter.GetText(0, -1));
		this.currentState = new CachedState(this.savedState);
		this.operations = new ArrayList<CacheOperation>();
		Logger.info("Android", this.toString() + ": state has been saved, it is: " + this.savedState.toString());
	}

	public Selection getSelection() {
		// Returns the live cached object, not a copy, so a caller that changes it changes the
		// cache.
		Selection ret = this.currentState.selection;
		Logger.info("Android",this.toString() + ": GetSelection(): returning cached state " + ret.toString());
		return ret;
	}

	public String getText(int start, int length) {
		// Start and length are ignored; the whole cached text is returned.
		String ret = this.currentState.text;
		Logger.info("Android",this.toString() + ": GetText(start=" + start + ", length=" + length + "): returning cached state " + ret);
		return ret;
	}

	public void setText(int start, int length, String text) {
		Logger.info("Android",this.toString() + ": SetText(start=" + start + ", length=" + length + ", text.length=" + text.length() + ")");
		// The operation keeps the caller's start and length unclamped, while currentState applies
		// the clamped form.
		this.operations.add(new SetTextOperation(start, length, text));
		this.currentState.performSetText(start, length, text);
	}

	public void setSelection(int start, int length) {
		Logger.info("Android",this.toString() + ": SetSelection(start=" + start + ", length=" + length + ")");
		this.currentState.selection = new Selection(start, length);
	}

	public boolean isFocused() {
		Logger.info("Android",this.toString() + ": IsFocused(): returning cached state " + this.currentState.focused);
		return this.currentState.focused;
	}

	public void redo() {
		Logger.info("Android",this.toString() + ": Redo()");
		// Undo and redo are only queued; the cached text and selection do not change until the
		// control is reattached.
		this.operations.add(new RedoOperation());
	}

	public void setFocused() {
		Logger.info("Android",this.toString() + ": SetFocused()");
		this.currentState.focused = true;
	}

	public void undo() {
		Logger.info("Android",this.toString() + ": Undo()");
		this.operations.add(new UndoOperation());
	}

	public void onAdapterAttached() {

		// currentState is null while attached, so there is nothing to replay.
		if (this.currentState == null) {
			Logger.warn("Android",this.toString() + ": onAdapterAttached() called in already attached state -> no-op");
		} else {
			restoreState();
		}

	}

	public void onAdapterDetached() {

		// A non-null currentState means a snapshot is already held, and taking another would
		// discard the recorded operations.
		if (this.currentState != null) {
			Logger.warn("Android",this.toString() + ": onAdapterDetached() called in already detached state -> no-op");
		} else {
			saveState();
		}


	}

	@Override
	public String toString() {

		return new StringBuilder().append("Cache[").append(this.adapter.GetGuid()).append("] ").toString();

	}

}
