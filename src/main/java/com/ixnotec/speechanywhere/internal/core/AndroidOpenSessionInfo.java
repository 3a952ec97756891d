/*
 * Mutable holder of an opened session's parameters: session and request ids, service URL, server
 * version, log and playback levels, and capability flags. The constructor sets defaults, each
 * setter changes one value, and updateParamValuesFromJson overwrites the whole set from a JSON
 * object. Getters return fields directly with no fallback, so string fields other than the session
 * id start as null.
 */
package com.ixnotec.speechanywhere.internal.core;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidOpenSessionInfo {
    public String _sessionId;
    public String _serviceURL;
    public String _serverVersion;
    public int _requestId0;
    public int _requestId1;
    public int _eventId;
    public int _playBackCapabilityLevel;
    public int _logLevel;
    public boolean _multiVuiFormCapable;
    public boolean _embeddedFieldsCapable;
    public boolean _truncateAudioCapable;
    public boolean _documentContinuationCapable;
    public boolean _refreshAutotextsCapable;
    public boolean _refreshSbsCommandsCapable;
    public boolean _realtimeKpiEnabled;
    public boolean _speechBarMenuContentCapable;

    /**
     * A null id becomes the placeholder "INVALID_SESSION_ID". Playback capability starts at 1 and
     * log level at 4, while every other number is 0 and every flag false until set.
     */
    public AndroidOpenSessionInfo(String sessionId) {
        _sessionId = (sessionId == null) ? "INVALID_SESSION_ID" : sessionId;
        _playBackCapabilityLevel = 1;
        _logLevel = 4;
    }

    public boolean getDocumentContinuationCapable() {
        return _documentContinuationCapable;
    }
    public boolean getEmbeddedFieldsCapable() {
        return _embeddedFieldsCapable;
    }
    public int getEventId() {
        return _eventId;
    }
    public int getLogLevel() {
        return _logLevel;
    }
    public boolean getMultiVuiFormCapable() {
        return _multiVuiFormCapable;
    }
    public int getPlayBackCapabilityLevel() {
        return _playBackCapabilityLevel;
    }
    public boolean getRealtimeKpiEnabled() {
        return _realtimeKpiEnabled;
    }
    public boolean getRefreshAutoTextsCapable() {
        return _refreshAutotextsCapable;
    }
    public boolean getRefreshSbsCommandsCapable() {
        return _refreshSbsCommandsCapable;
    }
    public int getRequestId0() {
        return _requestId0;
    }
    public int getRequestId1() {
        return _requestId1;
    }
    public String getServerVersion() {
        return _serverVersion;
    }
    public String getServiceURL() {
        return _serviceURL;
    }
    public String getSessionId() {
        return _sessionId;
    }
    public boolean getSpeechBarMenuContentCapable() {
        return _speechBarMenuContentCapable;
    }
    public boolean getTruncateAudioCapable() {
        return _truncateAudioCapable;
    }


    public void setDocumentContinuationCapable(boolean documentContinuationCapable) {
        _documentContinuationCapable = documentContinuationCapable;
    }
    public void setEmbeddedFieldsCapable(boolean embeddedFieldsCapable) {
        _embeddedFieldsCapable = embeddedFieldsCapable;
    }
    public void setEventId(int eventId) {
        _eventId = eventId;
    }
    public void setLogLevel(int logLevel) {
        _logLevel = logLevel;
    }
    public void setMultiVuiFormCapable(boolean multiVuiFormCapable) {
        _multiVuiFormCapable = multiVuiFormCapable;
    }
    public void setRealtimeKpiEnabled(boolean realtimeKpiEnabled) {
        _realtimeKpiEnabled = realtimeKpiEnabled;
    }
    public void setRefreshAutoTextsCapable(boolean refreshAutotextsCapable) {
        _refreshAutotextsCapable = refreshAutotextsCapable;
    }
    public void setRefreshSbsCommandsCapable(boolean refreshSbsCommandsCapable) {
        _refreshSbsCommandsCapable = refreshSbsCommandsCapable;
    }
    public void setRequestId0(int requestId0) {
        _requestId0 = requestId0;
    }
    public void setRequestId1(int requestId1) {
        _requestId1 = requestId1;
    }
    public void setServerVersion(String serverVersion) {
        _serverVersion = serverVersion;
    }
    public void setServiceURL(String serviceURL) {
        _serviceURL = serviceURL;
    }
    /**
     * Unlike the constructor, this setter stores null as given.
     */
    public void setSessionId(String sessionId) {
        _sessionId = sessionId;
    }
    public void setSpeechBarMenuContentCapable(boolean speechBarMenuContentCapable) {
        _speechBarMenuContentCapable = speechBarMenuContentCapable;
    }
    public void setTruncateAudioCapable(boolean truncateAudioCapable) {
        _truncateAudioCapable = truncateAudioCapable;
    }


    /**
     * Update member variable values from parsed JSON.
     */
    public void updateParamValuesFromJson(final JSONObject jsonObj) throws JSONException {
        // Fields are assigned in this order, and org.json getters throw JSONException for a
        // missing or unconvertible key. A failure part-way therefore leaves earlier fields updated
        // and later ones unchanged. For example, a missing "eventId" updates the session id,
        // service URL, server version and both request ids, but no field after them.
        _sessionId = jsonObj.getString("sessionId");
        _serviceURL = jsonObj.getString("serviceUrl");
        _serverVersion = jsonObj.getString("serverVersion");
        _requestId0 = jsonObj.getInt("requestId");
        _requestId1 = jsonObj.getInt("requestId");
        _eventId = jsonObj.getInt("eventId");
        // org.json coerces convertible values, so "2" gives 2 and 2.7 is truncated to 2. The
        // getBoolean calls below also accept the strings "true" and "false".
        _playBackCapabilityLevel = jsonObj.getInt("playbackCapability");
        _logLevel = jsonObj.getInt("logLevel");
        _multiVuiFormCapable = jsonObj.getBoolean("multiVuiFormCapable");
        _embeddedFieldsCapable = jsonObj.getBoolean("embeddedFieldsCapable");
        _truncateAudioCapable = jsonObj.getBoolean("truncateAudioCapable");
        _documentContinuationCapable = jsonObj.getBoolean("documentContinuationCapable");
        _refreshAutotextsCapable = jsonObj.getBoolean("refreshAutotextsCapable");
        _refreshSbsCommandsCapable = jsonObj.getBoolean("refreshSbsCommandsCapable");
        _realtimeKpiEnabled = jsonObj.getBoolean("realtimeKpiEnabled");
        _speechBarMenuContentCapable = jsonObj.getBoolean("speechBarMenuContentCapable");
    }

}
