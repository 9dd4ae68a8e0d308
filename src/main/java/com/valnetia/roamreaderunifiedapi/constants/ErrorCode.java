package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Errors reported under Parameter.ErrorCode.
 */
public enum ErrorCode {
    // request and reply
    InvalidParameters,
    MISSING_MANDATORY_PARAMETERS,
    NOT_SUPPORTED_BY_READER,
    InvalidCommandResponse,
    // connection and reader
    CardReaderNotConnected,
    ReaderTimeout,
    ReaderGeneralError,
    ReaderInterrupted,
    /**
     * Kept apart from ReaderTimeout: this one comes from status word 6F01, ReaderTimeout from
     * library error -3.
     */
    TimeoutExpired,
    /**
     * Reached both from library error -2 and from status word 6F02.
     */
    CommandCancelledUponReceiptOfACancelWaitCommand,
    // card data
    TRACK_READ_ERROR,
    ERROR_READING_KSN,
    ERROR_READING_VERSION,
    // swiper decoding
    G4X_DECODE_SWIPE_FAIL,
    G4X_DECODE_TAP_FAIL,
    G4X_DECODE_CRC_ERROR,
    G4X_DECODE_COMM_ERROR,
    G4X_DECODE_CARD_NOT_SUPPORTED,
    G4x_DECODE_UNKNOWN_ERROR,
    // firmware download, library codes -1 to -15 and others
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE,
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS,
    DOWNLOAD_ERROR_HANDSHAKE_FAILED,
    DOWNLOAD_ERROR_FILEPATH_WRONG,
    DOWNLOAD_ERROR_FILE_OPERATE_FAILED,
    DOWNLOAD_ERROR_DEVICE_NOT_OPEN,
    DOWNLOAD_ERROR_IS_DOWNLOADING_STATE,
    DOWNLOAD_ERROR_NO_RESPOND_ACK,
    DOWNLOAD_ERROR_WRONG_FRAM,
    DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE,
    DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED,
    DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT,
    DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR,
    DOWNLOAD_ERROR_SUSPEND_OK,
    DOWNLOAD_ERROR_SUSPEND_FAILED,
    DOWNLOAD_ERROR_UNKNOWN_ERROR;

    /**
     * Maps an error number of the communication library (CommunicationCallBack.onError):
     * -1 no device or channel lost, -2 exchange cancelled, -3 no reply in time, -4 malformed
     * reply. Any other number is a general reader error.
     */
    public static ErrorCode getEnum(int sdkErrorCode) {
        // Zero and positive numbers also fall through to ReaderGeneralError.
        switch (sdkErrorCode) {
            case -1:
                return CardReaderNotConnected;
            case -2:
                return CommandCancelledUponReceiptOfACancelWaitCommand;
            case -3:
                return ReaderTimeout;
            case -4:
                return InvalidCommandResponse;
            default:
                return ReaderGeneralError;
        }
    }

    /**
     * Maps the status word that ends a reader reply ("9000" is success and never passed here).
     * ISO 7816-4 words where one fits; 6F01 and 6F02 are the reader's own timeout and cancel.
     * Case is ignored, and unknown words give ReaderGeneralError.
     */
    public static ErrorCode getEnum(String statusWord) {
        // A missing status word counts as a general error instead of throwing.
        if (statusWord == null) {
            return ReaderGeneralError;
        }
        // Upper-casing lets "6a80" match the "6A80" case.
        switch (statusWord.toUpperCase()) {
            case "6700": // wrong length
            case "6A80": // incorrect data
            case "6A86": // incorrect P1 P2
                return InvalidParameters;
            case "6D00": // instruction not supported
            case "6E00": // class not supported
                return NOT_SUPPORTED_BY_READER;
            case "6F01":
                return TimeoutExpired;
            case "6F02":
                return CommandCancelledUponReceiptOfACancelWaitCommand;
            default:
                return ReaderGeneralError;
        }
    }
}
