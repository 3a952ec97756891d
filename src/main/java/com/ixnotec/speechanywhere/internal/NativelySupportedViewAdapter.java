/*
 * Wraps one native Android view as a text control adapter that can lose and regain that view. The
 * adapter keeps the view's id, so after detach sets the view to null, attachToViews can rebind it
 * by matching that id in a fresh view list and then reapply the stored processing indicator. The
 * per-view setters change the concept name, document field id or enabled state only when handed
 * the very view object this adapter holds, and they report whether they did.
 */
package com.ixnotec.speechanywhere.internal;

import android.view.View;
import android.widget.EditText;

import com.ixnotec.speechanywhere.internal.core.ProcessingIndicatorState;

import java.util.List;

public abstract class NativelySupportedViewAdapter extends BaseTextControlAdapter {
	public View view;
	public int viewId;
	public String conceptName;
	public String documentFieldId;
	public ProcessingIndicatorState processingIndicatorState;
	public boolean suppressed;

	public abstract void refresh();

	public NativelySupportedViewAdapter(String guid, View view, int viewId, boolean enabled, boolean suppressed) {
		super(guid, enabled);
		Logger.debug("Android", "NativelySupportedViewAdapter constructor: guid="+guid+", view="+view
				.toString()+", viewId="+viewId+", enabled="+enabled);
		this.view = view;
		this.viewId = viewId;
		this.conceptName = "";
		this.documentFieldId = "";
		this.suppressed = suppressed;
		// The cache is created after the view is assigned, because its constructor asks this
		// adapter whether it is attached.
		setCache(new TextControlCache(this));
		this.setProcessingIndicatorState(ProcessingIndicatorState.Off);
	}

	@Override
	public String GetConceptName() {
		return conceptName;
	}

	@Override
	public String GetDocumentFieldId() {
		return this.documentFieldId;
	}

	@Override
	public boolean IsAttached() {
		return view != null;
	}

	@Override
	public boolean IsFocused() {
		// Reports false, rather than failing, if the view's hasFocus call throws; while detached,
		// the base class answers instead.
		if (IsAttached()) {
			boolean ret = false;
			try {
				ret = this.view.hasFocus();
			} catch (Exception e) {
				Logger.verbose("Android", this.toString() + "View.hasFocus() FAILED: " + e.toString() + " (returning false)");
			}
			return ret;
		} else {
			return super.IsFocused();
		}
	}

	@Override
	public void SetFocus() {
		if (IsAttached()) {
			view.requestFocus();
			this.refresh();
		} else {
			super.SetFocus();
		}
	}

	public abstract void setProcessingIndicator(ProcessingIndicatorState state);

	public void setConceptName(String conceptName) {
		Logger.info("Android", this.toString() + ": concept name set to " + conceptName);
		this.conceptName = conceptName;
	}

	public void setEnabledState(boolean newState) {
		Logger.info("Android", this.toString() + ": Enabled set to " + newState);
		this.Enabled = newState;
	}

	/**
	 * Matching is by id only, so any view carrying this id is taken, and the stored indicator
	 * state is pushed to it before attach runs.
	 */
	public boolean attachIfIdMatches(View v) {		
		boolean ret = false;

		Logger.info("Android", this.toString() + "my id is " + this.viewId + ", v.getId()=" + v.getId());
		
		if (v.getId() == this.viewId) {
			Logger.debug("Android", this.toString() + "found its view by id=" + this.viewId + ": it is " + v.toString());
			this.view = v; 
			this.setProcessingIndicatorState(this.processingIndicatorState);
			this.attach();
			ret = true;
		} 
		return ret;
	}

	public boolean setConceptNameForView(View v, String str) {
		boolean ret = false;
		if (this.view == v) {
			this.setConceptName(str);
			ret = true;
		}
		return ret;
	}

	public boolean attachToViews(List<View> viewsToExamine) {
		boolean ret = false;
		if (viewsToExamine != null) {
			for (View v : viewsToExamine) {
				// Stops at the first matching view.
				if (this.attachIfIdMatches(v)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	public void setProcessingIndicatorState(ProcessingIndicatorState pis) {
		// Stores Off unless the manager has a speech bar and this adapter is enabled.
		this.processingIndicatorState = (SpeechAnywhereManager.getInstance().hasSpeechBar() && this.Enabled ? pis : ProcessingIndicatorState.Off);
		if (this.IsAttached()) {
			// The drawing is posted to the view's message queue, and each queued runnable applies
			// whatever state the field holds at the moment it runs.
			this.view.post(new Runnable() {
				@Override
				public void run() {					
					setProcessingIndicator(processingIndicatorState);					
				}
			});
		}
	}

	public void setDocumentFieldId(String documentFieldId) {
		Logger.info("Android", this.toString() + ": document field id set to " + documentFieldId);
		this.documentFieldId = documentFieldId;
	}

	public void setSuppressed(boolean suppressed) {
		this.suppressed = suppressed;
	}
	
	public boolean setDocumentFieldIdForView(View v, String str) {
		boolean ret = false;
		if (this.view == v) {
			this.setDocumentFieldId(str);
			ret = true;
		}
		return ret;
	}

	public boolean setEnabledForView(View view, boolean enabled) {
		boolean ret = false;
		if (this.view == view) {
			this.setEnabledState(enabled);
			ret = true;
		}
		return ret;
	}

	public void detach() {
		// The cache is cleared while the view is still set; afterwards IsAttached reports false.
		this.clearCache();
		this.view = null;
	}

	public View getView() {
		return this.view;
	}
	
	public int getViewId() {
		return this.viewId;
	}

	//factory method
	public static NativelySupportedViewAdapter createAdapter(View view, boolean enabled) {
		// Only views that EditTextAdapter accepts get an adapter, with a guid of tca_ plus the
		// view id; for any other view this returns null.
		NativelySupportedViewAdapter ret = null;
		if (EditTextAdapter.isViewSupported(view)) {
			ret = new EditTextAdapter("tca_" + view.getId(), (EditText) view, view.getId(), enabled);
		} else {
			Logger.verbose("Android", "NativelySupportedViewAdapter.createAdapter: View not supported: " + view.toString());
		}
		return ret;
	}
	
	public static boolean isViewSupported(View view) {
		return EditTextAdapter.isViewSupported(view);
	}
}
