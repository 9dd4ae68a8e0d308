/*
 * Maps the integer result of opening the device to named values. fromCode returns the constant
 * with a matching code and falls back to UNKNOWN for any code not listed.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

enum OpenDeviceResult {

    OPEN_DEVICE_AUDIO_RECORDFAILED(2),
    OPEN_DEVICE_AUDIO_TRACK_FAILED(1),
    OPEN_DEVICE_FAILED(-1),
    OPEN_DEVICE_FAILED_2(-2),
    OPEN_DEVICE_FAILED_3(-3),
    OPEN_DEVICE_SHAKE_FAILED(3),
    OPEN_DEVICE_SUCCESS(0),
    UNKNOWN(99);

    private final int code;

    OpenDeviceResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Searches all constants in turn, so 3 gives OPEN_DEVICE_SHAKE_FAILED and 5 gives UNKNOWN.
     */
    static OpenDeviceResult fromCode(int code) {
        for (OpenDeviceResult openDeviceResult : values()) {
            if (code == openDeviceResult.getCode()) {
                return openDeviceResult;
            }
        }
        return UNKNOWN;
    }
}
