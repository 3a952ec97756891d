/*
 * Drives voice control for a layout of native views and keeps its adapters in step with the
 * screen. Open and synchronize rescan the layout only when the context holder yields a live
 * context, and then hand on to the base class. fetchCustomAttrs reads settings from the parent
 * view's tag, and one of them, ignoreNextFocus, later decides whether getSortedViews follows focus
 * links or keeps plain screen order.
 */
package com.ixnotec.speechanywhere.internal;

import android.view.View;
import android.webkit.WebView;

import com.ixnotec.speechanywhere.internal.core.AndroidSdkCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Voice UI controller for native Android views. On open and synchronize it collects the supported
 * focusable views under the parent layout and passes them, in reading order, to updateAdapters.
 */
public class NativeVuiController extends VuiControllerImplementation {

	/**
	 * Set by open and read by activate, so an automatic open is only requested while no open has
	 * happened yet. It is set even when the scan is skipped for lack of a context.
	 */
	public boolean opened;
	/**
	 * When true, getSortedViews skips the focus-link pass and returns plain top-to-bottom,
	 * left-to-right order.
	 */
	public boolean ignoreNextFocus;
	
	public NativeVuiController(String guid, SpeechAnywhereLayout swipeLayout, AndroidSdkCore core, WebView webview) {
		super(guid, swipeLayout, core, webview);
		Logger.info("Android", "NativeVuiControllerImplementation " + toString() + "constructor enter");		
		this.opened = false;
		this.ignoreNextFocus = false;
		Logger.info("Android", "NativeVuiControllerImplementation " + toString() + "constructor exit");
	}

	@Override
	public void activate() {
		// Only an activation before any open asks for an automatic open, and it does so before the
		// base activation runs.
		if (!opened) {
			openIfAutoOpen();
		}
		super.activate();
	}

	@Override
	public void fetchCustomAttrs() {
		// A null context leaves every setting at its current value.
		ContextInfo ci = contextHolder.tryGet("fetchCustomAttrs", true);
		if (ci == null) return;
		
		// The tag holds entries such as language:xx;topic:yy, split first on semicolons and then
		// on colons.
		String vuiAttributes = (String)ci.parentView.getTag();
		Logger.debug("Android", "VuiController attributes = [" + vuiAttributes + "]");
		if (vuiAttributes != null) {
			String[] vuiAttrsNameValuePairs = vuiAttributes.split(";");
			String[] valueStrings;
			for (int i = 0; i < vuiAttrsNameValuePairs.length; i++) {
				valueStrings = vuiAttrsNameValuePairs[i].split(":");
				// An entry must split into exactly two parts, so a value that itself contains a
				// colon, or an entry with no colon, is logged and skipped.
				if (valueStrings.length == 2) {
					if (valueStrings[0].equalsIgnoreCase("language")) {
						Logger.debug("Android", "VuiController attributes: set language to [" + valueStrings[1] + "]");
						setLanguage(valueStrings[1]);
					} else if (valueStrings[0].equalsIgnoreCase("topic")) {
						Logger.debug("Android", "VuiController attributes: set topic to [" + valueStrings[1] + "]");
						setTopic(valueStrings[1]);
					} else if (valueStrings[0].equalsIgnoreCase("autoOpen")) {
						// Boolean.valueOf yields true only for "true" in any letter case, so any
						// other value turns auto-open off.
						boolean autoOpen = Boolean.valueOf(valueStrings[1]);
						Logger.debug("Android", "VuiController attributes: autoOpen is " + autoOpen + " parsed from [" + valueStrings[1] + "]");
						setAutoOpen(autoOpen);
					} else if (valueStrings[0].equalsIgnoreCase("ignore_nextfocus")) {
						// Unlike autoOpen, only true or false is accepted here; any other value
						// leaves the flag as it was.
						if (valueStrings[1].equalsIgnoreCase("true")) {
							this.ignoreNextFocus = true;
							Logger.verboseAt("GUI", "VuiController attributes: set ignore_nextfocus to [" + this.ignoreNextFocus + "]", "Serializer", "splitVuiControllerAttributes", 105);
						} else if (valueStrings[1].equalsIgnoreCase("false")) {
							this.ignoreNextFocus = false;
							Logger.verboseAt("GUI", "VuiController attributes: set ignore_nextfocus to [" + this.ignoreNextFocus + "]", "Serializer", "splitVuiControllerAttributes", 105);
						} else {
							Logger.infoAt("GUI", "Error parsing ignore_nextfocus as boolean: [" + valueStrings[1] + "]", "Serializer", "splitVuiControllerAttributes", 105);
						}
					} else {						
						Logger.infoAt("GUI", "Unknown name:value pair in VuiController attributes: name=[" + valueStrings[0] + "], value=[" + valueStrings[1] + "]", "Serializer", "splitVuiControllerAttributes", 105);
					}
				} else {
					Logger.infoAt("GUI", "Error parsing VuiController attribute entry [" + vuiAttrsNameValuePairs[i] + "]", "Serializer", "splitVuiControllerAttributes", 105);
				}
			}
		}
	}

	@Override public void open(String parameters) {
		Logger.debug("Android", this.toString() + "open(docId=" + parameters + ")");
		// The flag is raised before the context check, so a detached open still counts as opened
		// for activate.
		this.opened = true;
		ContextInfo ci = contextHolder.tryGet("open()", true);
		if (ci != null) {
			this.updateAdapters(getSortedViews(ci.parentView));
		} else {
			Logger.warn("Android", "open(): screen scraping not performed because we are in a detached state.");	
		}
		super.open(parameters);
	}

	@Override
	public void synchronize() {
		Logger.debug("Android", this.toString() + "synchronize()");
		ContextInfo ci = contextHolder.tryGet("synchronize()", true);
		if (ci != null) {
			this.updateAdapters(getSortedViews(ci.parentView));
		} else {
			Logger.warn("Android", "synchronize(): screen scraping not performed because we are in a detached state.");	
		}
		super.synchronize();
	}
	
	/**
	 * Find all the focusable views in the hierarchy, and return them sorted in a logical order (from left to right, from top to bottom).
	 * This does not consider other views (out of the focusable views) and their placement in the document (after, before, up to down, left to right)
	 */
	private ArrayList<View> getSortedViews(SpeechAnywhereLayout parentView) {
		Logger.debugAt("GUI", "getSortedViews enter", NativeVuiController.class.getSimpleName(), "getSortedViews", 492);
		
		ArrayList<View> viewListToSort = parentView.getFocusables(View.FOCUSABLES_ALL);
		Logger.debug("GUI", "getSortedViews: " + String.valueOf(viewListToSort.size()));
		
		Iterator<View> viewIterator = viewListToSort.iterator();
		while (viewIterator.hasNext()) {
			//remove unsupported Views from the processing
			View currentView = viewIterator.next();
			// Unsupported views are dropped before sorting, so neither the order nor the focus
			// links below can reach them.
			if (!NativelySupportedViewAdapter.isViewSupported(currentView)) {
				Logger.warn("GUI", "View " + currentView + " not supported");
				viewIterator.remove();
			} else {
				Logger.debug("GUI", "View " + currentView + " is supported");				
			}
		}
		
		// Orders by window row first, then by column. For example, views at (x,y) = (200,10),
		// (0,50) and (10,10) come out as (10,10), (200,10), (0,50).
		Collections.sort(viewListToSort, new Comparator<View>() {

			@Override
			public int compare(View view1, View view2) {
				// extract locations from view1 and view2
				int[] view1Location = new int[2];
				int[] view2Location = new int[2];

				view1.getLocationInWindow(view1Location);
				view2.getLocationInWindow(view2Location);

				// view1 and view2 on same horizontal level
				if (view1Location[1] == view2Location[1]) {
					// sort them according to the horizontal location, from left to right
					if (view1Location[0] < view2Location[0]) {
						return -1;
					} else if (view1Location[0] > view2Location[0]) {
						return 1;
					} else {
						return 0;
					}
				}
				// view1 is above view2
				else if (view1Location[1] < view2Location[1]) {
					return -1;
				}
				// view1 is below view2
				else {
					return 1;
				}
			}
		});
				
		//sort according to focus flow (if not ignoring) - this is the list of sorted views
		ArrayList <View> sortedViewList = new ArrayList <View>();
		
		// After each view is placed, the walk jumps to the view named by its next-focus-right id,
		// or else by its next-focus-down id. With geometric order A, B, C and A's right link
		// pointing to C, the result is A, C, B: the loop jumps to C, runs on to the end, and a
		// later pass picks up B.
		if (!ignoreNextFocus) {
			// Each pass places at least the first view not yet placed, so the passes end once
			// every view is in the new list.
			while (sortedViewList.size() < viewListToSort.size()) {
				for (int i = 0; i < viewListToSort.size(); i++) {
					if (!sortedViewList.contains( viewListToSort.get(i) )) {
						sortedViewList.add(viewListToSort.get(i));
						int nextFocusId = -1;
						if (viewListToSort.get(i).getNextFocusRightId() != -1 ) {
							nextFocusId = viewListToSort.get(i).getNextFocusRightId();
						} else if (viewListToSort.get(i).getNextFocusDownId() != -1) {
							nextFocusId = viewListToSort.get(i).getNextFocusDownId();
						}
						
						if (nextFocusId != -1) {
							Iterator<View> iter = viewListToSort.iterator();
							while (iter.hasNext()) {
								View curV = iter.next(); 
								// If several views carry the target id, the last one in the list
								// wins. A target that is already placed is not followed, which
								// ends chains that loop back. The index is set one below the
								// target's because the for loop's increment then lands on it.
								if (curV.getId() == nextFocusId && !sortedViewList.contains(curV)) {
									i = viewListToSort.indexOf(curV) - 1;														
								}
							}
						}
					}
				}
			}
			viewListToSort = sortedViewList;
		}
		Logger.debugAt("GUI", "getSortedViews exit", NativeVuiController.class.getSimpleName(), "getSortedViews", 558);
		return viewListToSort;
	}


	
}
