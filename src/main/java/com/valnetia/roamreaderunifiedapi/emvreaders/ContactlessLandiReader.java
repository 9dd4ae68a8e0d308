/*
 * Adds contactless commands to LandiReader. Each command builds a hex payload string, wraps it in
 * a LandiCommand with its Command value and mTimeout, and sends it through openAndSend with the
 * inherited communication manager, the activated device identifier, connectionHandler and a
 * CommandResponseHandler around the caller's handler. The DOL setters store their list in
 * inherited fields. The "Expected" variants only store the list, while the others also send it to
 * the reader. An invalid display time is answered with an InvalidParameters result posted on the
 * UI thread, and no command is sent.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.util.EnumMap;
import java.util.List;

public abstract class ContactlessLandiReader extends LandiReader {

    @Override
    public void configureContactlessTransactionOptions(boolean CVMRequiredLimitSupport,
                                                       boolean AMEXLegacyExpressPaySupport, boolean enableDataExchangeNextWaveCard17,
                                                       boolean displayCryptogramMessageDataOnPDOL, boolean onlineTransactionSuccessful,
                                                       boolean readerDoesNotSupportMagstripeCardInsertion,
                                                       boolean readerDoesNotSupportEMVCardInsertionMagstripePresent, boolean enableDPASPPSE,
                                                       boolean enableMSDPPSE,
                                                       DeviceResponseHandler deviceResponseHandler) {
        // Passes -1 as the display time, which selects the shorter payload without a time field.
        configureContactlessTransactionOptions(CVMRequiredLimitSupport, AMEXLegacyExpressPaySupport,
                enableDataExchangeNextWaveCard17, displayCryptogramMessageDataOnPDOL, onlineTransactionSuccessful,
                readerDoesNotSupportMagstripeCardInsertion, readerDoesNotSupportEMVCardInsertionMagstripePresent,
                enableDPASPPSE, enableMSDPPSE, -1, deviceResponseHandler);
    }

    @Override
    public void configureContactlessTransactionOptions(boolean CVMRequiredLimitSupport,
                                                       boolean AMEXLegacyExpressPaySupport, boolean enableDataExchangeNextWaveCard17,
                                                       boolean displayCryptogramMessageDataOnPDOL, boolean onlineTransactionSuccessful,
                                                       boolean readerDoesNotSupportMagstripeCardInsertion,
                                                       boolean readerDoesNotSupportEMVCardInsertionMagstripePresent, boolean enableDPASPPSE,
                                                       boolean enableMSDPPSE, int contactlessOutcomeDisplayTime,
                                                       DeviceResponseHandler deviceResponseHandler) {

        // The time is written as four hex digits, so values above 65535 cannot fit; the caller
        // gets an error map naming this command and nothing is sent.
        if (contactlessOutcomeDisplayTime > 65535) {
            EnumMap<Parameter, Object> resultsDic = new EnumMap<Parameter, Object>(Parameter.class);
            resultsDic.put(Parameter.Command, Command.ConfigureContactlessTransaction);
            resultsDic.put(Parameter.ResponseCode, ResponseCode.Error);
            resultsDic.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(deviceResponseHandler, resultsDic);
            return;
        }

        // Each flag sets one bit in one of two option bytes; e.g. CVMRequiredLimitSupport plus
        // displayCryptogramMessageDataOnPDOL give 41, and onlineTransactionSuccessful plus
        // enableMSDPPSE give 81.
        byte firstOptionsByte = 0x00;
        byte secondOptionsByte = 0x00;

        if (CVMRequiredLimitSupport)
            firstOptionsByte |= 0x40;

        if (AMEXLegacyExpressPaySupport)
            firstOptionsByte |= 0x04;

        if (enableDataExchangeNextWaveCard17)
            firstOptionsByte |= 0x02;

        if (displayCryptogramMessageDataOnPDOL)
            firstOptionsByte |= 0x01;

        if (onlineTransactionSuccessful)
            secondOptionsByte |= 0x80;

        if (readerDoesNotSupportMagstripeCardInsertion)
            secondOptionsByte |= 0x10;

        if (readerDoesNotSupportEMVCardInsertionMagstripePresent)
            secondOptionsByte |= 0x08;

        if (enableDPASPPSE)
            secondOptionsByte |= 0x04;

        if (enableMSDPPSE)
            secondOptionsByte |= 0x01;

        String commandPayloadHex = "";

        // Any non-negative time adds two bytes; -1, like any other negative value, leaves them
        // out.
        if (-1 < contactlessOutcomeDisplayTime) {
            // The variants differ by 0004 versus 0002 ahead of the option bytes, matching 4 versus
            // 2 payload bytes; the flags above with time 3000 give FF812400000441810BB800. Masking
            // with 0xFF turns the signed byte into 0–255 before formatting.
            commandPayloadHex = String.format("FF8124000004%02X%02X%04X00", firstOptionsByte & 0xFF,
                    secondOptionsByte & 0xFF, contactlessOutcomeDisplayTime);
        } else {
            commandPayloadHex = String.format("FF8124000002%02X%02X00", firstOptionsByte & 0xFF, secondOptionsByte & 0xFF);
        }

        // Wraps the caller's handler so the reader's reply reaches it.
        CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);
        LandiCommand command = new LandiCommand(Command.ConfigureContactlessTransaction, commandPayloadHex, mTimeout);

        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, commandResponseHandler);
    }

    @Override
    public void setExpectedContactlessOnlineDOL(List<Parameter> contactlessOnlineDOL) {
        // Only records the list and sends nothing, unlike setContactlessOnlineDOL below.
        this.contactlessOnlineDOL = contactlessOnlineDOL;
    }

    @Override
    public void setExpectedContactlessResponseDOL(List<Parameter> contactlessResponseDOL) {
        this.contactlessResponseDOL = contactlessResponseDOL;
    }

    @Override
    public void setContactlessOnlineDOL(List<Parameter> contactlessOnlineDOL, DeviceResponseHandler deviceResponseHandler) {

        // Stored before sending, so the local list changes even if the command then fails.
        this.contactlessOnlineDOL = contactlessOnlineDOL;
        CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);

        // The payload comes from the inherited builder, given the command and the list.
        String commandPayloadHex = getConfigureDOLListCommand(Command.ConfigureContactlessOnlineDOLData, contactlessOnlineDOL);

        LandiCommand command = new LandiCommand(Command.ConfigureContactlessOnlineDOLData, commandPayloadHex, mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, commandResponseHandler);
    }

    @Override
    public void setContactlessResponseDOL(List<Parameter> contactlessResponseDOL, DeviceResponseHandler deviceResponseHandler) {
        this.contactlessResponseDOL = contactlessResponseDOL;
        CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);

        String commandPayloadHex = getConfigureDOLListCommand(Command.ConfigureContactlessResponseDOLData, contactlessResponseDOL);
        LandiCommand command = new LandiCommand(Command.ConfigureContactlessResponseDOLData, commandPayloadHex, mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, commandResponseHandler);
    }

    @Override
    public void enableContactless(DeviceResponseHandler deviceResponseHandler) {
        CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);
        // Enable and disable share one payload builder and differ only in its boolean argument.
        LandiCommand command = new LandiCommand(Command.EnableContactless, getEnableContactlessCommand(true), mTimeout);

        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, commandResponseHandler);
    }

    @Override
    public void disableContactless(DeviceResponseHandler deviceResponseHandler) {
        CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);
        LandiCommand command = new LandiCommand(Command.DisableContactless, getEnableContactlessCommand(false), mTimeout);

        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, commandResponseHandler);
    }
}
