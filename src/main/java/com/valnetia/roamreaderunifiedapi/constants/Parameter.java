/*
 * Names every key that command inputs and reader replies use, and for the keys that are data
 * elements keeps the tag, value format and byte length range a value must fall in. The reply,
 * control, track and counter keys take the no-argument constructor, so they report no tag, no
 * format and lengths of zero. Standard EMV elements use the four-argument constructor, which marks
 * them not proprietary, while the DF-tagged elements pass true as a fifth argument. The getters
 * return what the constructor stored, and isVariableLength derives its answer from the two
 * lengths.
 */
package com.valnetia.roamreaderunifiedapi.constants;

import static com.valnetia.roamreaderunifiedapi.constants.ValueFormat.ALPHANUMERIC;
import static com.valnetia.roamreaderunifiedapi.constants.ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS;
import static com.valnetia.roamreaderunifiedapi.constants.ValueFormat.BINARY;
import static com.valnetia.roamreaderunifiedapi.constants.ValueFormat.COMPRESSED_NUMERIC;
import static com.valnetia.roamreaderunifiedapi.constants.ValueFormat.NUMERIC;

/**
 * Keys of command input and reply maps. Data elements carry their tag (hex), format and length
 * range in bytes: EMV tags as in EMV Book 3 Annex A, the reader's own data under private tags
 * DF01 to DF21. Keys that are not data elements have no tag.
 */
public enum Parameter {
    // reply and control keys
    Command,
    ResponseCode,
    ErrorCode,
    ErrorDetails,
    ResponseType,
    CardType,
    RawResponse,
    ListOfApplicationIdentifiers,
    ReaderVersion,
    ReaderVersionInfo,
    BatteryLevel,
    // card and track data
    Track1Data,
    Track2Data,
    Track3Data,
    VirtualTrackData,
    Track1Status,
    Track2Status,
    Track3Status,
    PartialTrackData,
    Last4PANDigits,
    CardExpDate,
    FormatID,
    KSN,
    EncryptedTrack,
    PackedEncryptedTrack,
    EncryptedIsoPinBlock,
    // device statistics counters
    SystemCountPowerON,
    SystemCountKeyHit,
    SystemCountTotalSwipes,
    SystemCountAudioJackInsertions,
    SystemCountUSBEvent,
    SystemCountBadSwipes,
    SystemCountFallbackSwipes,
    SystemCountChipInsertions,
    SystemCountPowerOnFailForChipCards,
    SystemCountAPDUFailForChipCards,
    SystemCountRFWupa,
    SystemCountClessActivateFail,
    SystemCountClessAPDUFail,
    SystemCountCharges,
    SystemCountBluetoothConnectionsLost,
    SystemCountOutOfBattery,
    SystemCountCompleteCharge,
    SystemCountCommands,

    // EMV data elements
    ApplicationIdentifier("4F", BINARY, 5, 16),
    ApplicationLabel("50", ALPHANUMERIC_SPECIALCHARACTERS, 1, 16),
    Track2EquivalentData("57", BINARY, 1, 19),
    /**
     * Compressed numeric packs two digits a byte, so up to 10 bytes hold a PAN of up to 20 digits.
     */
    PAN("5A", COMPRESSED_NUMERIC, 1, 10),
    CardHolderName("5F20", ALPHANUMERIC_SPECIALCHARACTERS, 2, 26),
    /**
     * Numeric dates are three bytes of two digits each, YYMMDD.
     */
    ApplicationExpirationDate("5F24", NUMERIC, 3, 3),
    ApplicationEffectiveDate("5F25", NUMERIC, 3, 3),
    TransactionCurrencyCode("5F2A", NUMERIC, 2, 2),
    PANSequenceNumber("5F34", NUMERIC, 1, 1),
    TransactionCurrencyExponent("5F36", NUMERIC, 1, 1),
    IssuerScript1("71", BINARY, 1, 128),
    IssuerScript2("72", BINARY, 1, 128),
    AmountAuthorizedBinary("81", BINARY, 4, 4),
    ApplicationInterchangeProfile("82", BINARY, 2, 2),
    DedicatedFileName("84", BINARY, 5, 16),
    ApplicationPriorityIndicator("87", BINARY, 1, 1),
    AuthorizationCode("89", ALPHANUMERIC, 6, 6),
    AuthorizationResponseCode("8A", ALPHANUMERIC, 2, 2),
    CardRiskManagementDataObjectList1("8C", BINARY, 1, 252),
    CardholderVerificationMethodList("8E", BINARY, 10, 252),
    IssuerAuthenticationData("91", BINARY, 8, 16),
    TerminalVerificationResults("95", BINARY, 5, 5),
    TransactionDate("9A", NUMERIC, 3, 3),
    TransactionStatusInformation("9B", BINARY, 2, 2),
    TransactionType("9C", NUMERIC, 1, 1),
    AcquirerIdentifier("9F01", NUMERIC, 6, 6),
    /**
     * Six numeric bytes hold 12 digits, so 15.00 with exponent 2 is 000000001500.
     */
    AmountAuthorizedNumeric("9F02", NUMERIC, 6, 6),
    AmountOtherNumeric("9F03", NUMERIC, 6, 6),
    AmountOtherBinary("9F04", BINARY, 4, 4),
    ApplicationVersionNumber("9F09", BINARY, 2, 2),
    IssuerApplicationData("9F10", BINARY, 1, 32),
    ApplicationPreferredName("9F12", ALPHANUMERIC_SPECIALCHARACTERS, 1, 16),
    MerchantCategoryCode("9F15", NUMERIC, 2, 2),
    MerchantIdentifier("9F16", ALPHANUMERIC_SPECIALCHARACTERS, 15, 15),
    TerminalCountryCode("9F1A", NUMERIC, 2, 2),
    TerminalFloorLimit("9F1B", BINARY, 4, 4),
    TerminalIdentification("9F1C", ALPHANUMERIC, 8, 8),
    TerminalRiskManagementData("9F1D", BINARY, 1, 8),
    InterfaceDeviceSerialNumber("9F1E", ALPHANUMERIC, 8, 8),
    TransactionTime("9F21", NUMERIC, 3, 3),
    ApplicationCryptogram("9F26", BINARY, 8, 8),
    CryptogramInformationData("9F27", BINARY, 1, 1),
    TerminalCapabilities("9F33", BINARY, 3, 3),
    CardholderVerificationMethodResult("9F34", BINARY, 3, 3),
    TerminalType("9F35", NUMERIC, 1, 1),
    ApplicationTransactionCounter("9F36", BINARY, 2, 2),
    UnpredictableNumber("9F37", BINARY, 4, 4),
    POSEntryMode("9F39", NUMERIC, 1, 1),
    AmountReferenceCurrency("9F3A", BINARY, 4, 4),
    TransactionReferenceCurrency("9F3C", NUMERIC, 2, 2),
    TransactionReferenceCurrencyExponent("9F3D", NUMERIC, 1, 1),
    AdditionalTerminalCapabilities("9F40", BINARY, 5, 5),
    TransactionSequenceCounter("9F41", NUMERIC, 2, 4),

    // reader data elements
    DefaultValueForDDOL("DF01", BINARY, 1, 252, true),
    DefaultValueForTDOL("DF02", BINARY, 1, 252, true),
    AuthorizationResponseCodeList("DF03", ALPHANUMERIC, 2, 40, true),
    TerminalConfiguration("DF04", BINARY, 1, 4, true),
    OverallContactlessTransactionLimit("DF05", NUMERIC, 6, 6, true),
    PINEntryDisplayPromptString("DF06", ALPHANUMERIC_SPECIALCHARACTERS, 1, 16, true),
    ExtraProgressMessageFlag("DF07", BINARY, 1, 1, true),
    RetryConfigurationFlag("DF08", BINARY, 1, 1, true),
    AcquirerExclusionList("DF09", BINARY, 1, 252, true),
    TransactionClass("DF0A", BINARY, 1, 1, true),
    AmountOfLasttransactionWithSameCard("DF0B", NUMERIC, 6, 6, true),
    CardIsInTheHotlist("DF0C", BINARY, 1, 1, true),
    TransactionForcedOnline("DF0D", BINARY, 1, 1, true),
    ThresholdValue("DF0E", BINARY, 4, 4, true),
    TargetPercentage("DF0F", NUMERIC, 1, 1, true),
    Maximumtargetpercentage("DF10", NUMERIC, 1, 1, true),
    TerminalActionCodeDefault("DF11", BINARY, 5, 5, true),
    TerminalActionCodeDenial("DF12", BINARY, 5, 5, true),
    TerminalActionCodeOnline("DF13", BINARY, 5, 5, true),
    VerificationonlyTransactionFlag("DF14", BINARY, 1, 1, true),
    MasterSessionKeyLocator("DF15", BINARY, 4, 4, true),
    OnlinePINBlockKeyLocator("DF16", BINARY, 4, 4, true),
    OnlinePINBlockFormat("DF17", BINARY, 1, 1, true),
    MACDOL("DF18", BINARY, 1, 252, true),
    MACData("DF19", BINARY, 1, 252, true),
    MACInitialisationVector("DF1A", BINARY, 8, 8, true),
    ResultofOnlineProcess("DF1B", BINARY, 1, 1, true),
    WrapperforIssuerScriptTagWithIncorrectLength("DF1C", BINARY, 1, 128, true),
    AlternateMessageForRemoveCardPrompt("DF1D", ALPHANUMERIC_SPECIALCHARACTERS, 1, 16, true),
    ContactlessSignatureCheckResult("DF1E", BINARY, 1, 1, true),
    CVMOUTresult("DF1F", BINARY, 1, 3, true),
    OnlinePINBlock("DF20", BINARY, 8, 8, true),
    OnlinePINSMID("DF21", BINARY, 10, 10, true);

    /**
     * Upper-case hex, or null for keys made by the no-argument constructor.
     */
    private final String tag;
    /**
     * Null for those keys as well.
     */
    private final ValueFormat valueFormat;
    /**
     * Both lengths are 0 for keys that are not data elements.
     */
    private final int minLength;
    private final int maxLength;
    /**
     * True only when the five-argument constructor is given true; the other constructors pass
     * false.
     */
    private final boolean proprietary;

    /**
     * All reply, control, track and counter keys come through here, so they get no tag, no format
     * and lengths of 0.
     */
    Parameter() {
        this(null, null, 0, 0, false);
    }

    /**
     * Standard EMV elements come through here and are marked not proprietary.
     */
    Parameter(String tag, ValueFormat valueFormat, int minLength, int maxLength) {
        this(tag, valueFormat, minLength, maxLength, false);
    }

    Parameter(String tag, ValueFormat valueFormat, int minLength, int maxLength, boolean proprietary) {
        this.tag = tag;
        this.valueFormat = valueFormat;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.proprietary = proprietary;
    }

    /**
     * The tag as upper-case hex, such as "9F02"; null for keys that are not data elements.
     */
    public String getTagString() {
        return tag;
    }

    /**
     * Null for keys that are not data elements, so check before switching on it.
     */
    public ValueFormat getTagValueFormat() {
        return valueFormat;
    }

    /**
     * Smallest value length in bytes.
     */
    public int getMinLegth() {
        // Returns 0 for keys without a tag.
        return minLength;
    }

    /**
     * Largest value length in bytes; the length of a fixed-length element.
     */
    public int getMaxLegth() {
        // Returns 0 for keys without a tag; for fixed-length elements it equals getMinLegth.
        return maxLength;
    }

    /**
     * True only when the lengths differ: ApplicationIdentifier, 5 to 16, gives true;
     * TransactionDate, 3 and 3, gives false, as does every key without a tag, since both its
     * lengths are 0.
     */
    public boolean isVariableLength() {
        return minLength != maxLength;
    }

    /**
     * True for the reader's own data elements, which are sent with a two-byte length in DOL
     * replies.
     */
    public boolean isProprietary() {
        return proprietary;
    }
}
