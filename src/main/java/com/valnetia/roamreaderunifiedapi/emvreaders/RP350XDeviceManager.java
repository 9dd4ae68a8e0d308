/*
 * Singleton manager for the RP350x reader over the audio jack, built on LandiReader and serving
 * both DeviceManager and TransactionManager. initialize must run first: it stores the application
 * context and status handler, raises the volume, takes AudioJackManager as mCommManager and
 * registers a receiver for headset-plug and audio-becoming-noisy broadcasts. release closes the
 * device and unregisters that receiver. Commands wrap a hex payload in a LandiCommand and send it
 * with openAndSend, and invalid user-interface options get an InvalidParameters result posted on
 * the UI thread. Discovery reports one fixed audio-jack device without scanning.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;
import java.util.List;

public final class RP350XDeviceManager extends LandiReader implements DeviceManager, TransactionManager
{
    /**
     * Created on the first getInstance call and reused after that.
     */
    private  static DeviceManager sharedInstance = null;

    private RP350XDeviceManager()
    {
        // Logs the communication library version once, when the singleton is built.
        LogUtils.write("RP350XDeviceManager", "RP350x API version::" + CommunicationManagerBase.getLibVersion());
    }

    /**
     * Gets the instance.
     *
     * @return the instance
     */
    public static DeviceManager getInstance()
    {
        if (sharedInstance == null)
            sharedInstance = new RP350XDeviceManager();

        return sharedInstance;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler)
    {
        LogUtils.write("RP350XDeviceManager", "initialize");

        // A repeated initialize unregisters the receiver from the earlier context before
        // registering again, so it is not registered twice.
        if(this.context != null && isRegisteredForHeadsetPlugStateUpdates)
        {
            this.context.unregisterReceiver(mHeadsetPlugStateReceiver);
        }

        // Keeps the application context, not the caller's, for the stored reference and the
        // receiver.
        this.context =  context.getApplicationContext();
        currentDeviceStatusHandler = deviceStatusHandler;
        raiseVolume();

        // Every command in this class is sent through mCommManager, which is set here.
        mCommManager = AudioJackManager.getInstance(this.context);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        this.context.registerReceiver(mHeadsetPlugStateReceiver, filter);
        // Tells release and a later initialize that there is a receiver to unregister.
        isRegisteredForHeadsetPlugStateUpdates = true;

        isInitialized = true;

        return true;
    }

    @Override
    public boolean release()
    {
        LogUtils.write("RP350XDeviceManager", "release");

        try
        {
            // Any exception in these steps is logged and swallowed, and release still returns
            // true.
            startCloseDeviceTask(null);

            if(isRegisteredForHeadsetPlugStateUpdates)
                context.unregisterReceiver(mHeadsetPlugStateReceiver);

            // Reached only if nothing above threw; after a failure, both flags keep their old
            // values.
            isRegisteredForHeadsetPlugStateUpdates = false;
            isInitialized = false;
        }
        catch (Exception exc)
        {
            LogUtils.write("RP350XDeviceManager", exc.getMessage());
        }

        return true;
    }

    @Override
    public DeviceType getType()
    {
        return DeviceType.RP350x;
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener)
    {
        // Reports one fixed audio-jack entry right away, then signals completion.
        searchListener.onDeviceDiscovered(new Device(getType(), CommunicationType.AudioJack, "RP350x", "Audio Jack"));
        searchListener.onDiscoveryComplete();
    }

    @Override
    public void generateBeep(DeviceResponseHandler deviceResponseHandler)
    {
        CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);
        LandiCommand command = new LandiCommand(Command.GenerateBeep, getGenerateBeepCommand(), mTimeout );

        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, commandResponseHandler);
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler deviceResponseHandler)
    {
        CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);
        LandiCommand command = new LandiCommand(Command.ReadCapabilities, getReadCapabilitiesCommand(), mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, commandResponseHandler);
    }

    @Override
    public DisplayControl getDisplayControl()
    {
        // This reader offers no display or keypad control, so both getters return null.
        return null;
    }

    @Override
    public KeyPadControl getKeypadControl()
    {
        return null;
    }

    @Override
    public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode,
                                        byte pinPadOptions, byte backlightControl, DeviceResponseHandler deviceResponseHandler)
    {
        // The timeout comes in seconds and is sent as milliseconds in two bytes, so 65 (65000)
        // passes and 66 (66000) fails; backlight must be 0 or 1 and a null language is rejected.
        if ((cardInsertionTimeout*1000) > 65535
            || merchantLanguageCode == null || (backlightControl != 0 && backlightControl != 1))
        {
            EnumMap<Parameter, Object> resultsDic = new EnumMap<Parameter, Object>(Parameter.class);
            resultsDic.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            resultsDic.put(Parameter.ResponseCode, ResponseCode.Error);
            resultsDic.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(deviceResponseHandler, resultsDic);
            return ;
        }

        StringBuilder payload = new StringBuilder();

        // e.g. 30 seconds becomes 30000, written as 7530.
        payload.append(String.format("%04X", cardInsertionTimeout*1000)); //convert the card insertion timeout into milliseconds
        payload.append(merchantLanguageCode.getISO689CodeInHex());
        // %02X on a byte gives two hex digits even when the byte is negative, e.g. (byte)0x80
        // prints 80.
        payload.append(String.format("%02X", pinPadOptions));
        payload.append(String.format("%02X", backlightControl));

        String payloadHex = payload.toString();
        // Two hex characters make one byte, so the length field counts bytes, not characters.
        int payloadLength = payloadHex.length()/2;
        String command = payloadHex;
        command = String.format("%04X", payloadLength) + command;
        command = command + "00";

        // Final layout: FF8106, then 00 where the extended overload uses 01, the two-byte length,
        // the payload and a trailing 00.
        command = "FF8106"+"00" + command;

        CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);
        LandiCommand landiCommand = new LandiCommand(Command.ConfigureUserInterfaceOptions, command, mTimeout);

        landiCommand.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, commandResponseHandler);
    }

    @Override
    public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode,
                                        Boolean cardholderLanguageSupported, List<LanguageCode> supportedLanguageCodes,
                                        byte pinPadOptions, byte backlightControl, byte currencyFormattingOption,
                                        byte currencyGroupingOption, DeviceResponseHandler deviceResponseHandler)
    {
        // Adds to the basic checks: the supported list must not be null, grouping must be 0 or 1,
        // and formatting 0 to 4.
        if ((cardInsertionTimeout*1000) > 65535
            || merchantLanguageCode == null || supportedLanguageCodes == null
            || ( currencyGroupingOption != 0x00 && currencyGroupingOption != 0x01)
            || currencyFormattingOption < 0x00 || currencyFormattingOption > 0x04
            || ( backlightControl != 0x00 && backlightControl != 0x01))
        {
            EnumMap<Parameter, Object> resultsDic = new EnumMap<Parameter, Object>(Parameter.class);
            resultsDic.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            resultsDic.put(Parameter.ResponseCode, ResponseCode.Error);
            resultsDic.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(deviceResponseHandler, resultsDic);
            return ;
        }

        StringBuilder command = new StringBuilder("FF8106");
        // 01 here, where the basic overload writes 00 after FF8106.
        command.append("01");

        StringBuilder languagesBuilder = new StringBuilder();
        for (LanguageCode languageCode:supportedLanguageCodes)
        {
            languagesBuilder.append(languageCode.getISO689CodeInHex());
        }

        // the payload
        StringBuilder payload = new StringBuilder();
        payload.append(String.format("%04X", cardInsertionTimeout*1000)); //convert the card insertion timeout into milliseconds
        payload.append(merchantLanguageCode.getISO689CodeInHex());
        // The language count is one byte placed before the codes; three languages give 03.
        payload.append(String.format("%02X", supportedLanguageCodes.size()));
        payload.append(languagesBuilder.toString());
        // One byte flag: 01 when cardholder language selection is supported, else 00.
        payload.append(cardholderLanguageSupported ? "01" : "00");

        payload.append(String.format("%02X",pinPadOptions));
        payload.append(String.format("%02X",currencyFormattingOption));
        payload.append(String.format("%02X",currencyGroupingOption));
        payload.append(String.format("%02X",backlightControl));

        // payload length in bytes, then the payload
        command.append(String.format("%04X", payload.length()/2));
        command.append(payload.toString());

        // The same trailing 00 as in the basic overload.
        command.append("00");

        CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);
        LandiCommand landiCommand = new LandiCommand(Command.ConfigureUserInterfaceOptions, command.toString(), mTimeout);
        landiCommand.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, commandResponseHandler);
    }
}
