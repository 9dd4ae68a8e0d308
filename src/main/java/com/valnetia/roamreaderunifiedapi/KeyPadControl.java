package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

/**
 * Keypad and PIN entry of readers that have a keypad. The PIN type of the last prompt tells how
 * the Command.KeyPadControl reply is parsed.
 */
public abstract class KeyPadControl {

    /**
     * One value per prompt method below. It decides how the keypad reply is parsed.
     */
    public enum PIN_TYPE {
        TDES_BLOCK_PIN,
        MASTER_SESSION_PIN
    }

    /**
     * Stays null until a subclass sets it when sending a PIN prompt.
     */
    private PIN_TYPE pinType = null;

    /**
     * Null until a PIN prompt has been sent.
     */
    public PIN_TYPE getPinType() {
        return pinType;
    }

    /**
     * Only subclasses set it. They set it to the kind of the prompt they send, so the reply is
     * parsed the matching way.
     */
    protected void setPinType(PIN_TYPE pinType) {
        this.pinType = pinType;
    }

    public abstract void setClickFrequency(int clickDuration, int clickFrequency, DeviceResponseHandler responseHandler);

    /**
     * Unlike the master session prompt, this one also takes macData.
     */
    public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat,
                                                            String keyLocator, String cardLast4Digits, String macData,
                                                            boolean clearOnlyLastDigitEntered, int interDigitTimeout,
                                                            DeviceResponseHandler responseHandler);

    public abstract void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat,
                                                                   String keyLocator, String cardLast4Digits,
                                                                   boolean clearOnlyLastDigitEntered, int interDigitTimeout,
                                                                   DeviceResponseHandler responseHandler);
}
