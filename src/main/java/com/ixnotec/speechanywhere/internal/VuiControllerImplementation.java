/*
 * Connects a speech-recognition core to an Android activity's text fields. The core's listener
 * callbacks become focus requests, processing indicators, listener events and a corrections popup,
 * while lifecycle, focus, layout and touch callbacks go back into the core. All view work reads
 * contextHolder, which attachVuiController sets and detach2 clears; each method that reads it
 * returns early while it is empty. The adapters list binds each View or ITextControl and is
 * rebuilt by updateAdapters. Properties set before a binding exists are cached until open() or
 * synchronize() applies them.
 */
package com.ixnotec.speechanywhere.internal;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.ixnotec.speechanywhere.VuiControllerEventListener;
import com.ixnotec.speechanywhere.custom.ITextControl;
import com.ixnotec.speechanywhere.internal.core.AndroidSdkCore;
import com.ixnotec.speechanywhere.internal.core.ProcessingIndicatorState;
import com.ixnotec.speechanywhere.internal.core.RecordEventType;
import com.ixnotec.speechanywhere.internal.core.TextControlAdapter;
import com.ixnotec.speechanywhere.internal.core.VuiControllerBase;
import com.ixnotec.speechanywhere.internal.core.WcisEventListener;
import com.ixnotec.speechanywhere.internal.network.WebViewController;
import com.ixnotec.speechanywhere.internal.ui.CorrectionLayout;
import com.ixnotec.speechanywhere.internal.ui.SoftKeyboardStateDetector;
import com.ixnotec.speechanywhere.internal.ui.SpeechContainerView;
import com.ixnotec.speechanywhere.internal.ui.SpeechKeyboardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.CookieStore;

public abstract class VuiControllerImplementation extends VuiControllerBase
		implements ViewTreeObserver.OnGlobalFocusChangeListener,
		Application.ActivityLifecycleCallbacks, ComponentCallbacks,
		GestureDetector.OnGestureListener, View.OnLayoutChangeListener, WcisEventListener {

	/**
	 * Holds the current parent layout and its context. It is null between detach2 and the next
	 * attachVuiController, so callers go through tryGet and stop on null.
	 */
	public class ContextHolder {

		public ContextInfo contextInfo = null;

		public void clear() {
			Logger.info("Android", "ContextInfoProvider.clear()");
			contextInfo = null;
		}

		// Returns null instead of throwing while detached
		public ContextInfo tryGet(String funcNameForWarning,
				boolean warnIfActive) {

			// warnIfActive only picks the log level. The keyboard helpers pass false, so their
			// calls while detached log at info level instead of warn.
			if (contextInfo == null) {

				if (warnIfActive)
					Logger.warn("Android",
							"ContextInfoProvider.tryGet() called in detached state from method "
									+ funcNameForWarning);
				else
					Logger.info("Android",
							"ContextInfoProvider.tryGet() called in detached state from method "
									+ funcNameForWarning);

				return null;
			}

			return contextInfo;
		}

		/**
		 * info must be non-null, because toString() is called on it for the log line before it is
		 * stored.
		 */
		public void set(ContextInfo info) {
			Logger.info("Android", "ContextInfoProvider.set(" + info.toString() + ")");
			contextInfo = info;
		}
	}

	/**
	 * An immutable pair of the SpeechAnywhereLayout and the Context it was created in. Several
	 * methods cast that context to Activity, so it has to be one.
	 */
	public static class ContextInfo {

		public ContextInfo(SpeechAnywhereLayout parentView, Context drawingContext) {
			this.parentView = parentView;
			this.context = drawingContext;
		}

		@Override
		public String toString() {
			return "Parent=" + parentView + ", Context=" + context;
		}

		public final SpeechAnywhereLayout parentView;
		public final Context context;
	}

	public final ContextHolder contextHolder = new ContextHolder();
	public AndroidSdkCore sdkCore;
	public boolean webViewAttached; // true once a web bridge has been created

	/**
	 * These are the last two views passed to setFocusedView. onSingleTapUp compares them to tell a
	 * tap on a different field from a repeat tap.
	 */
	public View previousFocusedView;
	public View focusedView;
	/**
	 * Only stored here and passed to removeVuiController when the web bridge is released.
	 */
	public int displayMode;
	/**
	 * Created only when the manager reports a speech bar. Without it, handleTouchEvent always
	 * returns false.
	 */
	public GestureDetector gestureDetector;

	public VuiControllerEventListener eventListener = null;
	/**
	 * When true, the next handleActivityPaused skips deactivate() once and resets the flag.
	 * onConfigurationChanged sets it for 500 ms while the controller is active.
	 */
	public boolean willResurrect = false;
	/**
	 * Set by activate() and cleared by deactivate(). open() reads it to repeat the base activation
	 * after a document is opened.
	 */
	public boolean activated = false;
	/**
	 * Stays true until open() or close() receives a non-empty id. While it is true,
	 * initializeOnSessionOpen auto-opens the controller.
	 */
	public boolean documentApiUnused = true;
	/**
	 * Set from the tag attribute "autoOpen" or through setAutoOpen, and read only by
	 * openIfAutoOpen.
	 */
	public boolean autoOpen = true;
	/**
	 * Holds properties set for a View or ITextControl that no adapter has claimed yet.
	 * applySetViewProperties applies each entry and removes it once an adapter for that key
	 * exists.
	 */
	public HashMap<java.lang.Object, String> conceptNames;
	/**
	 * The same caching scheme as conceptNames, for document field ids and enabled states. Only
	 * native view adapters consume enabledStates.
	 */
	public HashMap<java.lang.Object, String> documentFieldIds;
	public HashMap<java.lang.Object, Boolean> enabledStates;
	/**
	 * Non-null only when a WebView was passed to the constructor, until releaseWebBridge destroys
	 * it.
	 */
	public com.ixnotec.speechanywhere.internal.network.WebViewController webBridge;
	/**
	 * The popup currently added to the parent layout, or null. correctionsContent and
	 * correctionsLayoutListener remember the content view and its keyboard listener, so
	 * closeCorrections can unregister the listener.
	 */
	public CorrectionLayout correctionsView = null;
	/**
	 * Set by OnHideCorrections and cleared by OnShowCorrections. The re-show in onActivityResumed
	 * runs only while it is false.
	 */
	public boolean correctionsHidden = false;
	private ViewTreeObserver.OnGlobalLayoutListener correctionsLayoutListener = null;
	private View correctionsContent = null;
	/**
	 * The bindings between text fields and the core. updateAdapters replaces the whole list, and
	 * attachAdapters removes native entries whose views are gone.
	 */
	public ArrayList<TextControlAdapter> adapters = new ArrayList<TextControlAdapter>();
	/**
	 * Stays null if the constructor found no context; positionCorrections then skips it.
	 */
	public SoftKeyboardStateDetector layoutManager;
	/**
	 * A handler on the main looper. It defers view work from core callbacks and schedules the
	 * corrections popup.
	 */
	public Handler mainHandler;
	/**
	 * True between OnShowView and OnHideView. While it is true, focus changes are not reported to
	 * the core.
	 */
	public boolean viewShown = false;

	/**
	 * Attaches to the parent layout first, because every later step reads contextHolder. If no
	 * context results, for example with a null parentView, the constructor returns early and
	 * leaves the maps, handler, detector and listeners unset.
	 */
	public VuiControllerImplementation(String vcId, SpeechAnywhereLayout parentView,
			AndroidSdkCore protocolEngine, WebView webView) {
		super(vcId, protocolEngine);

		sdkCore = protocolEngine;
		webViewAttached = false;

		Logger.info("Android",
				"VuiControllerImplementation " + toString() + "constructor enter");

		attachVuiController(parentView);

		final ContextInfo contextInfo = contextHolder.tryGet(
				"VuiControllerImplementation constructor", true);
		if (contextInfo == null)
			return;

		layoutManager = new SoftKeyboardStateDetector(contextInfo.context);

		fetchCustomAttrs();

		// Initialize SpeechAnywhereManager
		SpeechAnywhereManager.getInstance().initialize(
				contextInfo.context.getApplicationContext(), true);

		// Register for activity lifecycle notifications
		Activity act = (Activity) contextInfo.context;
		// Both registrations are undone in onActivityDestroyed, but only for this activity.
		act.getApplication().registerActivityLifecycleCallbacks(this);
		act.getApplication().registerComponentCallbacks(this);
		if(SpeechAnywhereManager.getInstance().hasSpeechBar()){
			gestureDetector = new GestureDetector(this);
		}

		conceptNames = new HashMap<java.lang.Object, String>();
		documentFieldIds = new HashMap<java.lang.Object, String>();
		enabledStates = new HashMap<java.lang.Object, Boolean>();
		mainHandler = new Handler(Looper.getMainLooper());

		// From here on the core delivers its WcisEventListener callbacks to this object;
		// onActivityDestroyed removes the listener again.
		protocolEngine.getWcisControl().addListener(this);

		// instanceof also rejects null, so a missing WebView leaves webBridge null and
		// webViewAttached false.
		if (webView instanceof WebView) {
			webBridge = new WebViewController(webView, sdkCore);
			webViewAttached = true;
		}

		Logger.info("Android",
				"VuiControllerImplementation " + toString() + "constructor exit");
	}

	/**
	 * Static accessors used by ShowCorrectionsReceiver and ShowCorrectionsTask. They read or write
	 * the controller's fields directly, and setWillResurrect returns the value it was given.
	 */
	public static Handler getHandler(VuiControllerImplementation controller) {
		return controller.mainHandler;
	}

	public static void showCorrections(VuiControllerImplementation controller,
			String guid, String xml) {
		controller.showCorrectionsInternal(guid, xml);
	}

	public static boolean setWillResurrect(VuiControllerImplementation controller,
			boolean willResurrect) {
		controller.willResurrect = willResurrect;
		return willResurrect;
	}

	public static CorrectionLayout getCorrectionsView(VuiControllerImplementation controller) {
		return controller.correctionsView;
	}

	/**
	 * Parses the parent layout's tag as semicolon-separated name:value pairs, with names matched
	 * case-insensitively. For example, "language:en;autoOpen:false" calls setLanguage("en") and
	 * then setAutoOpen(false). Unknown names and malformed entries are only logged.
	 */
	public void fetchCustomAttrs() {
		ContextInfo contextInfo = contextHolder
				.tryGet("fetchCustomAttrs", true);
		if (contextInfo == null)
			return;

		String attrString = (String) contextInfo.parentView.getTag();
		Logger.debug("Android", "VuiController attributes = [" + attrString + "]");

		if (attrString == null)
			return;
		String[] attrSplit = attrString.split(";");
		for (int i = 0; i < attrSplit.length; i++) {
			// A value that itself contains a colon splits into too many parts. For example,
			// "topic:a:b" gives three parts and lands in the error branch.
			String[] attrKeyValPair = attrSplit[i].split(":");
			if (attrKeyValPair.length == 2) {
				if (attrKeyValPair[0].equalsIgnoreCase("language")) {
					String language = attrKeyValPair[1];
					Logger.debug("Android", "VuiController attributes: set language to [" + language + "]");
					setLanguage(language);
				} else if (attrKeyValPair[0].equalsIgnoreCase("topic")) {
					String topic = attrKeyValPair[1];
					Logger.debug("Android", "VuiController attributes: set topic to [" + topic + "]");
					setTopic(topic);
				} else if (attrKeyValPair[0].equalsIgnoreCase("autoOpen")) {
					// Boolean.valueOf returns true only for "true", in any letter case. Any other
					// text, such as "yes" or "1", sets autoOpen to false.
					Boolean autoOpen = Boolean.valueOf(attrKeyValPair[1]);
					Logger.debug("Android", "VuiController attributes: autoOpen is " + autoOpen + " parsed from [" + attrKeyValPair[1] + "]");
					setAutoOpen(autoOpen);
				}
				else {
					Logger.infoAt("GUI",
							"Unknown name:value pair in VuiController attributes: name=[" + attrKeyValPair[0] + "], value=[" + attrKeyValPair[1] + "]",
					"Serializer", "splitVuiControllerAttributes", 105);
				}
			} else {
				// this is the erroneous entry
				Logger.infoAt("GUI",
						"Error parsing VuiController attribute entry [" + attrSplit[i] + "]",
						"Serializer", "splitVuiControllerAttributes", 105);

			}
		}

	}

	private View getCurrentFocusView(Context context) {
		return ((Activity) context).getCurrentFocus();
	}

	/**
	 * Maps each view id in the layout's whole subtree to the views that carry it. Views without an
	 * id all share the View.NO_ID key.
	 */
	private Map<Integer, ArrayList<View>> getAllChildren(
			SpeechAnywhereLayout vi) {
		HashMap<Integer, ArrayList<View>> childrenMap = new HashMap<Integer, ArrayList<View>>();

		collectChildViews(vi, childrenMap);
		Logger.info("Android", toString()
				+ "getAllChildren(): " + childrenMap.size());
		return childrenMap;
	}

	/**
	 * Shared by onActivityPaused and onActivityStopped. It ignores any activity other than the one
	 * this controller's context holds.
	 */
	private void handleActivityPaused(final Activity act) {
		ContextInfo contextInfo = contextHolder.tryGet(
				"onActivityPaused()", true);
		if (contextInfo == null)
			return;

		if (contextInfo.context == null || !contextInfo.context.equals(act)) {
			return;
		}

		Logger.debug("VuiControllerImplementation - testing", "onActivityPaused " + act);

		// Stop recording
		if (SpeechAnywhereManager.getInstance().isRecording()) {
			// The stop is posted to the main handler, so it runs after this lifecycle callback
			// returns.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					SpeechAnywhereManager
							.getInstance()
							.stopRecordingWithType(
									RecordEventType.StopRecordingOnWSLock);
				}
			});
		}

		// Paired with addViewListener in onActivityResumed.
		SpeechAnywhereManager.getInstance().removeViewListener(
				contextInfo.parentView.uiView);

		// Deactivate VUI controller
		if (!willResurrect)
			deactivate();
		else {
			// willResurrect spares only one pause. The flag is consumed here, so the next pause
			// deactivates normally.
			Logger.info("Android",
					toString()
							+ "NOT deactivating because _willResurrect==true. willResurrect := false now.");
			willResurrect = false;
		}
	}

	/**
	 * A depth-first walk that appends each child under its id and recurses into ViewGroups. Two
	 * EditTexts sharing one id in different rows therefore end up in one list of size 2, in layout
	 * order.
	 */
	private void collectChildViews(ViewGroup vi,
			Map<Integer, ArrayList<View>> childrenMap) {
		for (int i = 0; i < vi.getChildCount(); i++) {
			final View child = vi.getChildAt(i);
			ArrayList<View> children = null;
			if (childrenMap.containsKey(child.getId())) {
				children = childrenMap.get(child.getId());
				if (children == null) {
					children = new ArrayList<View>();
				}
			} else {
				children = new ArrayList<View>();
			}
			children.add(child);
			childrenMap.put(child.getId(), children);

			if (child instanceof ViewGroup) {
				collectChildViews((ViewGroup) child, childrenMap);
			}
		}

	}
	
	/**
	 * Gives the keyboard detector the layout's on-screen rectangle and the speech keyboard's
	 * content height, then hides the container's dialog. handleMeasure calls this on every measure
	 * pass.
	 */
	private void positionCorrections(
			final SpeechContainerView containerView /* required */,
			Rect vuiBannerRect) {

		if (containerView != null) {

			if (layoutManager != null) {
				layoutManager.onVisibleDimensionsChanged(vuiBannerRect,
						SpeechKeyboardView.computeContentHeight(containerView.getContext()));
			}

			containerView.hideDialog();
		}
	}
	
	/**
	 * True if any element is an ITextControl. updateAdapters suppresses native view adapters
	 * exactly when this is false.
	 */
	private boolean hasTextControl(ArrayList<? extends Object> controls) {
		for (Object o : controls) {
			if (o instanceof ITextControl)
				return true;
		}
		return false;
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// WcisEventListener interface methods

	private void applySetViewProperties() {
		// Moves cached values from setConceptName2, setDocumentFieldId2 and enableView2 into
		// adapters that now exist, removing each applied entry. Entries whose key matches no
		// adapter stay cached for the next call.
		Logger.info("Android", toString()
				+ "applySetViewProperties(). Cached: concept names:"
				+ conceptNames.size() + ", field IDs:" + documentFieldIds.size()
				+ " , enabled states:" + enabledStates.size());

		for (TextControlAdapter adapter : adapters) {
			if (adapter instanceof NativelySupportedViewAdapter) {
				NativelySupportedViewAdapter nvpAdapter = (NativelySupportedViewAdapter) adapter;
				// Keys are the objects given to the setters. A native adapter is matched through
				// its current View, and a custom adapter through its ITextControl.
				if (conceptNames.containsKey(nvpAdapter.getView())) {
					nvpAdapter.setConceptName(conceptNames.get(nvpAdapter
							.getView()));
					conceptNames.remove(nvpAdapter.getView());
				}
				if (documentFieldIds.containsKey(nvpAdapter.getView())) {
					nvpAdapter.setDocumentFieldId(documentFieldIds
							.get(nvpAdapter.getView()));
					documentFieldIds.remove(nvpAdapter.getView());
				}
				if (enabledStates.containsKey(nvpAdapter.getView())) {
					nvpAdapter.setEnabledState(enabledStates.get(nvpAdapter
							.getView()));
					enabledStates.remove(nvpAdapter.getView());
				}
			} else if(adapter instanceof CustomControlAdapter){
				CustomControlAdapter ccAdapter = (CustomControlAdapter) adapter;
				if (conceptNames.containsKey(ccAdapter.getControl())) {
					ccAdapter.setConceptName(conceptNames.get(ccAdapter.getControl()));
					conceptNames.remove(ccAdapter.getControl());
				}
				if (documentFieldIds.containsKey(ccAdapter.getControl())) {
					ccAdapter.setDocumentFieldId(documentFieldIds.get(ccAdapter.getControl()));
					documentFieldIds.remove(ccAdapter.getControl());
				}
			} else {
				Logger.verbose(
						"Android",
						"TextControlAdapter for field "
								+ adapter.GetGuid()
								+ " not supported, but is of type "
								+ adapter.getClass().getCanonicalName());
			}
		}

		Logger.info("Android", toString()
				+ "applySetViewProperties() after: concept names:"
				+ conceptNames.size() + ", field IDs:" + documentFieldIds.size()
				+ ", enabled states:" + enabledStates.size());
	}

	/**
	 * Rebinds each adapter to the current view tree. A native adapter looks up the views with its
	 * stored id and is removed if attachToViews fails. Custom adapters are re-attached and always
	 * kept.
	 */
	private void attachAdapters() {
		Logger.info("Android", toString()
				+ "attachAdapters()");
		ContextInfo contextInfo = contextHolder.tryGet(
				"attachAdapters()", true);
		if (contextInfo == null)
			return;

		Map<Integer, ArrayList<View>> childrenMap = getAllChildren(contextInfo.parentView);
		// An explicit Iterator is used so entries can be removed during the loop without a
		// ConcurrentModificationException.
		Iterator<TextControlAdapter> iterator = adapters.iterator();
		while (iterator.hasNext()) {
			TextControlAdapter adapter = iterator.next();
			if (adapter instanceof NativelySupportedViewAdapter) {
				NativelySupportedViewAdapter nvpAdapter = (NativelySupportedViewAdapter) adapter;
				// childrenMap.get returns null when no view has that id, and attachToViews then
				// receives null.
				if (!nvpAdapter.attachToViews(childrenMap.get(nvpAdapter.getViewId()))) {
					Logger.debug("Android",
							"NativelySupportedViewAdapter for field " + adapter.GetGuid()
									+ " didn't find its View --> removing");
					iterator.remove();
				}
			} else if (adapter instanceof CustomControlAdapter) {
				((CustomControlAdapter) adapter).attach();
			} else {
				Logger.verbose(
						"Android",
						"TextControlAdapter for field "
								+ adapter.GetGuid()
								+ " not supported, but is of type "
								+ adapter.getClass().getCanonicalName());
			}
		}
	}

	/**
	 * The core callbacks left empty here have no effect in this class.
	 */
	@Override
	public void OnBridgeEvent(int eventType, String data) {
	}

	@Override
	public void OnClear() {
	}

	@Override
	public void OnCommandRecognized(String commandSetName, String commandId,
			String commandText, boolean dispatchCommand, HashMap<String, String> placeholders) {
		Logger.info("Android", "OnCommandRecognized semantics="
				+ commandSetName + ", content=" + commandId + ", SpokenPhrase="
				+ commandText + ", PublicEvent=" + dispatchCommand + ", placeholders.size()=" + placeholders.size());

		if (eventListener != null) {
			// The argument order differs from this method's: the listener gets the command text
			// before the command id.
			eventListener.onCommandRecognized(commandSetName, commandText,
					commandId, placeholders);
		}
	}

	@Override
	public void OnDisplay(String text) {
	}

	/**
	 * Marks the popup as hidden first, so a pending re-show in onActivityResumed is skipped. It
	 * then closes the popup on the main thread with reset true.
	 */
	@Override
	public void OnHideCorrections() {
		Logger.info("Android", "OnHideCorrections");
		correctionsHidden = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				closeCorrections(true);
			}

		});
	}

	/**
	 * Returns focus to the field the core reports as focused. It finds the enabled adapter whose
	 * native handle equals getFocusedAdapter(), then requests focus on its View or ITextControl
	 * through the main thread.
	 */
	@Override
	public void OnHideView() {
		TextControlAdapter matchingAdapter = null;
		long focusedNativeAdapter = getFocusedAdapter();
		for (TextControlAdapter adapter : adapters) {
			// Only the first enabled match is used, and an adapter that is not attached gets no
			// focus request.
			if (adapter.Enabled && adapter.getNative() == focusedNativeAdapter) {
				matchingAdapter = adapter;
				break;
			}
		}
		if (matchingAdapter != null && matchingAdapter.IsAttached()) {
			if (matchingAdapter instanceof NativelySupportedViewAdapter) {
				final View view = ((NativelySupportedViewAdapter) matchingAdapter).getView();
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						view.requestFocus();
					}
				});
			} else if (matchingAdapter instanceof CustomControlAdapter) {
				final CustomControlAdapter adapter = (CustomControlAdapter) matchingAdapter;
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						adapter.getControl().setFocused();
					}
				});
			}
		}
		// Cleared whether or not a matching adapter was found.
		viewShown = false;
	}

	@Override
	public void OnProcessingFinished() {
		Logger.info("Android", "OnProcessingFinished");
		if (eventListener != null)
			eventListener.onProcessingFinished();
	}

	/**
	 * Acts only when a listener exists. Native adapters with a View reach the listener's View
	 * overload, and other adapter types return after a verbose log. A missing adapter or a null
	 * View is logged as a warning.
	 */
	@Override
	public void OnProcessingFinishedForControl(String guid) {
		Logger.info("Android", "OnProcessingFinishedForControl guid="
				+ guid);
		if (eventListener != null) {
			TextControlAdapter match = findAdapterByGuid(guid);
			String errorMessage = null;
			if (match != null) {
				if (match instanceof NativelySupportedViewAdapter) {
					View matchedView = ((NativelySupportedViewAdapter) match)
							.getView();
					if (matchedView != null)
						eventListener.onProcessingFinished(matchedView);
					else
						errorMessage = "Adapter " + guid
								+ " seems to be in detached state.";
				} else {
					Logger.verbose(
							"Android",
							"TextControlAdapter for field "
									+ match.GetGuid()
									+ " not supported, but is of type "
									+ match.getClass().getCanonicalName());
					return;
				}
			} else {
				errorMessage = "Failed to look up control " + guid;
			}

			if (errorMessage != null)
				Logger.warn("Android", errorMessage);
		}

	}

	@Override
	public void OnProcessingStarted() {
		Logger.info("Android", "OnProcessingStarted");
		if (eventListener != null)
			eventListener.onProcessingStarted();
	}

	/**
	 * Mirrors OnProcessingFinishedForControl for the start of processing, with the same lookup and
	 * the same error cases.
	 */
	@Override
	public void OnProcessingStartedForControl(String guid) {
		Logger.info("Android", "OnProcessingStartedForControl guid="
				+ guid);
		if (eventListener != null) {
			TextControlAdapter match = findAdapterByGuid(guid);
			String errorMessage = null;
			if (match != null) {
				if (match instanceof NativelySupportedViewAdapter) {
					View matchedView = ((NativelySupportedViewAdapter) match)
							.getView();
					if (matchedView != null)
						eventListener.onProcessingStarted(matchedView);
					else
						errorMessage = "Adapter " + guid
								+ " seems to be in detached state.";
				} else {
					Logger.verbose(
							"Android",
							"TextControlAdapter for field "
									+ match.GetGuid()
									+ " not supported, but is of type "
									+ match.getClass().getCanonicalName());
					return;
				}
			} else {
				errorMessage = "Failed to look up control " + guid;
			}

			if (errorMessage != null)
				Logger.warn("Android", errorMessage);
		}
	}

	@Override
	public void OnSetCookie(String name, CookieStore cookieStore) {
	}

	/**
	 * Closes any open popup synchronously without reset, then waits 100 ms on the main handler
	 * before going through the keyboard-aware show path.
	 */
	@Override
	public void OnShowCorrections(final String guid, final String xml) {
		Logger.info("Android", "OnShowCorrections guid=" + guid
				+ " xml=" + xml);
		correctionsHidden = false;
		closeCorrections(false);
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showCorrectionsWhenReady(guid, xml);
			}
		}, 100);
	}

	/**
	 * Only records that the core shows its own view; the markup and XML are not used here.
	 */
	@Override
	public void OnShowView(String displayContext, String htmlMarkup,
			String viewXml) {
		viewShown = true;
	}

	/**
	 * The adapter is looked up when the posted runnable runs, so the lookup sees the adapters list
	 * as it is then. Only native adapters display the state; custom adapters are skipped silently.
	 */
	@Override
	public void SetProcessing(final String guid, final ProcessingIndicatorState state) {
		Logger.info("Android", "SetProcessing guid=" + guid + " state="
				+ state);
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				TextControlAdapter match = findAdapterByGuid(guid);
				String errorMessage = null;
				if (match != null) {
					if (match instanceof NativelySupportedViewAdapter) {
						((NativelySupportedViewAdapter) match)
								.setProcessingIndicatorState(state);
					} else if (match instanceof CustomControlAdapter) {
						// Custom controls get no processing indicator.
						return;
					} else {
						errorMessage = "Target adapter not of type NativelySupportedViewAdapter or CustomControlAdapter, but is "
								+ match.getClass().getCanonicalName();
					}
				} else {
					errorMessage = "Failed to look up control.";
				}

				if (errorMessage != null) {
					Logger.warn("Android", errorMessage);
				}
			}

		});
	}

	@Override
	public void UpdateHighlighting() {
		Logger.info("Android", "UpdateHighlighting not implemented");
	}

	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Subroutines

	public View findViewAt(int x, int y) {
		// Hit-tests the native adapters' views in list order and returns the first whose visible
		// rectangle contains the point. A fully hidden view fails getGlobalVisibleRect, and custom
		// controls are never returned.
		for (TextControlAdapter adapter : adapters) {
			if (adapter instanceof NativelySupportedViewAdapter) {
				final View v = ((NativelySupportedViewAdapter) adapter).getView();
				if (v != null) {
					Rect visrect = new Rect();
					if (v.getGlobalVisibleRect(visrect)
							&& visrect.contains(x, y))
						return v;
				}
			}
		}
		return null;
	}

	public View findViewAtEvent(MotionEvent event) {
		// The int casts drop the fraction, so a raw x of 120.7 becomes 120.
		return findViewAt((int) event.getRawX(), (int) event.getRawY());
	}

	/**
	 * A linear search by guid that returns null when nothing matches; a null guid matches nothing.
	 * Every adapter's GetGuid() must be non-null, because equals is called on it.
	 */
	public TextControlAdapter findAdapterByGuid(String guid) {
		if (adapters != null) {
			for (TextControlAdapter adapter : adapters) {
				if (adapter.GetGuid().equals(guid))
					return adapter;
			}
		}

		return null;
	}


	// //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Public methods

	@Override
	public ArrayList<TextControlAdapter> GetControls() {
		// Builds a new list holding only the enabled adapters, so callers cannot change the
		// internal list through it.
		ArrayList<TextControlAdapter> result = new ArrayList<TextControlAdapter>();

		if (adapters != null) {
			for (TextControlAdapter adapter : adapters) {
				if (adapter.Enabled) {
					result.add(adapter);
				}
			}
		}

		return result;
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}
	
	public void sendRecordEvent(final RecordEventType event){
		if(webBridge != null)
			webBridge.toggleRecording(event);
	}
	
	public void dismissView(final SpeechContainerView containerView) {

		if (containerView != null) {
			containerView.hideDialog();
		}
	}

	/**
	 * Only a SpeechAnywhereLayout is accepted. It becomes the current context, its Activity
	 * becomes the event listener if it implements VuiControllerEventListener, and this object
	 * listens to its focus and layout changes. Any other parent leaves the previous context in
	 * place.
	 */
	public void attachVuiController(Object parent) {
		Logger.info("Android", toString()
				+ "attach vuiController=" + parent);

		if ((SpeechAnywhereLayout.class.isInstance(parent))) {
			// Associate the view with the VuiController
			SpeechAnywhereLayout spchLy = (SpeechAnywhereLayout) parent;

			Context context = spchLy.getContext();

			ContextInfo newContextInfo = new ContextInfo(spchLy, context);
			contextHolder.set(newContextInfo);

			registerEventListener(context);

			spchLy.getViewTreeObserver().addOnGlobalFocusChangeListener(this);
			spchLy.addOnLayoutChangeListener((View.OnLayoutChangeListener) this);

		} else {
			Logger.verbose("Android", toString()
					+ "Attach: parent is not an Android VuiController");
		}
	}

	/**
	 * A null name or object is ignored. The first adapter that accepts the pair ends the search;
	 * otherwise the pair is cached until applySetViewProperties.
	 */
	public void setConceptName2(Object object, String name) {
		if (name == null) {
			Logger.warn("Android", "setConceptName: name == null");
			return;
		}
		if (object == null) {
			Logger.warn("Android", "setConceptName: object == null");
			return;
		}
		Logger.debug("Android", toString()
				+ "setConceptName(object=" + object + ", name=" + name + ")");
		// Each adapter decides whether it owns the object. A View is offered only to native
		// adapters, and an ITextControl only to custom ones.
		for (TextControlAdapter adapter : adapters) {
			if (adapter instanceof NativelySupportedViewAdapter) {
				if (object instanceof View) {
					if (((NativelySupportedViewAdapter) adapter)
							.setConceptNameForView((View) object, name))
						return;
				}
			} else if (adapter instanceof CustomControlAdapter) {
				if (object instanceof ITextControl) {
					if (((CustomControlAdapter) adapter).setConceptNameFor((ITextControl) object, name))
						return;
				}
			} else {
				Logger.verbose(
						"Android",
						"TextControlAdapter for field "
								+ adapter.GetGuid()
								+ " not supported, but is of type "
								+ adapter.getClass().getCanonicalName());

			}
		}

		// A repeat call for the same object overwrites the cached name, so only the latest name is
		// kept.
		conceptNames.put(object, name);
		Logger.info(
				"Android",
				"View not found by attached adapters, caching. Total concept names cached: "
						+ conceptNames.size());
	}

	/**
	 * Unlike setConceptName2, this never offers the state to custom adapters and does not reject a
	 * null object. Anything unmatched, including an ITextControl, is cached in enabledStates.
	 */
	public void enableView2(Object object, boolean enabled) {
		Logger.debug("Android", toString()
				+ "enableView(object=" + object + ", enabled=" + enabled + ")");
		for (TextControlAdapter adapter : adapters) {
			if (adapter instanceof NativelySupportedViewAdapter) {
				if (object instanceof View) {
					if (((NativelySupportedViewAdapter) adapter)
							.setEnabledForView((View) object, enabled))
						return;
				}
			} else {
				Logger.verbose(
						"Android",
						"TextControlAdapter for field "
								+ adapter.GetGuid()
								+ " not supported, but is of type "
								+ adapter.getClass().getCanonicalName());
			}
		}

		enabledStates.put(object, enabled);
		Logger.info(
				"Android",
				"View not found by attached adapters, caching. Total enabled states cached: "
						+ enabledStates.size());
	}

	/**
	 * Creates a ShowCorrectionsReceiver with a null Handler, so its result arrives on whatever
	 * thread delivers it; the receiver then posts to mainHandler itself.
	 */
	public void showCorrectionsWhenReady(final String guid, final String xml) {
		ShowCorrectionsReceiver receiver = new ShowCorrectionsReceiver(this,
				null, guid, xml);

		// A false result also covers the detached case. The popup is then shown at once, otherwise
		// 300 ms after RESULT_HIDDEN arrives.
		boolean indeedHiding = hideSoftKeyboardWithReceiver(receiver);

		if (!indeedHiding) {
			showCorrectionsInternal(guid, xml);
		}
	}

	public void setWebValue(String webID, boolean value) {
		if (webBridge != null)
			webBridge.sendBridgeAction(webID, value);
	}

	/**
	 * Builds and adds the popup. It closes on a click on the currently focused view, on the done
	 * button, or when the hidden part of the window grows by more than 150 px over what is
	 * measured now. The context must be an Activity.
	 */
	private void showCorrectionsInternal(String guid, final String xml) {
		final ContextInfo contextInfo = contextHolder.tryGet(
				"VuiControllerImplementation showCorrectionsInternal", true);
		if (contextInfo == null)
			return;

		Activity activity = (Activity) contextInfo.context;
		if (activity.getCurrentFocus() != null) {
			// This replaces any click listener on the focused view. The first click removes the
			// listener again and closes the popup.
			activity.getCurrentFocus().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(
								View v) {
							v.setOnClickListener(null);
							closeCorrections(false);
						}
			});
		}

		final View content = activity
				.findViewById(android.R.id.content);

		Rect r = new Rect();
		content.getWindowVisibleDisplayFrame(r);
		int screenHeight = content.getRootView().getHeight();
		// The height hidden from the window. With a 1920 px root and a visible frame from 0 to
		// 1080, it is 840, so the popup closes once a later layout measures more than 990.
		final int keyboardHeight = screenHeight - (r.bottom - r.top);

		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				content.getWindowVisibleDisplayFrame(r);
				int screenHeight = content.getRootView()
						.getHeight();
				int keyboardShown = screenHeight - (r.bottom - r.top);
				// Only growth of more than 150 px counts. Equal or smaller values, such as after
				// the keyboard hides, keep the popup and the listener.
				if (keyboardShown > keyboardHeight + 150) {
					content.getViewTreeObserver()
							.removeOnGlobalLayoutListener(this);
					closeCorrections(false);
				}
			}
		};
		content.getViewTreeObserver().addOnGlobalLayoutListener(listener);
		// Stored so that closeCorrections can remove the listener when the popup closes some other
		// way.
		correctionsContent = content;
		correctionsLayoutListener = listener;

		correctionsView = new CorrectionLayout(activity, guid, xml,
				contextInfo.parentView.getLanguage());
		correctionsView.setController(this);

		correctionsView
				.getView()
				.findViewById(
						SDKResources.getInstance(activity).id.com_ixnotec_speechanywhere_correction_layout_done_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(
							View v) {
						closeCorrections(false);
					}
				});

		contextInfo.parentView.addView(correctionsView.getView());
	}

	/**
	 * Does nothing when no popup is open or the controller is detached. Otherwise it removes the
	 * popup and its layout listener, passes reset to setChoiceMade and calls finishIfUnchosen
	 * before clearing the field. OnHideCorrections, deactivate and the re-show in
	 * onActivityResumed pass true; all other callers pass false.
	 */
	public void closeCorrections(boolean reset) {
		Logger.info("Android", "closeCorrections");
		if (correctionsView != null) {
			final ContextInfo contextInfo = contextHolder.tryGet(
					"VuiControllerImplementation closeCorrections", true);
			if (contextInfo == null)
				return;

			contextInfo.parentView.removeView(correctionsView.getView());
			if (correctionsLayoutListener != null) {
				correctionsContent.getViewTreeObserver()
						.removeOnGlobalLayoutListener(correctionsLayoutListener);
				correctionsLayoutListener = null;
			}
			correctionsView.setChoiceMade(reset);
			correctionsView.finishIfUnchosen();
			correctionsView = null;
		}
	}

	/**
	 * Returns false without touching the input method while detached. Otherwise it returns
	 * hideSoftInputFromWindow's result for the layout's window, with flags 0.
	 */
	public boolean hideSoftKeyboardWithReceiver(ResultReceiver receiver) {
		ContextInfo contextInfo = contextHolder.tryGet(
				"hideSoftKeyboardWithReciever()", false);
		if (contextInfo == null)
			return false;

		InputMethodManager imm = (InputMethodManager) contextInfo.parentView
				.getContext().getSystemService(
						Activity.INPUT_METHOD_SERVICE);
		return imm.hideSoftInputFromWindow(contextInfo.parentView.getWindowToken(), 0, receiver);
	}

	/**
	 * True only for a View bound to an enabled native adapter, compared by reference. Other
	 * adapter types are logged and skipped.
	 */
	public boolean isSpeechEnabledView(View v) {
		for (TextControlAdapter adapter : adapters) {
			if (adapter instanceof NativelySupportedViewAdapter) {
				if (adapter.Enabled
						&& ((NativelySupportedViewAdapter) adapter).getView() == v) {
					return true;
				}
			} else {
				Logger.verbose(
						"Android",
						"TextControlAdapter for field "
								+ adapter.GetGuid()
								+ " not supported, but is of type "
								+ adapter.getClass().getCanonicalName());
			}
		}
		return false;
	}

	/**
	 * Rebinds the adapters to the current view tree before the base activation. onActivityResumed
	 * calls this on each resume of the controller's own activity.
	 */
	@Override
	public void activate() {
		Logger.debug("Android", toString()
				+ "activate");
		activated = true;
		attachAdapters();
		super.activate();
	}

	private void registerEventListener(Context context) {
		if (VuiControllerEventListener.class.isInstance(context)) {
			Logger.debug("GUI",
					"Parent activity implements VuiControllerEventListener, registering.");
			eventListener = (VuiControllerEventListener) context;
		} else {
			Logger.debug("GUI",
					"Parent activity does not implement VuiControllerEventListener.");
		}
	}

	/**
	 * Builds the layout's screen rectangle from its on-screen location and measured sizes. For
	 * example, location (0, 200) with 1080x600 gives Rect(0, 200, 1080, 800), which goes to
	 * positionCorrections.
	 */
	public void handleMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final ContextInfo contextInfo = contextHolder.tryGet("onMeasure()",
				true);
		if (contextInfo == null)
			return;

		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		int h = View.MeasureSpec.getSize(heightMeasureSpec);

		int[] locs = new int[2];
		contextInfo.parentView.getLocationOnScreen(locs);

		Logger.info("SAS", " --> onMeasure width=" + w + ", height="
				+ h + ", x=" + locs[0] + ", y=" + locs[1]);

		positionCorrections(contextInfo.parentView.uiView, new Rect(
				locs[0] /*left*/, locs[1] /*top*/,
				locs[0] + w /*right*/, locs[1] + h/*bottom*/));
	}

	/**
	 * Shifts the old value into previousFocusedView. A null view is stored too, as tapAt and
	 * onDown pass when no field is hit.
	 */
	public void setFocusedView(View view) {
		previousFocusedView = focusedView;
		focusedView = view;
	}

	/**
	 * Routes like setConceptName2, but a null object or id is not rejected. An unmatched pair is
	 * cached even when the id is null.
	 */
	public void setDocumentFieldId2(Object object, String id) {
		Logger.debug("Android", toString()
				+ "setDocumentFieldId(object=" + object + ", id=" + id + ")");

		for (TextControlAdapter adapter : adapters) {
			if (adapter instanceof NativelySupportedViewAdapter) {
				if (object instanceof View) {
					if (((NativelySupportedViewAdapter) adapter)
							.setDocumentFieldIdForView((View) object, id))
						return;
				}
			} else if(adapter instanceof CustomControlAdapter){
				if (object instanceof ITextControl) {
					if (((CustomControlAdapter) adapter).setDocumentFieldIdFor((ITextControl) object, id))
						return;
				}
			} else {
				Logger.verbose(
						"Android",
						"TextControlAdapter for field "
								+ adapter.GetGuid()
								+ " not supported, but is of type "
								+ adapter.getClass().getCanonicalName());
			}
		}

		documentFieldIds.put(object, id);
		Logger.info(
				"Android",
				"View not found by attached adapters, caching. Total document field IDs cached: "
						+ documentFieldIds.size());
	}

	/**
	 * Takes the same path as a request from the core, with an empty guid.
	 */
	public void showCorrectionsXml(String xmlString) {
		OnShowCorrections("", xmlString);
	}

	/**
	 * Rebuilds the adapter list in the order of controls. A View reuses a native adapter with a
	 * matching id that accepts it, and an ITextControl reuses a custom adapter that rebinds.
	 * Otherwise a new adapter is created; adapters not reused drop out, and other object types are
	 * logged and skipped.
	 */
	public void updateAdapters(ArrayList<? extends Object> controls) {
		Logger.info("Android", toString()
				+ "updateAdapters() enter");
		final boolean hasTextControl = hasTextControl(controls);

		Logger.info("Android", toString()
				+ "adapters.size() initially: " + adapters.size());

		// attachAdapters first removes native adapters whose views are gone, so mapAdaptersById
		// offers only the rest for reuse.
		attachAdapters();
		Logger.info("Android", toString()
				+ "adapters.size() after attachAdapters: " + adapters.size());
		Logger.info("Android", toString()
				+ "sortedControls.size(): " + controls.size());

		ArrayList<TextControlAdapter> updatedAdapters = new ArrayList<TextControlAdapter>();

		// Existing native adapters get the same suppression as new ones: they are suppressed
		// exactly when no ITextControl is present.
		for (TextControlAdapter a : adapters) {
			if (a instanceof NativelySupportedViewAdapter) {
				((NativelySupportedViewAdapter) a).setSuppressed(!hasTextControl);
			}
		}

		Map<Integer, ArrayList<TextControlAdapter>> adaptersById = mapAdaptersById();
		for (Object control : controls) {
			TextControlAdapter binding = null;

			if (control instanceof View) {
				// Try to restore an existing one
				final View view = (View) control;
				// Several adapters can share an id. The first whose attachIfIdMatches accepts this
				// view is used.
				if (adaptersById.containsKey(view.getId())) {
					for (TextControlAdapter adapter : adaptersById.get(view
							.getId())) {
						if (adapter instanceof NativelySupportedViewAdapter) {
							if (((NativelySupportedViewAdapter) adapter)
									.attachIfIdMatches(view)) {
								binding = adapter;
								break;
							}
						}
					}
				}

				// If no such, create a new one
				if (binding == null) {
					binding = NativelySupportedViewAdapter.createAdapter(view,
							!hasTextControl);
				}
			} else if (control instanceof ITextControl) {
				// Try to restore an existing one
				ITextControl textControl = (ITextControl) control;
				for (TextControlAdapter adapter : adapters) {
					if (adapter instanceof CustomControlAdapter) {
						if (((CustomControlAdapter) adapter).rebind(textControl)) {
							binding = adapter;
							break;
						}
					}
				}

				// If no such, create a new one
				if (binding == null) {
					binding = CustomControlAdapter.create(textControl, true);
				}
			} else {
				Logger.verbose(
						"Android",
						"updateAdapters: object is neither a View nor an ITextControlInternal, but is of type "
								+ control.getClass().getSimpleName());
			}

			if (binding != null)
				updatedAdapters.add(binding);
		}

		adapters = updatedAdapters;
		Logger.info("Android", toString()
				+ "adapters.size() finally: " + adapters.size());
	}

	/**
	 * Groups native adapters by view id and keeps the list order within each group; custom
	 * adapters are left out.
	 */
	private Map<Integer, ArrayList<TextControlAdapter>> mapAdaptersById() {
		Map<Integer, ArrayList<TextControlAdapter>> result = new HashMap<Integer, ArrayList<TextControlAdapter>>();

		for (TextControlAdapter a : adapters) {
			if (a instanceof NativelySupportedViewAdapter) {
				int viewId = ((NativelySupportedViewAdapter) a).getViewId();
				ArrayList<TextControlAdapter> aL = null;
				if (result.containsKey(viewId)) {
					aL = result.get(viewId);
					if (aL == null) {
						aL = new ArrayList<TextControlAdapter>();
					}
				} else {
					aL = new ArrayList<TextControlAdapter>();
				}
				aL.add(a);
				result.put(viewId, aL);
			}
		}

		return result;
	}

	
	public void setAutoOpen(boolean autoOpen) {
		Logger.debug("Android", "Set autoOpen to " + autoOpen);
		this.autoOpen = autoOpen;
	}

	/**
	 * Feeds the detector, which calls onDown and onSingleTapUp below. Without a speech bar no
	 * detector exists, so touches are never consumed here.
	 */
	public boolean handleTouchEvent(MotionEvent event) {
		return (gestureDetector != null) ? gestureDetector.onTouchEvent(event) : false;
	}

	public void sendCommandPlaceholders() {
		if (webViewAttached) {
			webBridge.setCommandPlaceholders(getCommandPlaceholdersXml());
		}
	}

	/**
	 * Focus is requested only on a hit, but setFocusedView runs either way, so a miss records null
	 * as the focused view.
	 */
	public void tapAt(int x, int y) {
		View v = findViewAt(x, y);
		if (v != null)
			v.requestFocus();

		setFocusedView(v);
	}

	public void sendWebText(String text) {
		if (webBridge != null)
			webBridge.showView(text);
	}

	/**
	 * With a web bridge, the chosen correction goes to the page; otherwise the base class handles
	 * it.
	 */
	@Override
	public void choose(String field) {
		if (webViewAttached) {
			webBridge.chooseCorrection(field);
		} else {
			super.choose(field);
		}
	}

	/**
	 * Follows the same rule as open(): only a non-empty context marks the document API as used.
	 */
	@Override
	public void close(String context, String contextKind) {
		super.close(context, contextKind);
		// document API now used
		if (context != null && !context.isEmpty())
			documentApiUnused = false;
	}

	public void sendCommandSets() {
		if (webViewAttached) {
			webBridge.setCommandSets(getCommandSetsXml());
		}
	}

	public void sendWebPosition(int x, int y) {
		if (webViewAttached) {
			webBridge.startRecordingOneUtterance(x, y);
		}
	}

	/**
	 * Clears activated first, so a later open() does not repeat the base activation, and closes
	 * any popup with reset before the base deactivation.
	 */
	@Override
	public void deactivate() {
		Logger.debug("Android", toString()
				+ "deactivate");
		activated = false;

		// Close popup if appropriate
		closeCorrections(true);

		super.deactivate();
	}

	/**
	 * Opens with an empty document id, which open() does not count as document API use, so
	 * documentApiUnused stays true.
	 */
	public void openIfAutoOpen() {
		if (autoOpen) {
			Logger.info("Android", "Auto-opening VuiController.");
			open("");
		} else {
			Logger.debug("Android", "Auto-opening disabled.");
		}
	}

	/**
	 * Removes the controller from the manager, passing displayMode, even when no bridge existed.
	 */
	public void releaseWebBridge() {
		if (webBridge != null) {
			webBridge.destroy();
			webBridge = null;
		}
		SpeechAnywhereManager.getInstance().removeVuiController(displayMode);
	}

	/**
	 * True whenever the activity has any focused view, editable or not, and false while detached.
	 */
	public boolean currentFocusIsEditable() {
		final ContextInfo contextInfo = contextHolder.tryGet(
				"currentFocusIsEditable()", true);
		if (contextInfo == null)
			return false;

		View v = getCurrentFocusView(contextInfo.context);

		if (v != null)
			return true;
		return false;
	}

	/**
	 * Detaches every adapter but keeps them in the list, then drops the context and the listener.
	 * Methods that read contextHolder return early until attachVuiController runs again.
	 */
	public void detach2() {
		Logger.info("Android", toString()
				+ "detach()");
		detachAdapters();

		contextHolder.clear();
		eventListener = null;
	}

	private void detachAdapters() {
		Logger.info("Android", toString()
				+ "detachAdapters()");
		for (TextControlAdapter adapter : adapters) {
			if (adapter instanceof NativelySupportedViewAdapter) {
				((NativelySupportedViewAdapter) adapter).detach();
			} else if (adapter instanceof CustomControlAdapter) {
				((CustomControlAdapter) adapter).detach();
			} else {
				Logger.verbose(
						"Android",
						"TextControlAdapter for field "
								+ adapter.GetGuid()
								+ " not supported, but is of type "
								+ adapter.getClass().getCanonicalName());
			}
		}
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public com.ixnotec.speechanywhere.internal.network.WebViewController getWebBridge() {
		return webBridge;
	}

	public void hideCorrections() {
		OnHideCorrections();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Lifecycle Callbacks Interfaces
	@Override
	public void onActivityCreated(Activity act, Bundle arg1) {
	}

	/**
	 * Acts only for the controller's own activity. It stops core, lifecycle and configuration
	 * callbacks, then releases the web bridge, while the context itself stays set.
	 */
	@Override
	public void onActivityDestroyed(Activity act) {
		ContextInfo contextInfo = contextHolder.tryGet(
				"onActivityResumed()", true);
		if (contextInfo == null)
			return;

		if (contextInfo.context == null || !contextInfo.context.equals(act)) {
			return;
		}

		// Unregister from protocol engine WCIS control
		sdkCore.getWcisControl().removeListener(this);
		act.getApplication().unregisterActivityLifecycleCallbacks(this);
		act.getApplication().unregisterComponentCallbacks(this);

		releaseWebBridge();
	}

	/**
	 * Pause and stop split the work. With no speech bar, on API 24 or later and in multi-window
	 * mode, a paused activity can still be visible, so handling waits for onActivityStopped; in
	 * every other case it runs here. The two conditions are exact complements, so exactly one of
	 * the two paths handles the activity.
	 */
	@Override
	public void onActivityPaused(final Activity act) {
		if(SpeechAnywhereManager.getInstance().hasSpeechBar () ||
				Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !act.isInMultiWindowMode())
			handleActivityPaused(act);
	}

	/**
	 * For its own activity, this re-registers the view listener and activates. For any resumed
	 * activity, it also hides the container's dialog after 500 ms. If a popup is open, it reopens
	 * it with the same guid and XML through the keyboard-aware path.
	 */
	@Override
	public void onActivityResumed(final Activity act) {
		final ContextInfo contextInfo = contextHolder.tryGet(
				"onActivityResumed()", true);
		if (contextInfo == null)
			return;

		if (contextInfo.context != null && contextInfo.context.equals(act)) {
			Logger.debug("VuiControllerImplementation - testing", "onActivityResumed " + act);

			SpeechAnywhereManager.getInstance().addViewListener(
					contextInfo.parentView.uiView);
			// Re-activate the VUI controller
			activate();
		}

		contextInfo.parentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissView(contextInfo.parentView.uiView);
			}
		}, 500);

		if (correctionsView != null) {
			contextInfo.parentView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Rechecked when the runnable runs, because the popup may have been closed or
					// hidden by the core during the 500 ms.
					if (!correctionsHidden && correctionsView != null) {
						// guid and xml are read before closeCorrections sets correctionsView to
						// null.
						final String guid = correctionsView.getGuid();
						final String xml = correctionsView.getXml();
						closeCorrections(true);
						getHandler(VuiControllerImplementation.this).post(new Runnable() {

							@Override
							public void run() {
								showCorrectionsWhenReady(guid, xml);
							}
						});
					}
				}
			}, 500);
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity arg0, Bundle arg1) {
	}

	@Override
	public void onActivityStarted(Activity arg0) {
	}

	@Override
	public void onActivityStopped(Activity act) {
		if(!SpeechAnywhereManager.getInstance().hasSpeechBar() &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && act.isInMultiWindowMode())
			handleActivityPaused(act);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//Gesture Callback Interfaces
	@Override
	public boolean onDown(MotionEvent event) {
		// Stores the native field under the touch, or null, so onSingleTapUp can compare it with
		// the field touched before.
		setFocusedView(findViewAt((int) event.getRawX(), (int) event.getRawY()));
		Logger.debug("onTouch", "onDown " + focusedView + " is speech enabled " + isSpeechEnabledView(focusedView));
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		Logger.info("onTouch", "onShowPress");
	}

	/**
	 * Consumes the tap only while recording and only when it lands on a different enabled native
	 * field than the previous one. Tapping A and then A again leaves both focus fields at A on the
	 * second onDown, so the second tap is not consumed.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		Logger.debug("onTouch", "onSingleTapUp");
		if (focusedView != previousFocusedView) {
			if (SpeechAnywhereManager.getInstance().isRecording()) {
				if (isSpeechEnabledView(focusedView)) {
					tapAt((int) event.getRawX(), (int) event.getRawY());
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		Logger.info("onTouch", "onScroll");
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		Logger.info("onTouch", "onLongPress");
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Logger.debug("onTouch", "onFling");
		return false;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//Layout Callback Interfaces
	@Override
	public void onGlobalFocusChanged(View oldFocus, View newFocus) {
		// On each focus change, hides the container's dialog and closes any popup. It reports the
		// new field's native handle to the core only if an enabled native adapter has the same
		// view id and the core's own view is not shown.
		ContextInfo contextInfo = contextHolder.tryGet(
				"measureChild()", true);
		if (contextInfo == null)
			return;

		TextControlAdapter newFocusAdapter = null;

		dismissView(contextInfo.parentView.uiView);

		if (newFocus != null) {
			for (TextControlAdapter adapter : adapters) {
				if (adapter instanceof NativelySupportedViewAdapter) {
					NativelySupportedViewAdapter nvpAdapter = (NativelySupportedViewAdapter) adapter;
					if (adapter.Enabled
							&& nvpAdapter.getViewId() == newFocus.getId()) {
						newFocusAdapter = adapter;
						break;
					}
				}
			}
		}

		closeCorrections(false);

		if (!viewShown && newFocusAdapter != null)
			onGuiFocusChanged(newFocusAdapter.getNative());
	}


	/**
	 * Any layout change of the parent layout makes it rearrange its child views.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right,
							   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

		final ContextInfo contextInfo = contextHolder.tryGet(
				"onLayoutChange()", true);
		if (contextInfo == null)
			return;

		contextInfo.parentView.rearrangeChildViews(contextInfo.context);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//Configuration Change Callback Interfaces
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Acts only while active. The runnable posted for 500 ms resets the flag even if no pause
		// arrived, so a later pause deactivates normally.
		Logger.debug("Android", toString()
				+ "onConfigurationChanged");

		final ContextInfo contextInfo = contextHolder.tryGet(
				"onConfigurationChanged()", true);
		if (contextInfo == null)
			return;

		// Skip the next deactivation while the configuration changes
		if (isActive()) {
			willResurrect = true;
			Logger.info(
					"Android",
					toString()
							+ "_willResurrect:=true");
			contextInfo.parentView.postDelayed(new Runnable() {
				@Override
				public void run() {
					willResurrect = false;
					Logger.info(
							"Android",
							toString()
									+ "_willResurrect:=false");
				}
			}, 500);
		}
	}

	@Override
	public void onLowMemory() {
	}

	/**
	 * Applies cached properties before the base open so they reach the adapters first. A non-empty
	 * id marks the document API as used, and if activate() ran earlier, the base activation is
	 * repeated.
	 */
	@Override
	public void open(String documentId) {
		Logger.debug("Android", "open(documentId=" + documentId + ")");
		applySetViewProperties();
		super.open(documentId);
		// document API now used
		if (documentId != null && !documentId.isEmpty())
			documentApiUnused = false;
		if (activated) {
			Logger.debug("Android", "Activating VuiController on open()");
			super.activate();
		}
	}

	public void hideSoftKeyboard() {
		ContextInfo contextInfo = contextHolder.tryGet(
				"hideSoftKeyboard()", false);
		if (contextInfo == null)
			return;

		InputMethodManager imm = (InputMethodManager) contextInfo.parentView
				.getContext().getSystemService(
						Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(contextInfo.parentView.getWindowToken(), 0);
	}

	public void refreshWebBridge() {
		if (webBridge != null)
			webBridge.closeView();
	}

	public Boolean isWebViewAttached() {
		return webViewAttached;
	}
	
	public void handleDetachedFromWindow() {
		Logger.info("Android", toString()
				+ "onDetachedFromWindow()");
		detach2();
	}

	/**
	 * Auto-opens on session start only while no non-empty id has reached open() or close().
	 */
	public void initializeOnSessionOpen() {
		if (documentApiUnused) {
			Logger.debug("Android", "Initializing VuiController on session open because document API was never used.");
			openIfAutoOpen();
		}
	}

	/**
	 * Shows the keyboard for the activity's currently focused view; the layout's context must be
	 * an Activity.
	 */
	public void showSoftKeyboard() {
		ContextInfo contextInfo = contextHolder.tryGet(
				"showSoftKeyboard()", false);
		if (contextInfo == null)
			return;

		InputMethodManager imm = (InputMethodManager) contextInfo.parentView
				.getContext().getSystemService(
						Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(getCurrentFocusView(contextInfo.parentView.getContext()), 0);
	}

	public void resumeWebBridge() {
		if (webViewAttached) {
			webBridge.startRecordingViaApi();
		}
	}

	public void stopRecordingFromApi() {
		if (webViewAttached)
			webBridge.handleRecordingStopped(RecordEventType.StopRecordingViaApi);
	}

	/**
	 * False while the speech bar is visible or while any view holds focus, as checked by
	 * currentFocusIsEditable.
	 */
	public boolean isSpeechAllowed() {
		return !SpeechAnywhereManager.getInstance().isSpeechBarVisible()
				&& !currentFocusIsEditable();
	}

	/**
	 * Returns the keyboard detector's visibility flag, so layoutManager must exist when this is
	 * called.
	 */
	public boolean isContextAttached() {
		return layoutManager.isKeyboardVisible();
	}

	@Override
	public String toString() {
		return "VuiControllerImplementation[" + _vcId + "] ";
	}

	/**
	 * Like open(), pushes cached properties before the base synchronize; an attached web bridge
	 * then reloads its session.
	 */
	@Override
	public void synchronize() {
		applySetViewProperties();
		super.synchronize();
		if (webViewAttached)
			webBridge.reloadSession();
	}

	/**
	 * Locked exactly while the speech bar is visible.
	 */
	public boolean isSessionLocked() {
		return SpeechAnywhereManager.getInstance().isSpeechBarVisible();
	}
}
