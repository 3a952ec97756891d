/*
 * Enumerates the failure causes the core can report, grouped by name prefix into audio,
 * communication, server error-event, synchronous-response and client conditions, and converts a
 * few of them to integer codes for the client core.
 */
package com.ixnotec.speechanywhere.internal.core;

public enum ErrorReason {
    ErrorReason_Unknown,
    ErrorReason_AudioError,
    ErrorReason_AudioError_RecordingDeviceInUse,
    ErrorReason_AudioError_PlaybackDeviceInUse,
    ErrorReason_AudioError_NotSupportedByAudioDevice,
    ErrorReason_AudioError_NoAudioDeviceAvailable,
    ErrorReason_AudioError_FailureActionStopped,
    ErrorReason_Aborted,
    ErrorReason_InvalidSslCertificate,
    ErrorReason_RequestNotSupported,
    ErrorReason_DnsLookupFailed,
    ErrorReason_OtherCommunication,
    ErrorReason_ErrorEvent_LanguageNotSupported,
    ErrorReason_ErrorEvent_ErrorAbortingProcessing,
    ErrorReason_ErrorEvent_ErrorSettingFocus,
    ErrorReason_ErrorEvent_ErrorSettingTextSurrounding,
    ErrorReason_ErrorEvent_InternalServiceError,
    ErrorReason_ErrorEvent_OutOfResources,
    ErrorReason_ErrorEvent_NoVuiFormOpen,
    ErrorReason_ErrorEvent_Unknown,
    ErrorReason_SyncResponse_NoVuiFormOpen,
    ErrorReason_SyncResponse_InvalidBase64String,
    ErrorReason_SyncResponse_UserIdIsEmpty,
    ErrorReason_SyncResponse_UserIsDisabled,
    ErrorReason_SyncResponse_InvalidConnectionInfo,
    ErrorReason_SyncResponse_InvalidSessionId,
    ErrorReason_SyncResponse_ApplicationNameIsEmpty,
    ErrorReason_SyncResponse_VersionNotSupported,
    ErrorReason_SyncResponse_ErrorOpenSession,
    ErrorReason_SyncResponse_InvalidOnPremiseMode,
    ErrorReason_SyncResponse_InvalidPartnerGuid,
    ErrorReason_SyncResponse_InvalidLicenseGuid,
    ErrorReason_SyncResponse_UserNotLicensed,
    ErrorReason_SyncResponse_UserProvisionFailed,
    ErrorReason_SyncResponse_LicenseExpired,
    ErrorReason_SyncResponse_Unknown,
    ErrorReason_ServerTooOld,
    ErrorReason_Client_RecordingNotPermitted,
    ErrorReason_PlaybackNotSupported,
    ErrorReason_NotFound,
    ErrorReason_BadGateway,
    ErrorReason_InvalidConfigInput,
    ErrorReason_WrongWebview_SDKVersion,
    ErrorReason_CantTurnMicOn_AudioOnly_Backgrounded,
    ErrorReason_CantTurnMicOnOff_AudioOnly_Unresponsive;

    /**
     * Only two reasons have a dedicated code: ErrorReason_OtherCommunication yields 10 and
     * ErrorReason_WrongWebview_SDKVersion yields 42. Every other reason falls to default and
     * yields 0, so 0 does not identify a single reason. Passing null throws NullPointerException,
     * because switching on an enum dereferences it.
     */
    public static int getMappedValueForClientCoreError(ErrorReason errorReason) {
        switch(errorReason) {
            // A newly added reason needs no change here unless it has to map to a non-zero code.
            case ErrorReason_OtherCommunication:
                return 10;
            case ErrorReason_WrongWebview_SDKVersion:
                return 42;
            default:
                return 0;
        }
    }
}
