/*
 * Reader status that copies the swiper controller's state, with idle standing in for any state not
 * matched by name.
 */
package com.valnetia.roamreaderunifiedapi.constants;

import com.bbpos.swiper.SwiperController;

/**
 * Reader state; the values mirror the swiper controller states.
 */
public enum DeviceStatus {
    STATE_IDLE,
    STATE_WAITING_FOR_DEVICE,
    STATE_RECORDING,
    STATE_DECODING;

    /**
     * A null state gives null, not STATE_IDLE, so callers must handle both.
     */
    public static DeviceStatus getReaderState(SwiperController.SwiperControllerState state) {
        if (state == null) {
            return null;
        }
        switch (state) {
            case STATE_WAITING_FOR_DEVICE:
                return STATE_WAITING_FOR_DEVICE;
            case STATE_RECORDING:
                return STATE_RECORDING;
            case STATE_DECODING:
                return STATE_DECODING;
            default:
                return STATE_IDLE;
        }
    }
}
