/*
 * Bridges Java to a native core library, which holds the recording, server-session, GUI-option and
 * logging state. The static block loads the library and sets up native logging before any instance
 * exists. The constructor builds the recorder, WCIS, NHID and global GUI controls, hands their
 * native handles to AndroidSdkCoreInit, and keeps the returned handle in _core. Nearly every
 * public method forwards its arguments plus _core to a private native method of the same name. The
 * private Raise methods hand each event to every listener from getListeners, in the order
 * returned.
 */
package com.ixnotec.speechanywhere.internal.core;

import android.os.Process;

import com.ixnotec.speechanywhere.internal.Logger;

import org.apache.http.client.CookieStore;

public class AndroidSdkCore extends EventSource<ICoreEventsListener> {
	
	
	static {
		// Must run before any native method here, including InitLogger on the next line.
		System.loadLibrary("com_ixnotec_speechanywhere_internal");
		InitLogger();
	}

	/**
	 * The four component fields are set once in the constructor, and the getters return these same
	 * objects.
	 */
	public AndroidSdkRecorder _recorder;
	public AndroidWcisControl _wcisControl;
	public AndroidNhidControl _nhidControl;
	public AndroidGlobalGuiControl _globalGuiControl;
	
	/**
	 * Native core handle that every wrapper below passes on. It is assigned only after all four
	 * components exist, at the end of the constructor.
	 */
	public long _core;
	
	/**
	 * Each Raise method below follows the same pattern: loop over the current listeners and call
	 * the matching callback with the arguments unchanged.
	 */
	private void RaiseOnRecordingStarted()
	{
		for (ICoreEventsListener listener : getListeners()) {
			listener.OnRecordingStarted();
		}
	}
	
	private void RaiseOnRecordingStopped(RecordEventType type)
	{
		for (ICoreEventsListener listener : getListeners()) {
			listener.OnRecordingStopped(type);
		}
	}
	
	private void RaiseOnVolume(int levelPercent, AudioQuality quality)
	{
		for (ICoreEventsListener listener : getListeners()) {
			listener.OnVolume(levelPercent, quality);
		}
	}
	
	private void RaiseOnDataReceived(String data)
	{
		for (ICoreEventsListener listener : getListeners()) {
			listener.onAudioData(data);
		}
	}
	
	private void RaiseOnEos()
	{
		for (ICoreEventsListener listener : getListeners()) {
			listener.OnEos();
		}
	}
	
	private void RaiseOnError(ErrorReason reason, String err, String key, String detail)
	{
		for (ICoreEventsListener listener : getListeners()) {
			listener.OnError(reason, err, key, detail);
		}
	}
	
	private void RaiseOnSettingsAvailable()
	{
		for (ICoreEventsListener listener : getListeners()) {
			listener.onSettingsAvailable();
		}
	}
	
	public AndroidSdkCore() 
	{
		// The components are built first because their native handles are the arguments of
		// AndroidSdkCoreInit. The recorder, WCIS and NHID controls receive this before _core is
		// set, so they must not call core wrappers while they are being constructed.
		_recorder = new AndroidSdkRecorder(this);
		_wcisControl = new AndroidWcisControl(this);
		_nhidControl = new AndroidNhidControl(this);
		_globalGuiControl = new AndroidGlobalGuiControl();
		
		// The argument order (WCIS, GUI, NHID, recorder) differs from the creation order above and
		// must match the native signature, not the order of construction.
		_core = AndroidSdkCoreInit(_wcisControl.getNative(), _globalGuiControl.getNative(), _nhidControl.getNative(), _recorder.getNative());
	}
	
	public AndroidSdkRecorder getRecorder() 
	{
		return _recorder;
	}
	
	public AndroidWcisControl getWcisControl() 
	{
		return _wcisControl;
	}
	
	public AndroidNhidControl getNhidControl() {
		return _nhidControl;
	}
	
	public AndroidGlobalGuiControl getGlobalGuiControl() {
		return _globalGuiControl;
	}
	
	/**
	 * Called once per class load from the static initializer, after the library is loaded.
	 */
	public static native void InitLogger();
	
	private native long AndroidSdkCoreInit(long wcisControl, long globalGuiControl, long nhidControl, long recorder);
	private native void HelloWorldNative(); 

	/**
	 * Logs on the Java side first, then calls the native counterpart, so it shows whether both
	 * layers are reachable.
	 */
	public void HelloWorld() 
	{
		Logger.debug("AndroidSDKCore", "Hello world!");
		HelloWorldNative();
	}
	
	/**
	 * AndroidSdkRecorder calls this for each captured buffer, and the samples go to the native
	 * core with the handle.
	 */
	public void OnRawAudioData(short[] rawAudioData) 
	{
		OnRawAudioData(_core, rawAudioData);
	}
	
	private native void OnRawAudioData(long core, short[] rawAudioData);

	/**
	 * Reached through AndroidSdkRecorder.OnRecorderError and forwarded with the core handle.
	 */
	public void OnRecorderError() {
		OnRecorderError(_core);
	}

	/**
	 * AndroidSdkRecorder calls this only after RawAudioRecorder reports a successful start.
	 */
	public void OnRecordingStarted() {
		OnRecordingStarted(_core);
	}
	
	private native void OnRecordingStarted(long core);

	/**
	 * AndroidSdkRecorder calls this only if its isRecording flag was set, so a failed start is
	 * never reported as a stop.
	 */
	public void OnRecordingStopped() {
		OnRecordingStopped(_core);
	}
	
	private native void OnRecordingStopped(long core);
	
	public boolean IsRecording() {
		return IsRecording(_core);
	}
	
	private native boolean IsRecording(long core);

	public void StartRecording(RecordEventType type) {
		StartRecording(_core, type);
	}
	
	/**
	 * Passes timeout and eos to the native core unchanged; no range or unit check happens on the
	 * Java side.
	 */
	public void StartRecordingOneUtterance(RecordEventType type, int timeout, int eos) {
		StartRecordingOneUtterance(_core, type, timeout, eos);
	}
	
	private native void StartRecording(long core, RecordEventType type);
	
	private native void StartRecordingOneUtterance(long core, RecordEventType type, int timeout, int eos);

	public void StopRecording(RecordEventType type) {
		StopRecording(_core, type);
	}
	
	private native void StopRecording(long core, RecordEventType type);
	
	/**
	 * The four arguments are forwarded positionally to the native Open.
	 */
	public void Open(String arg0, String arg1, String arg2, String arg3) {
		Open(_core, arg0, arg1, arg2, arg3);
	}
	
	public String GetIntegrationType()
	{
		return GetIntegrationType(_core);
	}
	
	public void SetIntegrationType(String integrationType)
	{
		SetIntegrationType(_core, integrationType);
	}
	
	public String ExtractNHIDToken(String url)
	{
		return ExtractNHIDToken(_core, url);
	}
	
	public String GetServerUrl()
	{
		return GetServerUrl(_core);
	}
	
	public void SetServerUrl(String serverUrl)
	{
		SetServerUrl(_core, serverUrl);
	}
	
	public String GetServerUrlList() {
		return GetServerUrlList(_core);
	};
	
	public String GetActiveServerUrl()
	{
		return GetActiveServerUrl(_core);
	}
	
	public String GetGuiLanguage()
	{
		return GetGuiLanguage(_core);
	}
	
	public void SetGuiLanguage(String language)
	{
		SetGuiLanguage(_core, language);
	}
	
	public AndroidClientConnectionInfo GetClientConnectionInfo() {
		return GetClientConnectionInfo(_core);
	}
	
	public AndroidOpenSessionInfo GetOpenSessionInfo()
	{
		return GetOpenSessionInfo(_core);
	}
	
	/**
	 * The native overload at the bottom of the class is public as well, so callers with their own
	 * handle can reach it directly.
	 */
	public void ReuseServerSession(AndroidOpenSessionInfo sessionInfo, CookieStore cookieStore)
	{
		ReuseServerSession(_core, sessionInfo, cookieStore);
	}

	public void Close() {
		Close(_core);
	}
	
	/**
	 * The native layer takes an int, so the enum is first converted with
	 * ErrorReason.getMappedValueForClientCoreError.
	 */
	public void ShowErrorMessage(ErrorReason errorCode) 
	{
		int mappedCode = ErrorReason.getMappedValueForClientCoreError(errorCode);
		ShowErrorMessage(_core, mappedCode);
	}

	public boolean ShouldForwardErrors() 
	{
		return ShouldForwardErrors(_core);
	}

	public void SetForwardErrors(boolean shouldForward) 
	{
		SetForwardErrors(_core, shouldForward);
	}
	
	public void ShowView(String url) 
	{
		ShowView(_core, url);
	}
	
	public void HideView(boolean fireHideViewEvent) 
	{
		HideView(_core, fireHideViewEvent);
	}
	
	public int BridgeAction(String action, boolean synchronous) 
	{
		return BridgeAction(_core, action, synchronous);
	}

	public void fieldComplete() {
		FieldComplete(_core);
	}

	/**
	 * The four log-level wrappers share this shape. The calling thread's Linux thread id goes in
	 * as a decimal string, and the line number is always passed as 0.
	 */
	public void Error(String component, String message, String source, String method) 
	{
		String threadInfo = String.valueOf(Process.myTid());

		Error(_core, component, message, source, method, 0, threadInfo);
	}
	
	public void Warning(String component, String message, String source, String method) 
	{
		String threadInfo = String.valueOf(Process.myTid());

		Warning(_core, component, message, source, method, 0, threadInfo);
	}

	public void Info(String component, String message, String source, String method) 
	{
		String threadInfo = String.valueOf(Process.myTid());

		Info(_core, component, message, source, method, 0, threadInfo);
	}

	public void Trace(String component, String message, String source, String method) 
	{
		String threadInfo = String.valueOf(Process.myTid());

		Trace(_core, component, message, source, method, 0, threadInfo);
	}

	/**
	 * Key and value are forwarded as given.
	 */
	public void StoreKpiValue(String key, String val) 
	{
		StoreKpiValue(_core, key, val);
	}
	
	/**
	 * Arguments are forwarded by position, so version, argument1, argument2, argument3 and
	 * argument4 land in the native parameters declared as deviceModel, deviceManufacturer,
	 * osVersion, absSdkVersion and absAppVersion.
	 */
	public void SetStaticProperties(String apiKey, String version, String argument1, String argument2, boolean isRelease, String argument3, String argument4)
	{
		SetStaticProperties(_core, apiKey, version, argument1, argument2, isRelease, argument3, argument4);
	}
	
	public void acceptDefaults() 
	{
		AcceptDefaults(_core);
	}
	
	public boolean IsHelpHidden()
	{
		return IsHelpHidden(_core);
	}
	
	public void SetHelpHidden(boolean isHideHelp)
	{
		SetHelpHidden(_core, isHideHelp);
	}
	
	public void SetIsSupportMode(boolean isSupportMode)
	{
		SetIsSupportMode(_core, isSupportMode);
	}
	
	public boolean IsSupportMode()
	{
		return IsSupportMode(_core);
	}
	
	public void SetIsUnity(boolean isUnity)
	{
		SetIsUnity(_core, isUnity);
	}
	
	/**
	 * The four embedded-field selectors take no arguments and only pass the core handle.
	 */
	public void selectNextEmbeddedField() {
		SelectNextEmbeddedField(_core);
	};
	
	public void selectPreviousEmbeddedField() {
		SelectPreviousEmbeddedField(_core);
	}
	
	public void selectFirstEmbeddedField() {
		SelectFirstEmbeddedField(_core);
	}
	
	public void selectLastEmbeddedField() {
		SelectLastEmbeddedField(_core);
	}
	
	public void SetIdleTimeout(int value) {
		SetIdleTimeout(_core, value);
	}
	
	public void SetStepByStepCommandsEnabled(boolean enableStepByStepcommandsView) {
		SetStepByStepCommandsEnabled(_core, enableStepByStepcommandsView);
	}
	
	public boolean IsStepByStepCommandsEnabled() {
		return IsStepByStepCommandsEnabled(_core);
	}
	
	public void SetNavigationEnabled(boolean enableNavigationView) {
		SetNavigationEnabled(_core, enableNavigationView);
	}
	
	public boolean IsNavigationEnabled() {
		return IsNavigationEnabled(_core);
	}
	
	public void SetHomeUrl(String homeUrl) {
		SetHomeUrl(_core, homeUrl);
	}
	
	public String GetHomeUrl() {
		return GetHomeUrl(_core);
	}
	
	public void SetClientSideUndoEnabled(boolean enableClientSideUndo) {
		SetClientSideUndoEnabled(_core, enableClientSideUndo);
	}

	public boolean IsClientSideUndoEnabled() {
		return IsClientSideUndoEnabled(_core);
	}
	
	public void SetCustomCss(String customCss) {
		SetCustomCss(_core, customCss);
	}
	
	public boolean IsCorrectionModeCapable()
	{
		return IsCorrectionModeCapable(_core);
	}
	
	public void SetCorrectionModeCapable(boolean isCorrectionModeCapable)
	{
		SetCorrectionModeCapable(_core, isCorrectionModeCapable);
	}
	
	public boolean IsCorrectionModeEnabled()
	{
		return IsCorrectionModeEnabled(_core);
	}
	
	public void SetCorrectionModeEnabled(boolean isCorrectionModeEnabled)
	{
		SetCorrectionModeEnabled(_core, isCorrectionModeEnabled);
	}
	
	/**
	 * The flag goes to the native standard-command-filtering setting, whatever the Java parameter
	 * name says.
	 */
	public void SetStandardCommandFilteringEnabled(boolean enableNavigationView) {
		SetStandardCommandFilteringEnabled(_core, enableNavigationView);
	}
	
	public boolean IsStandardCommandFilteringEnabled() {
		return IsStandardCommandFilteringEnabled(_core);
	}
	
	public boolean IsNHIDEnabled() {
		return IsNHIDEnabled(_core);
	}
	
	/**
	 * Unlike the other natives, this one takes the controller name before the core handle. It
	 * returns the long produced by the native side.
	 */
	public long RegisterVuiController(String controllerName, long clientController) {
		return RegisterVuiController(controllerName, _core, clientController);
	}
	
	/**
	 * The private natives below match the public wrappers one to one and all take the core handle
	 * first, except RegisterVuiController.
	 */
	private native void Open(long core, String arg0, String arg1, String arg2, String arg3);

	private native long RegisterVuiController(String controllerName, long core, long clientController);
	private native void SelectFirstEmbeddedField(long core);
	private native void SelectLastEmbeddedField(long core);
	private native void SelectNextEmbeddedField(long core);
	private native void SelectPreviousEmbeddedField(long core);
	

	private native void OnRecorderError(long core);
	private native void SetIntegrationType(long core, String integrationType);
	private native String ExtractNHIDToken(long core, String url);
	private native String GetServerUrl(long core);
	private native void SetServerUrl(long core, String serverUrl);
	private native String GetGuiLanguage(long core);
	private native AndroidOpenSessionInfo GetOpenSessionInfo(long core);
	public native void ReuseServerSession(long core, AndroidOpenSessionInfo sessionInfo, CookieStore cookieStore);
	private native void SetGuiLanguage(long core, String language);
	private native AndroidClientConnectionInfo GetClientConnectionInfo(long core);

	private native void Close(long core);
	private native void ShowErrorMessage(long core, int errorReason);
	private native boolean ShouldForwardErrors(long core);
	private native void SetForwardErrors(long core, boolean shouldForward);
	private native void ShowView(long core, String url);
	private native void HideView(long core, boolean fireHideViewEvent);
	private native int BridgeAction(long core, String action, boolean synchronous);
	private native void FieldComplete(long core);

	private native void Error(long core, String component, String message, String source, String method, int lineNumber, String threadInfo);
	private native void Trace(long core, String component, String message, String source, String method, int lineNumber, String threadInfo);
	private native void Warning(long core, String component, String message, String source, String method, int lineNumber, String threadInfo);
	private native void Info(long core, String component, String message, String source, String method, int lineNumber, String threadInfo);
	private native void StoreKpiValue(long core, String key, String val);
	private native void SetStaticProperties(long core, String appKey, String deviceModel, String deviceManufacturer, String osVersion, boolean isRelease, String absSdkVersion, String absAppVersion);
	private native void AcceptDefaults(long core);
	private native boolean IsHelpHidden(long core);
	private native void SetHelpHidden(long core, boolean isHideHelp);
	private native void SetIsSupportMode(long core, boolean isSupportMode);
	private native boolean IsSupportMode(long core);
	private native void SetIsUnity(long core, boolean isUnity);
	private native void SetIdleTimeout(long core, int value);
	private native void SetStepByStepCommandsEnabled(long core, boolean enableStepByStepcommandsView);
	private native boolean IsStepByStepCommandsEnabled(long core);
	private native void SetNavigationEnabled(long core, boolean enableNavigationView);
	private native boolean IsNavigationEnabled(long core );
	private native void SetHomeUrl(long core, String homeUrl);
	private native String GetHomeUrl(long core);
	private native void SetClientSideUndoEnabled(long core, boolean enableClientSideUndo);
	private native boolean IsClientSideUndoEnabled(long core);
	
	private native void SetCorrectionModeCapable(long core, boolean isCorrectionModeCapable);
	private native boolean IsCorrectionModeCapable(long core);
	
	private native void SetCorrectionModeEnabled(long core, boolean isCorrectionModeEnabled);
	private native boolean IsCorrectionModeEnabled(long core);
	
	private native void SetCustomCss(long core, String customCss);
	private native void SetStandardCommandFilteringEnabled(long core, boolean isEnabled);
	private native boolean IsStandardCommandFilteringEnabled(long core);
	private native boolean IsNHIDEnabled(long core);
	
	private native String GetServerUrlList(long core);
	private native String GetActiveServerUrl(long core);
	
	private native String GetIntegrationType(long core);
}
