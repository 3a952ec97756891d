/*
 * Acts as the shared session manager between the native SDK core and the Android UI. The
 * constructor configures the core with device, time zone and locale details, then registers this
 * object for the core's general, WCIS and global GUI events. Core callbacks are posted to a
 * main-thread handler and passed on to the speech bar (helpBar), the session listeners and the
 * WebContentController dispatcher. API calls for recording, views and bridge actions go to the
 * core, or to the current layout's VUI controller implementation when the core is in support mode
 * and a layout is registered. It also holds one session cookie in an in-memory store, holds a wake
 * lock and mutes the system stream while recording, and binds the SAS service and a
 * SasServiceBinder once initialize has supplied a context.
 */
package com.ixnotec.speechanywhere.internal;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import com.ixnotec.speechanywhere.ContentType;
import com.ixnotec.speechanywhere.SASService;
import com.ixnotec.speechanywhere.SessionEventListener;
import com.ixnotec.speechanywhere.VuiController;
import com.ixnotec.speechanywhere.internal.core.AndroidSdkCore;
import com.ixnotec.speechanywhere.internal.core.AndroidSpeechBarMenuItem;
import com.ixnotec.speechanywhere.internal.core.AudioQuality;
import com.ixnotec.speechanywhere.internal.core.ErrorReason;
import com.ixnotec.speechanywhere.internal.core.GlobalGuiControlEventListener;
import com.ixnotec.speechanywhere.internal.core.ICoreEventsListener;
import com.ixnotec.speechanywhere.internal.core.RecordEventType;
import com.ixnotec.speechanywhere.internal.core.WcisEventListener;
import com.ixnotec.speechanywhere.internal.ui.SpeechKeyboardController;
import com.ixnotec.speechanywhere.internal.ui.SpeechContainerView;
import com.ixnotec.speechanywhere.internal.ui.WebViewBridge;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Central session manager: forwards core events to the speech bar and the session listeners
 * and routes recording and VUI controller calls to the core or the registered controller.
 */
public class SpeechAnywhereManager extends BaseSession implements ICoreEventsListener, GlobalGuiControlEventListener, WcisEventListener, SasServiceBinder.Callback {
    /**
     * Created together with the manager; configuration, recording and view requests pass through
     * this core unless support-mode routing sends them to the registered layout.
     */
    public AndroidSdkCore sdkCore = new AndroidSdkCore();

    /**
     * Gets page, cookie and UI events only through the session listener loops, and is called once
     * for each registered listener that is a SessionEventHandler, with the same arguments each
     * time.
     */
    public WebContentController dispatcher;

    /**
     * Notified in registration order from OnRecordingStarted and OnRecordingStopped; ArrayList
     * allows duplicates, so a listener added twice is called twice.
     */
    public ArrayList<SpeechListener> recordingListeners;

    /**
     * Used by index inside posted runnables and by the recording callbacks; add and remove do not
     * check for duplicates.
     */
    public ArrayList<SessionEventListener> sessionEventListeners;

    /**
     * Every UI callback below null-checks this before use, although the constructor always assigns
     * it.
     */
    public SpeechKeyboardController helpBar;

    /**
     * Read only by open, and applied to the core only when true, so it must be set before open to
     * take effect.
     */
    public boolean helpHidden = false;
    
    public boolean webViewMode = false;
    
    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread in the order
     * it was posted.
     */
    public Handler handler;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    public static SpeechAnywhereManager instance;

    /**
     * Keyed by display mode. An entry stays until removeVuiController, so registering a new layout
     * for a known mode reuses the existing implementation.
     */
    public HashMap<Integer, VuiControllerImplementation> vuiControllers;

    /**
     * The most recently registered layout; its implementation field is the target for support-mode
     * routing and the VUI notify methods, which all do nothing while this is null.
     */
    public SpeechAnywhereLayout vuiController;

    /**
     * Created only by initializeService, that is when initialize gets keepScreenOn true; otherwise
     * it stays null and the recording callbacks skip it.
     */
    public PowerManager.WakeLock wakeLock;

    public JavascriptBridge webViewManager;
    
    /**
     * Stays null until initialize; while null, no service is bound, no binder is created and the
     * recording callbacks skip the wake lock and audio steps.
     */
    public Context context = null;

    /**
     * Created lazily by bindServiceIfNeeded once a context exists, and released and cleared by
     * close so that a later open creates a fresh one.
     */
    public SasServiceBinder serviceBinder;

    /**
     * Records that a bind was requested; bindSasService sets it even without a context so
     * initializeService can perform the bind later.
     */
    public boolean serviceBound = false;

    /**
     * Set by the binder callback onSettingsAvailable and reset by close.
     */
    public boolean settingsAvailable = false;

    /**
     * Android identifies a binding by this connection object, so the same instance must be passed
     * to bindService and to unbindService.
     */
    public ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
        }
    };

    /**
     * Reached only from initialize with keepScreenOn true, after context has been stored, because
     * both the wake lock and the binding need it.
     */
    private void initializeService() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen on at full brightness while held; ON_AFTER_RELEASE
        // resets the user-activity timer at release, so the screen stays on a little after
        // recording stops.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "DMS:myWakeLock");

        // Covers the case where open asked for the SAS service before any context existed: the
        // flag is still set, so the bind happens now.
        if (serviceBound) {
            bindSasService();
        }

        bindServiceIfNeeded();
    }

    public SpeechAnywhereManager() {
        // Hands this object to Logger as its backend before the core is configured.
        Logger.setBackend(this);
        // Core callbacks are marshalled through this handler so that helpBar and the listeners are
        // only touched on the main thread.
        handler = new Handler(Looper.getMainLooper());

        // Raw offset in minutes without daylight saving: UTC+5:30 gives 19800000 ms, /1000 = 19800
        // s, /60 = 330; UTC-8 gives -480.
        int offsetMin = Calendar.getInstance().getTimeZone().getRawOffset() / 1000 / 60;

        // Built in the form "Android <release>, manufacturer:<m>, device:<d>, model:<m>,
        // product:<p>" from the Build constants.
        StringBuilder sbDevice = new StringBuilder();
        sbDevice.append("Android ").append(Build.VERSION.RELEASE);
        sbDevice.append(", manufacturer:").append(Build.MANUFACTURER);
        sbDevice.append(", device:").append(Build.DEVICE);
        sbDevice.append(", model:").append(Build.MODEL);
        sbDevice.append(", product:").append(Build.PRODUCT);

        String sVersion = "3.9.1805.101";
        // The same capability string is checked again by usesRawEventDetails.
        String supportMode = WebViewBridge.getCapabilities();

        sdkCore.SetStaticProperties("android", sVersion, sbDevice.toString(),
                String.valueOf(offsetMin), true, supportMode, "Action=\"showview\"");

        sdkCore.SetIdleTimeout(20);
        sdkCore.SetForwardErrors(false);

        // Locale.toString uses an underscore, so a default locale of en_US is sent as "en-US".
        sdkCore.SetGuiLanguage(Locale.getDefault().toString().replace('_', '-'));

        // Registers this manager for the three core interfaces it implements; the core then calls
        // the On*, Show* and Set* methods below.
        sdkCore.addListener(this);
        sdkCore.getWcisControl().addListener(this);
        sdkCore.getGlobalGuiControl().addListener(this);
	    sdkCore.SetCorrectionModeCapable(true);
        
        // Listener lists, the controller map and the UI helpers are created here, so every field
        // that the callbacks use is set by the time the constructor returns.
        sessionEventListeners = new ArrayList<SessionEventListener>();
        recordingListeners = new ArrayList<SpeechListener>();

        vuiControllers = new HashMap<Integer, VuiControllerImplementation>();
        
        dispatcher = new WebContentController();
        helpBar = new SpeechKeyboardController();
        webViewManager = new JavascriptBridge();
    }

    public static SpeechAnywhereManager getInstance() {
        if (instance == null) {
            instance = new SpeechAnywhereManager();
        }
        return instance;
    }

    @Override
    public void open(String userId, String organizationToken, String partnerGuid, String applicationName) {
        // The organization token is logged only as "***" or null, never in clear.
        Logger.debug("Android", "open(userId=" + userId + ", organizationToken=" + (organizationToken == null ? null : "***") + ", partnerGuid=" + partnerGuid + ", applicationName="
                + applicationName + ")");
        // Null arguments become empty strings, so the core never gets null and the equals checks
        // below cannot throw.
        if (userId == null) {
            userId = "";
        }
        if (organizationToken == null) {
            organizationToken = "";
        }
        if (partnerGuid == null) {
            partnerGuid = "";
        }
        if (applicationName == null) {
            applicationName = "";
        }

        // Applied before Open so the core already knows the help state when the session starts.
        if (helpHidden) {
            sdkCore.SetHelpHidden(true);
        }

        sdkCore.Open(userId, organizationToken, partnerGuid, applicationName);

        // Bind the SAS service when an organization token and partner GUID are given
        if (!organizationToken.equals("") && !partnerGuid.equals("")) {
            // Needs both a non-empty organization token and a non-empty partner GUID; without a
            // context this only sets serviceBound.
            bindSasService();
        }

        // Creates the binder at most once, and only when a context is present.
        bindServiceIfNeeded();

        // Initialize controllers registered before the session was opened
        Iterator<VuiControllerImplementation> iterator = vuiControllers.values().iterator();
        // Controllers registered before open get their session-open setup here, in HashMap
        // iteration order.
        while (iterator.hasNext()) {
            VuiControllerImplementation vuiController = (VuiControllerImplementation) iterator.next();
            vuiController.initializeOnSessionOpen();
        }
    }
    
    /**
     * Binds the background SAS service
     */
    public void bindSasService() {
        // Set before the context check so initializeService can bind later if context is still
        // null now.
        serviceBound = true;
        if (context != null) {
            // BIND_AUTO_CREATE starts the service if it is not already running.
            context.bindService(new Intent(context, SASService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbind from SAS service
     */
    public void unbindSasService() {
        // Cleared first, so a later initializeService will not rebind.
        serviceBound = false;
        try {
            if (context != null) {
                context.unbindService(mConnection);
            }
        }
        catch (IllegalArgumentException iae) {
            Logger.info("Android", "Service not registered");
        }
        catch (Exception e) {
            Logger.warn("Android", "Error unregistering service.");
        }
    }

    /**
     * Keeps a single binder per session and registers this manager as its callback, which receives
     * onSettingsAvailable and notifySessionEvent.
     */
    private void bindServiceIfNeeded() {
        if (serviceBinder == null && context != null) {
            serviceBinder = new SasServiceBinder(context);
            serviceBinder.setCallback(this);
        }
    }

    /**
     * Asks if nhid is enabled or not
     *
     * @return boolean enabled or disabled
     */
    @Override
    public boolean isNHIDEnabled() {
        return sdkCore.IsNHIDEnabled();
    }
    
    /**
     * Enables NHID for the given URL through the core's NHID control.
     *
     * @param key URL passed to the core
     * @return the core's result
     */
    @Override
    public String enableNHID(String key) {
        Logger.debug("Android", "enableNHID(url=" + key + ")");
        return sdkCore.getNhidControl().enableNHID(key);
    }


    /**
     * Sets the GUI language
     * 
     * @param language
     *            IETF Language code like 'en-US', or '2 character code' like 'en'
     */
    @Override
    public void setLanguage(String language) {
        // The one-argument Locale constructor takes the whole string as the language and
        // lowercases it, so "EN" gives "en" and "en-US" reaches the core as "en-us"; the
        // underscore replacement only changes locales that carry a separate country.
        Locale locale = new Locale(language);
        sdkCore.SetGuiLanguage(locale.toString().replace('_', '-'));
    }
    
    /**
     * Sets the app's own URL used for online help.
     * 
     * @param url
     *            the home URL to be used
     */
    @Override
    public void setOnlineHelpURL(String url) {
        sdkCore.SetHomeUrl(url);
    }    
    
    /**
     * Gets the app's own URL.
     * 
     * @return the app's own URL
     */
    @Override
    public String getOnlineHelpURL() {
        return sdkCore.GetHomeUrl();
    }    
       
    /**
     * Sets the VoiceServer URL.
     * 
     * @param url
     *            the VoiceServer URL to be used
     */
    @Override
    public void setServerURL(String url) {
        sdkCore.SetServerUrl(url);
    }

    /**
     * Gets the VoiceServer URL.
     * 
     * @return the VoiceServer URL reported by the core
     */
    @Override
    public String getServerURL() {
        return sdkCore.GetServerUrl();
    }
    
    /**
     * Shows the specified form; null shows the default form.
     * 
     * @param form
     */
    @Override
    public void showForm(final ContentType form) {
    	ContentType formToShow = form;
        
        // A null form falls back to Default, which maps to "index".
        if (formToShow == null) {
        	formToShow = ContentType.Default;
        }

        String url;
        // Each form maps to a fixed view topic, for example AddWord to "addword"; any constant
        // without its own case also shows "index".
        switch (formToShow) {
        case EndUserHelp:
            url = "help";
            break;
        case AddWord:
            url = "addword";
            break;
        case AutoTexts:
            url = "autotext";
            break;
        case VoiceCommands:
            url = "commands";
            break;
        case Default:
        default:
            url = "index";
            break;
        }
        showView(url);
    }
    
    /**
     * Add view listener
     * 
     * @param view
     */
    public void addViewListener(SpeechContainerView view) {
        // Both view-listener methods do nothing while helpBar is null.
        if (helpBar != null) {
            helpBar.setView(view);
        }
    }

    /**
     * Remove view listener
     * 
     * @param view
     */
    public void removeViewListener(SpeechContainerView view) {
        if (helpBar != null) {
            helpBar.removeView(view);
        }
    }

    /**
     * Initializes SpeechAnywhere 
     * 
     * @param applicationContext 
     * @param keepScreenOn 
     */
    public void initialize(Context applicationContext, boolean keepScreenOn) {
        // Stored as given; setApplicationContext passes the application context here.
        context = applicationContext;

        if (keepScreenOn) {
            initializeService();
        }
    }

    @Override
    public void setApplicationContext(Context applicationContext) {
        // Converts to the application context because this long-lived singleton keeps the
        // reference; keepScreenOn is false, so neither a wake lock nor a bind happens here.
        initialize(applicationContext != null ? applicationContext.getApplicationContext() : null, false);
    }

    /**
     * Sets the instance to use WebViewMode
     * @param webView
     * @param keepScreenOn
     */
    public void setWebViewMode(WebView webView, boolean keepScreenOn) {
        webViewMode = keepScreenOn;
        // Attaches the JavaScript bridge to the given web view.
        webViewManager.attachToWebView(webView);
    }

    @Override
    public void close() {
        // The core is closed before the binder and service are torn down.
        sdkCore.Close();
        
        if (serviceBinder != null) {
            serviceBinder.release();
            // Cleared so that bindServiceIfNeeded creates a new binder on the next open.
            serviceBinder = null;
        }
        settingsAvailable = false;
        unbindSasService();
    }

    /**
     * Returns true if recording
     * @return
     */
    public boolean isRecording() {
        return sdkCore.IsRecording();
    }

    @Override
    public void startRecording() {
        // API calls use the Via-Api event types, so the core gets a different record event type
        // than for other start and stop sources.
        startRecordingWithType(RecordEventType.StartRecordingViaApi);
    }

    @Override
    public void stopRecording() {
        stopRecordingWithType(RecordEventType.StopRecordingViaApi);
    }

    /**
     * @return whether the core is in support mode
     */
    public boolean isSupportMode() {
        // Returns false rather than failing if the core is missing.
        return (sdkCore != null) ? sdkCore.IsSupportMode() : false;
    }

    /**
     * Add a recording event listener
     * @param listener
     */
    public void addRecordingListener(SpeechListener listener) {
    	recordingListeners.add(listener);
    }

    /**
     * Remove recording event listener
     * @param listener
     */
    public void removeRecordingListener(SpeechListener listener) {
    	recordingListeners.remove(listener);
    }

    public boolean hasSpeechBar() {
        return helpBar != null;
    }

    public boolean isSpeechBarVisible() {
        return (helpBar != null) ? helpBar.isNoticeShown() : false;
    }

    /**
     * Shows the given view, through the VUI controller in support mode
     */
    public void showView(String topic) {
        // Support mode alone is not enough: without a registered layout the topic still goes to
        // the WCIS control.
        if (sdkCore.IsSupportMode() && vuiController != null) {
            vuiController.implementation.sendWebText(topic);
        }
        else {
            sdkCore.getWcisControl().ShowView(topic);
        }
    }

    /**
     * Hides the view, through the VUI controller in support mode
     */
    public void hideView() {
        // In support mode this goes through the registered VUI controller; without one it falls
        // back to the WCIS control.
        if (sdkCore.IsSupportMode() && vuiController != null) {
            vuiController.implementation.refreshWebBridge();
        }
        else {
            sdkCore.getWcisControl().HideView(true);
        }
    }

    public int sendBridgeAction(String js, boolean showWarnings) {
        // In support mode with a registered controller the JavaScript goes to the controller, the
        // core's result is never consulted, and 0 is returned.
        if (sdkCore.IsSupportMode() && vuiController != null) {
            vuiController.implementation.setWebValue(js, showWarnings);
            return 0;
        }
        return sdkCore.BridgeAction(js, showWarnings);
    }

    /**
     * Register the SpeechAnywhereLayout with the singleton instance. 
     * @param displayMode
     * @param vc
     * @param webView
     */
    public VuiControllerImplementation registerVuiController(int displayMode,
            SpeechAnywhereLayout vc, WebView webView) {
        Logger.debug("Android", "registerVuiController id=" + displayMode + ", vuiController="
                + vc.hashCode() + "type: " + vc.getClass().getSimpleName());

        vuiController = vc;

        // A non-null web view turns on support mode and the JavaScript bridge; null fails
        // instanceof and turns both off.
        if (webView instanceof WebView) {
            sdkCore.SetIsSupportMode(true);
            webViewManager.setEnabled(true);
            webViewManager.setView(vuiController);
        }
        else  {
            sdkCore.SetIsSupportMode(false);
            webViewManager.setEnabled(false);
        }
        
        VuiControllerImplementation implementation = null;
        // A new display mode creates an implementation named after the mode, for example
        // "AndroidNativeVuiController2" for mode 2, and stores it in the map.
        if (!vuiControllers.containsKey(displayMode)) {
            if (vc instanceof VuiController) {
                Logger.debug("Android", "Creating NativeVuiControllerImplementation");
                implementation = new NativeVuiController("AndroidNativeVuiController"
                        + displayMode, vc, sdkCore, webView);
            }
            else if (vc instanceof com.ixnotec.speechanywhere.custom.VuiController) {
                Logger.debug("Android", "Creating CustomVuiControllerImplementation");
                implementation = new WebViewAdapter("AndroidCustomVuiController" + displayMode,
                        (com.ixnotec.speechanywhere.custom.VuiController) vc, sdkCore, webView);
            }

            implementation.setDisplayMode(displayMode);

            Logger.debug("Android", "Created VuiController implementation "
                    + implementation.hashCode());
            vuiControllers.put(displayMode, implementation);
        }
        else {
            // A known display mode keeps its implementation and only attaches the new layout to
            // it.
            implementation = vuiControllers.get(displayMode);
            Logger.debug("Android", "Mapped to VuiController implementation "
                    + implementation.hashCode());

            // Update the implementations vuiController
            implementation.attachVuiController(vc);
        }
        return implementation;
    }

    /**
     * Remove the SpeechAnywhereLayout with the singleton instance. 
     * @param displayMode
     */
    public void removeVuiController(int displayMode) {
        // Unknown display modes are ignored.
        if (vuiControllers.containsKey(displayMode)) {
            Logger.debug("Android", "removeVuiController Method Called " + "_vuiControllers size is " + vuiControllers.size());
            vuiControllers.remove(displayMode);
            Logger.debug("Android", "removeVuiController Method Called " + "after removal _vuiControllers size is " + vuiControllers.size());
            // The current layout is cleared only when its implementation belongs to the removed
            // mode; a layout registered for another mode stays current.
            if (vuiController != null && vuiController.implementation.getDisplayMode() == displayMode) {
                vuiController = null;
            }
        }
    }
    
    @Override
    public void addSessionEventListener(SessionEventListener listener) {
    	sessionEventListeners.add(listener);
    }
    
    @Override
    public void removeSessionEventListener(SessionEventListener listener) {
    	sessionEventListeners.remove(listener);
    }

    @Override
    public void OnError(ErrorReason errorType, String err, String key, String detail) {
        // Posts a call to ShowErrorMessage, which posts again, so the message reaches the bar one
        // main-loop turn later than other events posted at the same moment. Note the argument
        // order: the bar receives key, message, detail.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ShowErrorMessage(err, key, detail);
            }
        });
    }

    @Override
    public void ShowErrorMessage(String err, String key, String detail) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.addErrorMessage(key, err, detail);
                }
            }
        });
    }

    @Override
    public void ShowWarningMessage(String warning, String key, String detail) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.addWarningMessage(key, warning, detail);
                }
            }
        });
    }

    /**
     * Each speech bar state change is posted, so it runs on the main thread in the order the core
     * issued it, and does nothing if helpBar is null.
     */
    @Override
    public void ShowSpeechBar() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.enable();
                }
            }
        });
    }

    @Override
    public void HideSpeechBar() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.disable();
                }
            }
        });
    }

    @Override
    public void SetProcessing() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.setProgressVisible(true);
                }
            }
        });
    }

    @Override
    public void ClearProcessing() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.setProgressVisible(false);
                }
            }
        });
    }

    @Override
    public void SetRecordingOn() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.setRecording(true);
                }
            }
        });
    }

    @Override
    public void SetRecordingOff() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.setRecording(false);
                }
            }
        });
    }

    @Override
    public void OnDisplay(String url) {
        // The notice is shown first; then each SessionEventHandler listener triggers an attach of
        // the dispatcher to the URL, and hideUi runs even when no such listener exists.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.showNotice();
                }
                
                for (int i = 0; i < sessionEventListeners.size(); i++) {
                	SessionEventListener listener = sessionEventListeners.get(i);
                    if (listener instanceof SessionEventHandler) {
                        dispatcher.attach((SessionEventHandler)listener, url);
                    }
                }
                dispatcher.hideUi();
            }
        });
    }

    @Override
    public void OnHideView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.hideNotice();
                }
                
                for (int i = 0; i < sessionEventListeners.size(); i++) {
                	SessionEventListener listener = sessionEventListeners.get(i);
                    if (listener instanceof SessionEventHandler) {
                        dispatcher.detach();
                    }
                }
            }
        });
        
        // Called after the hide has been posted; OnClear posts as well, so the clear runs after
        // the hide on the main thread.
        OnClear();
    }

    @Override
    public void OnShowView(String url, String header, String backUrl) {
        // For each SessionEventHandler listener the dispatcher loads the URL and header; backUrl
        // only goes to the speech bar.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.setNotice(url, header, backUrl);
                }
                
                for (int i = 0; i < sessionEventListeners.size(); i++) {
                	SessionEventListener listener = sessionEventListeners.get(i);
                    if (listener instanceof SessionEventHandler) {
                        dispatcher.loadPage(url, header);
                    }
                }
            }
        });
    }

    @Override
    public void Volume(int levelPercent, boolean audioDetected, AudioQuality quality) {
        // tooSoft, tooLoud and tooNoisy map to the same-named SessionEvent; every other quality
        // becomes OK. The mapping runs on the calling thread.
        SessionEvent type = null;
        switch (quality)
        {
            case tooSoft:
                type = SessionEvent.tooSoft;
                break;
            case tooLoud:
                type = SessionEvent.tooLoud;
                break;
            case tooNoisy:
                type = SessionEvent.tooNoisy;
                break;
            default:
                type = SessionEvent.OK;
                break;
        }  
        // The runnable needs a final copy, because type is assigned more than once.
        final SessionEvent finalType = type;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    // Without detected audio the bar shows 0 and OK, yet listeners still get the
                    // raw values: level 40, audioDetected false, tooLoud shows 0/OK on the bar and
                    // sends (40, tooLoud) to listeners.
                    if (audioDetected) {
                        helpBar.setLevelAndQuality(levelPercent, quality);
                    }
                    else {
                        helpBar.setLevelAndQuality(0, AudioQuality.OK);
                    }
                }
                
                for (int i = 0; i < sessionEventListeners.size(); i++) {
                	SessionEventListener listener = sessionEventListeners.get(i);
                    if (listener instanceof SessionEventHandler) {
                    	((SessionEventHandler)listener).onEvent(levelPercent, finalType);
                    }
                }
            }
        });
    }

    @Override
    public void OnClear() {
        // The bar is refreshed, then the dispatcher page is cleared once for each
        // SessionEventHandler listener.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.refreshView();
                }
                
                for (int i = 0; i < sessionEventListeners.size(); i++) {
                	SessionEventListener listener = sessionEventListeners.get(i);
                    if (listener instanceof SessionEventHandler) {
                        dispatcher.clearPage();
                    }
                }
            }
        });
    }

    @Override
    public void OnSetCookie(String cookieHeader, CookieStore cookie) {
        // In support mode the core's cookies are ignored and no notification is sent.
        if (isSupportMode()) {
            return;
        }
        
        final java.util.List<Cookie> cookies = cookie.getCookies();
        // Only the first core cookie is kept, replacing whatever was stored; an empty core store
        // leaves the stored cookie untouched.
        if (cookies.size() > 0) {
            cookieStore.clear();
            Cookie c = cookies.get(0);

            cookieStore.addCookie(c);
        }
        // Listeners and the bar get the core's full list, not just the kept cookie, even when it
        // is empty.
        notifyCookies(cookies);
    }

    @Override
    public void OnSpeechBarMenuEvent(final AndroidSpeechBarMenuItem[] menuItems) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.setMenuItems(menuItems);
                }
            }
        });
    }

    /**
     * Returns the host part of the core's active server URL, so a URL with port and path yields
     * just the host name; any failure, including a null or malformed URL, yields "".
     */
    private String getServerHost() {
        String output = "";

        try {
            URL serverURL = new URL(sdkCore.GetActiveServerUrl());
            output = serverURL.getHost();
        }
        catch (Exception e) {
            output = "";
        }

        return output;
    }
    
    /**
     * This and the other VUI forwarding methods below do nothing when no layout is registered.
     */
    public void cancelSpeech() {
        if (vuiController != null) {
            vuiController.implementation.hideCorrections();
        }
    }


    /**
     * Returns the registered VUI controller
     */
    public SpeechAnywhereLayout getVuiController() {
        return vuiController;
    }

    public void notifyBridgeMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.addTextLine(message);
                }

                for (int i = 0; i < sessionEventListeners.size(); i++) {
                    SessionEventListener listener = sessionEventListeners.get(i);
                    if (listener instanceof SessionEventHandler) {
                        ((SessionEventHandler) listener).setLanguage(message);
                    }
                }
            }
        });
    }
    
    public void handleVuiCommand(String value) {
        if (vuiController != null) {
            vuiController.implementation.showCorrectionsXml(value);
        }
    }
    
    public void notifyCommandRecognized(String type, String text, String xml, boolean isHidden, HashMap<String, String> customProperties) {
        if (vuiController != null) {
            vuiController.implementation.OnCommandRecognized(type, text, xml, isHidden, customProperties);
        }
    }

    /**
     * Notify processing started.
     */
    public void notifyProcessingStarted() {
        if (vuiController != null) {
        	vuiController.implementation.OnProcessingStarted();
        }   
    }

    /**
     * Notify processing finished.
     */
    public void notifyProcessingFinished() {
        if (vuiController != null) {
            vuiController.implementation.OnProcessingFinished();
        }
    }

    @Override
    public void onSettingsAvailable() {
        // Stays true until close resets it.
        settingsAvailable = true;   
    }
    
    public boolean isSettingsAvailable() {
        return settingsAvailable;
    }
    
    public boolean IsCorrectionModeEnabled() {
    	return sdkCore.IsCorrectionModeEnabled();
    }

    /**
     * Whether bridge-event details go to the hosted page as JSON as they are. The SDK announces
     * FixedEscaping to the page (WebViewBridge.getCapabilities), and such a page takes them as a
     * JSON string.
     */
    public boolean usesRawEventDetails() {
        // Returns false only when the capability string contains the exact token
        // FixedEscaping="true".
        return !WebViewBridge.getCapabilities().contains("FixedEscaping=\"true\"");
    }

    public boolean isWebViewMode() {
        return webViewMode;
    }

    /**
     * Forwards a trace message to the core
     * @param message
     */
    public void logTrace(String component, String message, String source, String method) {
        // These four methods pass their arguments unchanged to the core's logging method of the
        // same level.
        sdkCore.Trace(component, message, source, method);
    }

    /**
     * Forwards an info message to the core
     * @param message
     */
    public void logInfo(String component, String message, String source, String method) {
        sdkCore.Info(component, message, source, method);
    }

    /**
     * Forwards a warning message to the core
     * @param message
     */
    public void logWarning(String component, String message, String source, String method) {
        sdkCore.Warning(component, message, source, method);
    }

    /**
     * Forwards an error message to the core
     * @param message
     */
    public void logError(String component, String message, String source, String method) {
        sdkCore.Error(component, message, source, method);
    }

    @Override
    public void OnEos() {

    }

    @Override
    public void OnVolume(int levelPercent, AudioQuality quality) {
        // Unlike Volume, this updates the bar directly on the calling thread without posting.
        if (helpBar != null) {
            helpBar.setLevelAndQuality(levelPercent, quality);
        }
    }
    
    /**
     * In-memory store backed by a plain list; both writers clear it before adding, so it holds at
     * most one cookie. getCookies returns the backing list itself, so holders of it see later
     * changes, and clearExpired removes nothing and returns false.
     */
    public CookieStore cookieStore = new CookieStore() {
        private java.util.List<Cookie> cookies  = new ArrayList<Cookie>();
        
        @Override
        public void addCookie(Cookie cookie) {
            cookies.add(cookie);
        }

        @Override
        public java.util.List<Cookie> getCookies() {
            return cookies;
        }

        @Override
        public boolean clearExpired(Date date) {
            return false;
        }

        @Override
        public void clear() {
            cookies.clear();
        }
    };
    
    public CookieStore getCookieStore() {
        return cookieStore;
    }

    /**
     * Builds a header from the first stored cookie only, or returns "" when none is stored: name
     * SERVERID, value abc, path /x gives "SERVERID=abc; path=/x; HttpOnly; Secure;".
     */
    public String buildCookieHeader() {
        StringBuilder builder = new StringBuilder();

        if (cookieStore != null && cookieStore.getCookies().size() > 0) {
            Cookie cookie = cookieStore.getCookies().get(0);

            builder
                .append(cookie.getName()).append("=")
                .append(cookie.getValue()).append("; ")
                .append("path").append("=")
                .append(cookie.getPath()).append("; ")
                .append("HttpOnly").append("; ")
                .append("Secure").append(";");
        }
        return builder.toString();
    }

    public void setSessionCookie(String cookieString) {

        // Spaces are stripped before splitting, so "SERVERID = abc; path = /x" becomes
        // "SERVERID=abc;path=/x". Segments without "=" are skipped, a value containing "=" is kept
        // whole ("SERVERID=a=b" gives "a=b"), names match case-insensitively, and a later match
        // overrides an earlier one. A null argument throws here.
        cookieString = cookieString.replace(" ", "");
        
        // Starts with an empty value; the value stays empty unless a SERVERID segment with "=" is
        // found.
        BasicClientCookie cookie = new BasicClientCookie("SERVERID", "");
        
        String[] bits = cookieString.split(";");

        for (String bit: bits) {
            String[] parts = bit.split("=", 2);

            if (parts.length > 1) {
                if (parts[0].equalsIgnoreCase("SERVERID")) {
                    cookie.setValue(parts[1]);
                }
                else if (parts[0].equalsIgnoreCase("path")) {
                    cookie.setPath(parts[1]);
                }
            }
        }
        
        // The store is replaced and listeners notified only when a non-empty SERVERID value was
        // parsed; otherwise the current cookie stays and nothing is posted.
        if (!cookie.getValue().isEmpty()) {
            cookieStore.clear();

            cookie.setAttribute("path", "/");
            cookie.setAttribute("httponly", "");
            cookie.setAttribute("secure", "");
            cookie.setSecure(true);
            // The domain is the active server host, or "" when that URL cannot be parsed.
            cookie.setDomain(getServerHost());

            cookieStore.addCookie(cookie);
            notifyCookies(cookieStore.getCookies());
        }
    }

    public void stopVuiCapture() {
        if (vuiController != null) {
            vuiController.implementation.stopRecordingFromApi();
        }
    }

    /**
     * Binder callback. The bar and each SessionEventHandler listener get the event first;
     * resumeService runs afterwards in the same posted runnable.
     */
    @Override
    public void notifySessionEvent(final SasServiceBinder.Event event, final boolean shouldResume) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.setBluetoothState(event.state);
                }

                for (int i = 0; i < sessionEventListeners.size(); i++) {
                    SessionEventListener listener = sessionEventListeners.get(i);
                    if (listener instanceof SessionEventHandler) {
                        ((SessionEventHandler) listener).setCallback(event);
                    }
                }
                if (shouldResume) {
                    resumeService();
                }
            }
        });
    }

    /**
     * Both resume and pause do nothing without a binder, which is before a context is set and
     * after close.
     */
    public void resumeService() {
        if (serviceBinder != null) {
            serviceBinder.resume();
        }
    }

    public void pauseService() {
        if (serviceBinder != null) {
            serviceBinder.pause();
        }
    }

    /**
     * Posted so the bar and dispatcher get the cookies on the main thread, in order with other
     * events.
     */
    private void notifyCookies(final java.util.List<Cookie> cookies) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.setCookies(cookies);
                }

                for (int i = 0; i < sessionEventListeners.size(); i++) {
                    SessionEventListener listener = sessionEventListeners.get(i);
                    if (listener instanceof SessionEventHandler) {
                        dispatcher.setCookies(cookies);
                    }
                }
            }
        });
    }

    @Override
    public void OnBridgeEvent(final int event, final String json) {
        // The bar gets the prompt, and the dispatcher shows the UI once for each
        // SessionEventHandler listener.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (helpBar != null) {
                    helpBar.addPrompt(event, json);
                }

                for (int i = 0; i < sessionEventListeners.size(); i++) {
                    SessionEventListener listener = sessionEventListeners.get(i);
                    if (listener instanceof SessionEventHandler) {
                        dispatcher.showUi(event, json);
                    }
                }
            }
        });
    }

    public AndroidSdkCore getSdkCore() {
        return sdkCore;
    }

    public Context getContext() {
        return context;
    }

    public void startRecordingWithType(RecordEventType recordEventType) {
        // While CallMonitor reports an active call the request is only logged: nothing starts and
        // no listener is told.
        if (!com.ixnotec.speechanywhere.internal.telephony.CallMonitor.isCallActive(context)) {
            // In support mode recording starts through the layout's implementation and never the
            // core; with no registered layout nothing happens.
            if (sdkCore.IsSupportMode()) {
                if (vuiController != null) {
                    vuiController.implementation.resumeWebBridge();
                }
            }
            else {
                sdkCore.StartRecording(recordEventType);
            }
        }
        else {
            Logger.debug("Android", "Start recording not allowed during active call.");
        }
    }

    public void stopRecordingWithType(RecordEventType recordEventType) {
        // Stopping always goes to the core, with no call check and no support-mode routing.
        sdkCore.StopRecording(recordEventType);
    }

    public void startRecordingOneUtterance(RecordEventType recordEventType, int soundLengthLimitMs, int recordingIdleTimeoutMs) {
        Logger.debug("SAS", "startRecordingOneUtterance(reason=)" + recordEventType + ",soundLengthLimitMs=" + soundLengthLimitMs + ",recordingIdleTimeoutMs=" + recordingIdleTimeoutMs + ")");
        // Same call gate and routing as startRecordingWithType; in support mode the two limits are
        // passed to the layout's implementation instead of the core.
        if (!com.ixnotec.speechanywhere.internal.telephony.CallMonitor.isCallActive(context)) {
            if (sdkCore.IsSupportMode()) {
                if (vuiController != null) {
                    vuiController.implementation.sendWebPosition(soundLengthLimitMs, recordingIdleTimeoutMs);
                }
            }
            else {
                sdkCore.StartRecordingOneUtterance(recordEventType, soundLengthLimitMs, recordingIdleTimeoutMs);
            }
        }
        else {
            Logger.debug("Android", "Start recording not allowed during active call.");
        }
    }

    @Override
    public void OnRecordingStarted() {
        if (context != null) {
            // Acquired only when not yet held: a wake lock counts references by default, and a
            // second acquire would need a second release.
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }

            // Mute the system stream unless priority-only Do Not Disturb is active
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
                try {
                    AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    manager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
                }
                catch (Exception e) {
                    Logger.verbose("Android", "AudioManager::adjustStreamVolume throws exception : " + e);
                    Logger.debug("Android", "NotificationManager::currentInterruptionFilter = " + notificationManager.getCurrentInterruptionFilter());
                }
            }
        }
        // Runs on the thread that delivered the core callback, not the handler; recording
        // listeners are told before session listeners.
        for (int i = 0; i < recordingListeners.size(); i++) {
            recordingListeners.get(i).onRecordingStarted();
        }

        for (int i = 0; i < sessionEventListeners.size(); i++) {
            SessionEventListener listener = sessionEventListeners.get(i);
            listener.onRecordingStarted();
        }
    }

    @Override
    public void OnRecordingStopped(RecordEventType backendRecordingStopReason) {
        if (context != null) {
            // Released only when held, so a stop without a matching start, or with no wake lock,
            // does not fail.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            // Unmute the system stream unless priority-only Do Not Disturb is active, as it was muted
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
                try {
                    AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    manager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
                }
                catch (Exception e) {
                    Logger.verbose("Android", "AudioManager::adjustStreamVolume throws exception : " + e);
                    Logger.debug("Android", "NotificationManager::currentInterruptionFilter = " + notificationManager.getCurrentInterruptionFilter());
                }
            }
        }

        // Only StopRecordingSingleUtteranceTimeout yields a reason; any other stop type sends ""
        // to onTextReceived.
        String reason = "";
        if (backendRecordingStopReason == RecordEventType.StopRecordingSingleUtteranceTimeout) {
            reason = "SingleUtteranceTimeout";
        }

        for (int i = 0; i < recordingListeners.size(); i++) {
            recordingListeners.get(i).onTextReceived(reason);
        }

        for (int i = 0; i < sessionEventListeners.size(); i++) {
            SessionEventListener listener = sessionEventListeners.get(i);
            listener.onRecordingStopped();
        }
    }

    @Override
    public void onAudioData(String audioBase64Strings) {

    }

}
