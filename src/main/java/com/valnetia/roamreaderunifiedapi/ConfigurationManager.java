/*
 * Declares the reader configuration calls an application makes once it has a device manager. Most
 * methods take a DeviceResponseHandler and return nothing, reporting through that handler as a
 * Parameter map. Each DOL that can be sent has a setExpected counterpart that only records it. The
 * user interface and contactless option calls come in shorter and longer overloads.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Set;

/**
 * Reader setup: device activation, AIDs, CA public keys, DOLs, user interface options, keys and
 * device information. Readers that lack a feature answer with ErrorCode.NOT_SUPPORTED_BY_READER.
 */
public interface ConfigurationManager {

    /**
     * Chooses the device that DeviceManager.initialize later connects to.
     */
    boolean activateDevice(Device device);

    void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler);

    /**
     * Null when the reader has no display.
     */
    DisplayControl getDisplayControl();

    /**
     * Null when the reader has no keypad.
     */
    KeyPadControl getKeypadControl();

    /**
     * generateBeep through retrieveKSN take no input beyond the handler and report only through
     * responseHandler.
     */
    void generateBeep(DeviceResponseHandler responseHandler);

    void getDeviceCapabilities(DeviceResponseHandler responseHandler);

    void readVersion(DeviceResponseHandler responseHandler);

    void resetDevice(DeviceResponseHandler responseHandler);

    void retrieveKSN(DeviceResponseHandler responseHandler);

    void clearAIDSList(DeviceResponseHandler responseHandler);

    /**
     * entries is a Set, so entries equal under equals appear once; contact AIDs go here and
     * contactless ones go through submitContactlessAIDList.
     */
    void submitAIDList(Set<ApplicationIdentifier> entries, DeviceResponseHandler responseHandler);

    void submitContactlessAIDList(Set<ApplicationIdentifier> entries, DeviceResponseHandler responseHandler);

    void clearPublicKeys(DeviceResponseHandler responseHandler);

    /**
     * submitPublicKey and revokePublicKey each take one CA public key per call.
     */
    void submitPublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler);

    void revokePublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler);

    /**
     * The list order is kept, since a DOL's order sets the order of the values in the data built
     * from it; pass the same list to setExpectedAmountDOL when the reader already holds it.
     */
    void setAmountDOL(List<Parameter> dolList, DeviceResponseHandler responseHandler);

    void setOnlineDOL(List<Parameter> dolList, DeviceResponseHandler responseHandler);

    void setResponseDOL(List<Parameter> dolList, DeviceResponseHandler responseHandler);

    void setContactlessOnlineDOL(List<Parameter> dolList, DeviceResponseHandler responseHandler);

    void setContactlessResponseDOL(List<Parameter> dolList, DeviceResponseHandler responseHandler);

    /**
     * The setExpected* methods only record the DOL the reader was configured with earlier, so
     * replies can be parsed; nothing is sent.
     */
    void setExpectedAmountDOL(List<Parameter> dolList);

    /**
     * Pairs with setOnlineDOL; the list given must match what the reader holds, or replies are
     * read against the wrong layout.
     */
    void setExpectedOnlineDOL(List<Parameter> dolList);

    void setExpectedResponseDOL(List<Parameter> dolList);

    void setExpectedContactlessOnlineDOL(List<Parameter> dolList);

    void setExpectedContactlessResponseDOL(List<Parameter> dolList);

    /**
     * Timeout in seconds for the commands sent afterwards.
     */
    void setCommandTimeout(int seconds);

    /**
     * No-argument form; the values it sends are not chosen by the caller.
     */
    void setUserInterfaceOptions(DeviceResponseHandler responseHandler);

    void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode,
                                 byte pinPadOptions, byte backlightControl, DeviceResponseHandler responseHandler);

    /**
     * Longest form: it adds cardholder language support, its language list, and the currency
     * formatting and grouping options to the four arguments of the short form.
     */
    void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode,
                                 Boolean cardHolderLanguageSupport, List<LanguageCode> supportedLanguageCodes,
                                 byte pinPadOptions, byte backlightControl, byte currencyFormattingOption,
                                 byte currencyGroupingOption, DeviceResponseHandler responseHandler);

    void configureContactlessTransactionOptions(boolean CVMRequiredLimitSupport,
                                                boolean AMEXLegacyExpressPaySupport, boolean enableDataExchangeNextWaveCard17,
                                                boolean displayCryptogramMessageDataOnPDOL, boolean onlineTransactionSuccessful,
                                                boolean readerDoesNotSupportMagstripeCardInsertion,
                                                boolean readerDoesNotSupportEMVCardInsertionMagstripePresent, boolean enableDPASPPSE,
                                                boolean enableMSDPPSE,
                                                DeviceResponseHandler responseHandler);

    /**
     * Same as the overload above, plus contactlessOutcomeDisplayTime.
     */
    void configureContactlessTransactionOptions(boolean CVMRequiredLimitSupport,
                                                boolean AMEXLegacyExpressPaySupport, boolean enableDataExchangeNextWaveCard17,
                                                boolean displayCryptogramMessageDataOnPDOL, boolean onlineTransactionSuccessful,
                                                boolean readerDoesNotSupportMagstripeCardInsertion,
                                                boolean readerDoesNotSupportEMVCardInsertionMagstripePresent, boolean enableDPASPPSE,
                                                boolean enableMSDPPSE, int contactlessOutcomeDisplayTime,
                                                DeviceResponseHandler responseHandler);

    void enableContactless(DeviceResponseHandler responseHandler);

    void disableContactless(DeviceResponseHandler responseHandler);

    void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler);

    /**
     * filePath names the firmware file; enableFirmwareUpdateMode is the separate call that puts
     * the reader in update mode.
     */
    void updateFirmware(String filePath, DeviceResponseHandler responseHandler);

    void getBatteryStatus(DeviceResponseHandler responseHandler);

    void getDeviceStatistics(DeviceResponseHandler responseHandler);

    /**
     * keyLength is 0 or 1; with 1 the check value is required.
     */
    void loadSessionKey(int keyLength, String sessionKeyLocator, String masterKeyLocator, String encryptedKey,
                        String checkValue, String id, DeviceResponseHandler responseHandler);
}
