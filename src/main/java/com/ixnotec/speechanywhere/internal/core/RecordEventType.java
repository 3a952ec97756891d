/*
 * Lists the causes that start, stop or toggle recording, each tagged with an integer code.
 */
package com.ixnotec.speechanywhere.internal.core;

public enum RecordEventType {
    StartRecordingViaControlDevice(0),
    StartRecordingViaGui(1),
    StartRecordingViaGesture(2),
    StartRecordingViaApi(3),
    StartRecordingViaHostedView(4),
    StartRecordingAfterTTS(5),
    StartRecordingFormActive(6),
    StopRecordingViaControlDevice(7),
    StopRecordingViaPTT(8),
    StopRecordingViaGui(9),
    StopRecordingViaGesture(10),
    StopRecordingViaApi(11),
    StopRecordingViaHostedView(12),
    StopRecordingOnIdle(13),
    StopRecordingSingleUtteranceTimeout(14),
    StopRecordingOnAudioError(15),
    StopRecordingOnAudioDisconnect(16),
    StopRecordingOnWsError(17),
    StopRecordingOnSessionClosed(18),
    StopRecordingOnUiChange(19),
    StopRecordingOnEndOfInput(20),
    StopRecordingOnTTS(21),
    StopRecordingApplicationInactive(22),
    StopRecordingFormInactive(23),
    StopRecordingPlaybackStarted(24),
    StopRecordingOnVoiceCommand(25),
    StopRecordingOnGoToSleepCommand(26),
    StopRecordingOnMicrophoneOffCommand(27),
    StopRecordingOnWSLock(28),
    ToggleViaGui(29),
    ToggleViaGesture(30);

    /**
     * Codes run from 0 to 30 in declaration order, so each equals its constant's ordinal. The
     * field is public and mutable on a shared enum constant, so setType or a direct assignment
     * changes the code for every user in the process.
     */
    public int type;

    RecordEventType(int _type) {
        this.type = _type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

}
