package com.ixnotec.speechanywhere.internal;

import com.ixnotec.speechanywhere.internal.core.TextControlAdapter;

/**
 * Base of the adapters that bind a control to the core. While the control is detached, the
 * text operations are served by the TextControlCache; when it is attached again the cached edits
 * are replayed on it.
 */
public abstract class BaseTextControlAdapter extends TextControlAdapter {
	public TextControlCache cache;

	public BaseTextControlAdapter(String guid, boolean enabled) {
		super(guid, enabled);
	}

	public void setCache(TextControlCache cache) {
		this.cache = cache;
	}

	/**
	 * Takes the snapshot the cache serves from while detached; called while the control is still
	 * reachable.
	 */
	public void clearCache() {
		cache.onAdapterDetached();
	}

	/**
	 * Called once the control is set again: replays the cached edits on it.
	 */
	public void attach() {
		onReattached();
	}

	public void onReattached() {
		cache.onAdapterAttached();
	}

	public void onDetaching() {
		clearCache();
	}

	@Override
	public boolean IsFocused() {
		return cache.isFocused();
	}

	@Override
	public void SetFocus() {
		cache.setFocused();
	}

	@Override
	public Selection GetSelection() {
		return cache.getSelection();
	}

	@Override
	public String GetText(int start, int length) {
		return cache.getText(start, length);
	}

	@Override
	public void SetText(int start, int length, String text) {
		cache.setText(start, length, text);
	}

	@Override
	public void SetSelection(int start, int length) {
		cache.setSelection(start, length);
	}

	@Override
	public void Undo() {
		cache.undo();
	}

	@Override
	public void Redo() {
		cache.redo();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + GetGuid() + "] ";
	}
}
