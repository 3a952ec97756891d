/*
 * Wraps a native voice UI controller so a host screen can drive dictation into its text fields.
 * The constructor creates a native peer, registers it with AndroidSdkCore under the given id, and
 * keeps the returned handle in _vcc. Every public method forwards to a native method with that
 * handle. Subclasses supply the controls and receive recognition, correction, highlighting and
 * processing notifications through the abstract methods.
 */
package com.ixnotec.speechanywhere.internal.core;

import com.ixnotec.speechanywhere.CommandPlaceholder;
import com.ixnotec.speechanywhere.CommandSet;

import java.util.HashMap;
import java.util.List;

public abstract class VuiControllerBase {

    public VuiControllerBase(String vcId, AndroidSdkCore androidSdkCore)
    {
        _vcId = vcId;
        // InitializeNative runs first because its handle is the value passed to
        // RegisterVuiController. The result of that call becomes _vcc, which every later call
        // uses.
        _native = InitializeNative();
        _vcc = androidSdkCore.RegisterVuiController(vcId, _native);
    }

    /**
     * Unlike in the setters below, the key is not null-checked here.
     */
    public String getDocumentMetadata(String key) {
        return getDocumentMetadata(_vcc, key);
    }

    public void setDocumentMetadata(String key, String value) {
        // Null arguments become empty strings so the native side receives a string. addFilter,
        // setLanguage, setTopic, open and the two-argument close follow the same rule.
        key = key == null ? "" : key;
        value = value == null ? "" : value;
        setDocumentMetadata(_vcc, key, value);
    }

    public void addFilter(String key, String value) {
        key = key == null ? "" : key;
        value = value == null ? "" : value;
        addFilter(_vcc, key, value);
    }

    public void setLanguage(String language) {
        language = language == null ? "" : language;
        setLanguage(_vcc, language);
    }

    public String getLanguage() {
        return getLanguage(_vcc);
    }

    public void setTopic(String topic) {
        topic = topic == null ? "" : topic;
        setTopic(_vcc, topic);
    }

    public String getTopic() {
        return getTopic(_vcc);
    }

    public void open(String type) {
        type = type == null ? "" : type;
        open(_vcc, type);
    }

    public void close(String reason, String text) {
        reason = reason == null ? "" : reason;
        text = text == null ? "" : text;
        close(_vcc, reason, text);
    }

    /**
     * Uses the separate closeSimple native call, which is not the same call as close with an empty
     * reason and text.
     */
    public void close() {
        closeSimple(_vcc);
    }

    public void activate() {
        activate(_vcc);
    }

    public void deactivate() {
        deactivate(_vcc);
    }

    public void toggleRecording() {
        toggleRecording(_vcc);
    }

    /**
     * choiceId goes to the native side without the null-to-empty conversion that the setters
     * apply.
     */
    public void choose(String choiceId) {
        choose(_vcc, choiceId);
    }

    public boolean isActive() {
        return isActive(_vcc);
    }

    /**
     * The adapter is identified by a long native handle, and getFocusedAdapter returns a handle of
     * the same kind.
     */
    public void onGuiFocusChanged(long fieldAdapter) { onGuiFocusChanged(_vcc, fieldAdapter); }

    public long getFocusedAdapter() {
        return getFocusedAdapter(_vcc);
    }

    public void synchronize() { synchronize(_vcc); }

    /**
     * The arrays are passed to native code as given, and a null array is not replaced.
     */
    public void assignCommandSets(CommandSet[] commandSets) {
        assignCommandSets(_vcc, commandSets);
    }

    public String getCommandSetsXml() {
        return getCommandSetsXml(_vcc);
    }

    public void assignCommandPlaceholders(CommandPlaceholder[] commandPlaceholders) {
        assignCommandPlaceholders(_vcc, commandPlaceholders);
    }

    public String getCommandPlaceholdersXml() {
        return getCommandPlaceholdersXml(_vcc);
    }

    //---------- Overridable methods ----------//

    public abstract List<TextControlAdapter> GetControls();
    /**
     * Subclasses implement these to supply their text controls and to react to recognized
     * commands, correction display, highlighting and processing state, either per control or
     * overall.
     */
    public abstract void OnCommandRecognized(String commandSet, String command, String phrase, boolean isNegation, HashMap<String, String> parameters);
    public abstract void OnShowCorrections(String baseValue, String correctedValue);
    public abstract void OnHideCorrections();
    public abstract void UpdateHighlighting();
    public abstract void SetProcessing(String controlId, ProcessingIndicatorState indicatorState);
    public abstract void OnProcessingStarted();
    public abstract void OnProcessingFinished();
    public abstract void OnProcessingStartedForControl(String controlId);
    public abstract void OnProcessingFinishedForControl(String controlId);

    public void swipeToDelete() {
        swipeToDelete(_vcc);
    }

    public final String _vcId;
    public long _native;
    /**
     * Holds the handle returned by RegisterVuiController. It is distinct from _native, which is
     * this object's own peer, and it is the first argument to every native method here that takes
     * a vcc parameter.
     */
    public long _vcc;

    private native long InitializeNative();
    private native void ReleaseNative(long object);
    private native String getDocumentMetadata(long vcc, String key);
    private native void setDocumentMetadata(long vcc, String key, String value);
    private native void addFilter(long vcc, String key, String value);
    private native void setLanguage(long vcc, String language);
    private native String getLanguage(long vcc);
    private native void setTopic(long vcc, String topic);
    private native String getTopic(long vcc);
    private native void open(long vcc, String type);
    private native void close(long vcc, String reason, String details);
    private native void closeSimple(long vcc);
    private native void activate(long vcc);
    private native void deactivate(long vcc);
    private native void toggleRecording(long vcc);
    private native boolean isActive(long vcc);
    private native void onGuiFocusChanged(long vcc, long focusedAdapter);
    private native long getFocusedAdapter(long vcc);
    private native void synchronize(long vcc);
    private native void assignCommandSets(long vcc, CommandSet[] commandSets);
    private native String getCommandSetsXml(long vcc);
    private native void assignCommandPlaceholders(long vcc, CommandPlaceholder[] commandPlaceholder);
    private native String getCommandPlaceholdersXml(long vcc);
    private native void choose(long vcc, String choiceId);
    private native void swipeToDelete(long vcc);
}
