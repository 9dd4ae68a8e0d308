/*
 * Names each reader command; a reply's Parameter.Command holds one of these, so a
 * DeviceResponseHandler can switch on it to tell which call finished.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Reader commands; each reply carries the command it answers under Parameter.Command.
 */
public enum Command {
    // device
    ReadVersion,
    ReadCapabilities,
    ResetDevice,
    GenerateBeep,
    BatteryInfo,
    DeviceStatistics,
    RetrieveKSN,
    LoadSessionKey,
    EnableFirmwareUpdateMode,
    UpdateFirmware,
    RawCommand,
    // configuration
    ClearAIDsList,
    SubmitAIDsList,
    SubmitContactlessAIDsList,
    ClearPublicKeys,
    SubmitPublicKey,
    RevokePulicKey,
    ConfigureAmountDOLData,
    ConfigureOnlineDOLData,
    ConfigureResponseDOLData,
    ConfigureContactlessOnlineDOLData,
    ConfigureContactlessResponseDOLData,
    ConfigureUserInterfaceOptions,
    ConfigureContactlessTransaction,
    EnableContactless,
    DisableContactless,
    // display and keypad
    DisplayControl,
    DisplayText,
    /**
     * Its reply is parsed according to the PIN type of the last prompt.
     */
    KeyPadControl,
    // magnetic stripe
    WaitForMagneticCardSwipe,
    StopWaitingForMagneticCardSwipe,
    EncryptedDataStatus,
    // EMV transaction
    EMVStartTransaction,
    EMVFinalApplicationSelection,
    EMVTransactionData,
    EMVCompleteTransaction,
    EMVTransactionStop
}
