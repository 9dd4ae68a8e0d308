package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;

/**
 * Display commands of readers that have a screen. Replies come back as Command.DisplayControl or
 * Command.DisplayText.
 */
public interface DisplayControl {

    void enableBackLight(boolean enable, DeviceResponseHandler responseHandler);

    void clearDisplay(DeviceResponseHandler responseHandler);

    void startScreensaver(DeviceResponseHandler responseHandler);

    void stopScreensaver(DeviceResponseHandler responseHandler);

    /**
     * displayMode is a hex string.
     */
    void setDisplayMode(String displayMode, DeviceResponseHandler responseHandler);

    /**
     * Java bytes are signed, so a brightness above 127 is passed as a cast. For example, (byte)
     * 200 is -56.
     */
    void setBackLightControl(boolean enableOnStartup, byte backlightBrightness, DeviceResponseHandler responseHandler);

    /**
     * text is hex encoded in the given charset.
     */
    void writeText(int row, int column, DisplayTextCharset charSet, String text, DeviceResponseHandler responseHandler);
}
