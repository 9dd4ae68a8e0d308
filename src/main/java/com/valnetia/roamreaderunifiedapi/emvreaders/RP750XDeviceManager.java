/*
 * Drives an RP750x card reader through the Landi communication library, over Bluetooth or the
 * audio jack, as a lazily created singleton DeviceManager. initialize must run first: it stores
 * the application context, gets the library's communication manager for the inherited commChannel,
 * and builds the display and keypad wrappers around that same manager. Device search merges two
 * sources into one SearchListener: a background scan of bonded Bluetooth devices and the library's
 * own discovery, which calls back into discoverOneDevice and discoverComplete. Reader commands are
 * built as hex strings, wrapped in LandiCommand and sent through openAndSend; replies and errors
 * are posted to the caller's handler on the UI thread.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DeviceInfo;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Also serves as the library's discovery listener, so searchDevices passes this object to
 * CommunicationManagerBase.searchDevices.
 */
public final class RP750XDeviceManager extends ContactlessLandiReader implements CommunicationManagerBase.DeviceSearchListener
{
    private static final String TAG = "RP750XDeviceManager";
    /**
     * Typed as DeviceManager so getInstance hands out only the shared interface; it is filled on
     * the first getInstance call.
     */
    private static DeviceManager instance = null;
    /**
     * Target of library discovery callbacks; cancelSearch sets it to null, and both callbacks
     * check for null before forwarding.
     */
    private SearchListener searchListener;
    /**
     * Stays null until initialize builds it around the communication manager, so getDisplayControl
     * returns null before that.
     */
    private DisplayCommands displayCommands = null;
    private KeyPadCommands keyPadCommands = null;
    /**
     * Holds the most recent bonded-device scan so cancelSearch can cancel it; each searchDevices
     * call replaces it.
     */
    private BondedDeviceSearchTask bondedDeviceSearchTask = null;

    private RP750XDeviceManager()
    {
        super();
        LogUtils.write(TAG, "RP750x API version::" + CommunicationManagerBase.getLibVersion());
    }

    public static DeviceManager getInstance()
    {
        // Unsynchronised lazy creation: the first call constructs the manager and later calls
        // return that same object.
        if(instance == null)
        {
            instance = new RP750XDeviceManager();
        }
        return instance;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler statusHandler)
    {
        // When initialize is called again, the receiver from the earlier call is removed first, so
        // the headset receiver is never registered twice on the old context.
        if(this.context != null && isRegisteredForHeadsetPlugStateUpdates)
        {
            this.context.unregisterReceiver(mHeadsetPlugStateReceiver);
            isRegisteredForHeadsetPlugStateUpdates = false;
        }
        // The application context is stored rather than the caller's context, so the registered
        // receiver and the library are not tied to a single activity's lifetime.
        this.context = context.getApplicationContext();
        this.currentDeviceStatusHandler = statusHandler;
        LogUtils.write(TAG, "initialize::communicationChannel::" + commChannel.toString());
        // Gets the library manager for the current channel; the display and keypad wrappers below
        // capture this reference, so they have to be rebuilt whenever the manager changes.
        mCommManager = CommunicationManagerBase.getInstance(commChannel, this.context);
        displayCommands = new DisplayCommands(mCommManager);
        keyPadCommands = new KeyPadCommands(mCommManager);
        IntentFilter filter = new IntentFilter();
        // Bluetooth starts opening the reader at once; the audio-jack path instead waits for plug
        // and unplug broadcasts, so the filter is only used in the else branch.
        if(commChannel == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH)
            startOpenDeviceTask();
        else
        {
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            // Besides plug events, ACTION_AUDIO_BECOMING_NOISY is delivered when audio output is
            // about to leave the headset, so the receiver also learns of an unplug from that
            // broadcast.
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            this.context.registerReceiver(mHeadsetPlugStateReceiver, filter);
            isRegisteredForHeadsetPlugStateUpdates = true;
        }
        isInitialized = true;
        // Returns true on every path; a failure from the library or receiver registration would
        // surface as an exception rather than a false result.
        return true;
    }

    @Override
    public boolean release()
    {
        LogUtils.write(TAG, "release::" + commChannel.toString());

        try
        {
            // The close request is passed a null callback, so nothing is reported back when it
            // finishes.
            startCloseDeviceTask(null);
            // Only the audio-jack channel registers the receiver in initialize, so only it has one
            // to remove here.
            if(commChannel == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK && isRegisteredForHeadsetPlugStateUpdates)
            {
                context.unregisterReceiver(mHeadsetPlugStateReceiver);
            }

            // Both flags are reset even when no receiver was registered, leaving the manager ready
            // for a fresh initialize.
            isRegisteredForHeadsetPlugStateUpdates = false;
            isInitialized = false;
        }catch(Exception e)
        {
            LogUtils.write(TAG, e);
        }
        // Any exception is only logged, so release reports true even if closing or unregistering
        // failed.
        return true;
    }

    @Override
    public DeviceType getType()
    {
        return DeviceType.RP750x;
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener)
    {
        this.searchListener = searchListener;
        // The bonded-device task keeps its own reference to the listener, so cancelSearch cancels
        // the task to stop it from reporting.
        bondedDeviceSearchTask = new BondedDeviceSearchTask(searchListener);
        bondedDeviceSearchTask.startSearch();
        // Library discovery runs for 5000 milliseconds in parallel with the bonded scan; its
        // results arrive through discoverOneDevice and it ends with discoverComplete.
        CommunicationManagerBase.searchDevices(this, true, true, 5000L, context);
    }

    @Override
    public void cancelSearch()
    {
        // Clearing the listener makes later library callbacks do nothing, even though the library
        // search itself is not stopped here.
        searchListener = null;
        if (bondedDeviceSearchTask != null)
            bondedDeviceSearchTask.cancel(false);
    }

    @Override
    public List<Device> getAvailableDevices()
    {
        // Unlike the background scan, this returns every bonded device with no address filter,
        // each labelled RP750x over Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<Device> devices = new ArrayList<Device>();
        for(BluetoothDevice device : adapter.getBondedDevices())
        {
            devices.add(new Device(DeviceType.RP750x, CommunicationType.Bluetooth, device.getName(), device.getAddress()));
        }
        return devices;
    }

    @Override
    public boolean isReady()
    {
        // Ready means the last open attempt recorded OPEN_DEVICE_SUCCESS in the inherited
        // deviceStatus.
        return deviceStatus == OpenDeviceResult.OPEN_DEVICE_SUCCESS;
    }

    @Override
    public void discoverComplete()
    {
        if (searchListener != null)
        {
            searchListener.onDiscoveryComplete();
        }
    }

    @Override
    public void discoverOneDevice(DeviceInfo deviceInfo)
    {
        Device device;
        // Only the audio-jack channel maps to AudioJack; any other channel the library reports is
        // labelled Bluetooth.
        if (deviceInfo.getDevChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK)
        {
            // The library identifier becomes the Device address field, so a connect request later
            // uses it to select the reader.
            device = new Device(DeviceType.RP750x, CommunicationType.AudioJack, deviceInfo.getName(), deviceInfo.getIdentifier());
        }
        else
        {
            device = new Device(DeviceType.RP750x, CommunicationType.Bluetooth, deviceInfo.getName(), deviceInfo.getIdentifier());
        }
        LogUtils.write(TAG, "discoverOneDevice::"+device.toString());

        if (searchListener != null)
            searchListener.onDeviceDiscovered(device);
    }

    // Reports already bonded readers, recognised by their Bluetooth address prefix
    private class BondedDeviceSearchTask extends AsyncTask<Void, Void, List<Device>>
    {
        /**
         * Captured at creation, so clearing the outer searchListener does not silence this task;
         * only cancelling it does.
         */
        private SearchListener listener;

        private BondedDeviceSearchTask(SearchListener listener)
        {
            this.listener = listener;
        }
        @Override
        protected List<Device> doInBackground(Void... voids)
        {
            // Runs on a worker thread and only collects the list; listener calls wait for
            // onPostExecute on the UI thread.
            return findReaderDevices(voids);
        }

        @Override
        protected void onPostExecute(List<Device> devices)
        {
            notifyDevicesFound(devices);
        }

        protected List<Device> findReaderDevices(Void... voids)
        {
            List<Device> devices = new ArrayList<Device>();
            // Bonded devices are filtered by address prefix, and devices with no address are
            // skipped before startsWith is called.
            for(BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices())
            {
                if(device.getAddress() != null && device.getAddress().startsWith("8C:DE:52"))
                {
                    // getType resolves to the enclosing manager, so each bonded match is reported
                    // as RP750x.
                    devices.add(new Device(getType(), CommunicationType.Bluetooth, device.getName(), device.getAddress()));
                }
            }
            return devices;
        }


        protected void notifyDevicesFound(List<Device> devices)
        {
            for (Device device : devices)
            {
                // Each device is reported singly, in bonded-set order; an empty list reports
                // nothing and sends no completion call.
                listener.onDeviceDiscovered(device);
            }
        }

        @SuppressLint("NewApi")
        protected void startSearch()
        {
            // Since API 11 a plain execute runs AsyncTasks one at a time, so the thread pool is
            // chosen there to keep this scan from waiting behind other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                // Start search on the default executor
                super.execute();
            }

        }
    }

    @Override
    public DisplayControl getDisplayControl()
    {
        return this.displayCommands;
    }

    @Override
    public KeyPadControl getKeypadControl()
    {
        return this.keyPadCommands;
    }

    @Override
    public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode,
                                        byte pinPadOptions, byte backlightControl, DeviceResponseHandler responseHandler)
    {
        // Seconds are converted to milliseconds and must fit four hex digits: 65 gives 65000,
        // which is accepted, while 66 gives 66000, above 0xFFFF, which is rejected. The backlight
        // flag may only be 0 or 1.
        if((cardInsertionTimeout*1000) > 0xFFFF || (merchantLanguageCode == null)
                || ((backlightControl != 0)
                    && (backlightControl != 1)))
        {
            EnumMap<Parameter, Object> errorResponse = new EnumMap<Parameter, Object>(Parameter.class);
            errorResponse.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            errorResponse.put(Parameter.ResponseCode, ResponseCode.Error);
            errorResponse.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            // Invalid input is answered locally with an InvalidParameters error and the reader is
            // never contacted.
            postResponseOnUiThread(responseHandler, errorResponse);
        }
        else
        {
            cardInsertionTimeout = cardInsertionTimeout*1000;
            // Fields in order: four-hex-digit timeout, the language code's hex, pin pad options
            // and backlight as one byte each. For a byte, %02X prints a negative value as its
            // unsigned form, so -1 becomes FF.
            String buffer = String.format("%04X%s%02X%02X", cardInsertionTimeout, merchantLanguageCode.getISO689CodeInHex(),
                    pinPadOptions, backlightControl);
            // Prepends the field length in bytes as four hex digits and appends 00. For example, a
            // 30 second timeout gives 7530, and if the language hex were four characters the 12
            // character buffer gives a 0006 prefix.
            buffer = String.format("%04X%s00", buffer.length()/2, buffer);
            CommandResponseHandler landiResponseHandler = new CommandResponseHandler(responseHandler);
            // The byte after the fixed prefix is 00 here and 01 in the extended overload below,
            // which carries more fields.
            LandiCommand command = new LandiCommand(Command.ConfigureUserInterfaceOptions, "FF8106" + "00" + buffer, mTimeout);
            command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, landiResponseHandler);
        }
    }

    @Override
    public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode,
                                        Boolean cardHolderLanguageSupport, List<LanguageCode> supportedLanguageCodes, byte pinPadOptions, byte backlightControl, byte currencyFormattingOption,
                                        byte currencyGroupingOption, DeviceResponseHandler responseHandler)
    {
        // Besides the timeout and backlight rules of the shorter overload, grouping must be 0 or
        // 1, formatting 0 to 4, and the merchant language and language list must be present.
        if((cardInsertionTimeout*1000) > 0xFFFF || (merchantLanguageCode == null)
                || (supportedLanguageCodes == null)
                || ((currencyGroupingOption != 0)
                    && (currencyGroupingOption != 1))
                || (currencyFormattingOption < 0)
                        || (currencyFormattingOption > 4)
                ||((backlightControl != 0)
                    && (backlightControl != 1)))
        {
            EnumMap<Parameter, Object> errorResponse = new EnumMap<Parameter, Object>(Parameter.class);
            errorResponse.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            errorResponse.put(Parameter.ResponseCode, ResponseCode.Error);
            errorResponse.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(responseHandler, errorResponse);
        }
        else
        {
            String payload = "FF8106" + "01";
            cardInsertionTimeout = cardInsertionTimeout*1000;
            StringBuilder languageCodes = new StringBuilder();
            // Language codes are concatenated without separators; the reader finds their
            // boundaries through the count byte written before them.
            for(LanguageCode code : supportedLanguageCodes)
            {
                languageCodes.append(code.getISO689CodeInHex());
            }
            // Fields in order: timeout, merchant language, count of supported languages, the
            // language codes, cardholder language flag (01 or 00), pin pad options, formatting
            // option, grouping option, backlight. An empty list gives a count of 00 with no codes
            // after it.
            String buffer = String.format("%04X%s%02X%s%s%02X%02X%02X%02X", cardInsertionTimeout,
                    merchantLanguageCode.getISO689CodeInHex(), supportedLanguageCodes.size(), languageCodes.toString(),
                    cardHolderLanguageSupport ? "01" : "00", pinPadOptions, currencyFormattingOption, currencyGroupingOption, backlightControl);
            // The same framing as the shorter overload: a four-hex-digit byte length, the fields,
            // then a trailing 00.
            payload = payload + String.format("%04X%s00", buffer.length()/2, buffer);
            CommandResponseHandler commandResponseHandler = new CommandResponseHandler(responseHandler);
            LandiCommand command = new LandiCommand(Command.ConfigureUserInterfaceOptions, payload, mTimeout);
            command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, commandResponseHandler);
        }
    }

    @Override
    public void updateFirmware(final String updateFilePath, final DeviceResponseHandler responseHandler)
    {
        // The download runs on its own thread; progress, errors and completion come back only
        // through FirmwareDownloadCallback, which posts them to the UI thread.
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                mCommManager.downLoad(updateFilePath, new FirmwareDownloadCallback(responseHandler));
            }
        };
        t.start();
    }

    @Override
    public void getDeviceStatistics(DeviceResponseHandler deviceResponseHandler)
    {
        CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);
        // Both this request and enableFirmwareUpdateMode send a command string built by an
        // inherited helper, with the same handler wrapping as the other commands.
        LandiCommand command = new LandiCommand(Command.DeviceStatistics, this.getDeviceStatisticsCommand(), mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, commandResponseHandler);
    }

    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler deviceResponseHandler)
    {
        CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);
        LandiCommand command = new LandiCommand(Command.EnableFirmwareUpdateMode, this.getEnableFirmwareUpdateCommand(), mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, commandResponseHandler);
    }


    private class FirmwareDownloadCallback implements DownloadCallback
    {

        /**
         * Not final: it is cleared after the terminal error or completion report.
         */
        private DeviceResponseHandler responseHandler;

        private FirmwareDownloadCallback(DeviceResponseHandler responseHandler)
        {
            this.responseHandler = responseHandler;
        }

        @Override
        public void onDownloadProgress(int currentBlock, int totalBlock)
        {
            LogUtils.write(TAG, "onDownloadProgress::" + currentBlock +"/" + totalBlock);
            // Progress is posted as a current/total string, for example 12/340, under the
            // UpdatingFirmware message.
            postProgressOnUiThread(responseHandler, ProgressMessage.UpdatingFirmware, currentBlock + "/" +totalBlock);
        }

        @Override
        public void onDownloadError(int errorCode)
        {
            LogUtils.write(TAG, "onDownloadError::" + errorCode);
            ErrorCode error;
            // Library codes -1 through -15 each map to a specific ErrorCode; any other value,
            // including positive ones, is reported as DOWNLOAD_ERROR_UNKNOWN_ERROR.
            switch (errorCode)
            {
                case -15:
                    error = ErrorCode.DOWNLOAD_ERROR_SUSPEND_FAILED;
                    break;
                case -14:
                    error = ErrorCode.DOWNLOAD_ERROR_SUSPEND_OK;
                    break;
                case -13:
                    error = ErrorCode.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR;
                    break;
                case -12:
                    error = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT;
                    break;
                case -11:
                    error = ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED;
                    break;
                case -10:
                    error = ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE;
                    break;
                case -9:
                    error = ErrorCode.DOWNLOAD_ERROR_WRONG_FRAM;
                    break;
                case -8:
                    error = ErrorCode.DOWNLOAD_ERROR_NO_RESPOND_ACK;
                    break;
                case -7:
                    error = ErrorCode.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE;
                    break;
                case -6:
                    error = ErrorCode.DOWNLOAD_ERROR_DEVICE_NOT_OPEN;
                    break;
                case -5:
                    error = ErrorCode.DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
                    break;
                case -4:
                    error = ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG;
                    break;
                case -3:
                    error = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_FAILED;
                    break;
                case -2:
                    error = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
                    break;
                case -1:
                    error = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
                    break;
                default:
                    error = ErrorCode.DOWNLOAD_ERROR_UNKNOWN_ERROR;
                    break;
            }
            EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
            response.put(Parameter.Command, Command.UpdateFirmware);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, error);
            postResponseOnUiThread(responseHandler, response);
            // Dropping the handler after posting means any later callback passes null to
            // postResponseOnUiThread instead of reaching the caller again.
            responseHandler = null;
        }

        @Override
        public void onDownloadComplete()
        {
            LogUtils.write(TAG, "onDownloadComplete");
            EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
            response.put(Parameter.Command, Command.UpdateFirmware);
            response.put(Parameter.ResponseCode, ResponseCode.Success);
            postResponseOnUiThread(responseHandler, response);
            responseHandler = null;
        }
    }

    private class DisplayCommands implements DisplayControl
    {
        /**
         * Bound to the manager that existed when initialize ran, not read again on each call.
         */
        private CommunicationManagerBase commManager = null;

        public DisplayCommands(CommunicationManagerBase commManager)
        {
            this.commManager = commManager;
        }

        @Override
        public void enableBackLight(boolean enable, DeviceResponseHandler deviceResponseHandler)
        {
            CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);
            String command;
            // The enable and disable commands are fixed strings that differ only in the fourth
            // byte.
            if(enable)
                command = "FF04000300";
            else
                command = "FF04000200";

            LandiCommand landiCommand = new LandiCommand(Command.DisplayControl, command, mTimeout);
            landiCommand.openAndSend(shouldSetupConnection(), this.commManager, getActivatedDeviceIdentifier(),
                    connectionHandler, commandResponseHandler);
        }

        @Override
        public void clearDisplay(DeviceResponseHandler deviceResponseHandler)
        {
            CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);
            String command = "FF04000000";
            LandiCommand landiCommand = new LandiCommand(Command.DisplayControl, command, mTimeout);
            landiCommand.openAndSend(shouldSetupConnection(), this.commManager, getActivatedDeviceIdentifier(),
                    connectionHandler, commandResponseHandler);
        }

        @Override
        public void startScreensaver(DeviceResponseHandler deviceResponseHandler)
        {
            // Screensaver control is not offered for this reader; the call is answered at once
            // with NOT_SUPPORTED_BY_READER and nothing is sent.
            EnumMap<Parameter, Object> errorResponse = new EnumMap<Parameter, Object>(Parameter.class);
            errorResponse.put(Parameter.Command, Command.DisplayControl);
            errorResponse.put(Parameter.ResponseCode, ResponseCode.Error);
            errorResponse.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
            postResponseOnUiThread(deviceResponseHandler, errorResponse);
        }

        @Override
        public void stopScreensaver(DeviceResponseHandler deviceResponseHandler)
        {
            EnumMap<Parameter, Object> errorResponse = new EnumMap<Parameter, Object>(Parameter.class);
            errorResponse.put(Parameter.Command, Command.DisplayControl);
            errorResponse.put(Parameter.ResponseCode, ResponseCode.Error);
            errorResponse.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
            postResponseOnUiThread(deviceResponseHandler, errorResponse);
        }

        @Override
        public void setDisplayMode(String displayMode, DeviceResponseHandler deviceResponseHandler)
        {
            CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);
            // The caller's displayMode string is placed into the command unchanged, so it must
            // already be hex text of the length the reader expects.
            String command = String.format("FF040012%s0100", displayMode);
            LandiCommand landiCommand  = new LandiCommand(Command.DisplayControl, command,
                                            mTimeout);
            landiCommand.openAndSend(shouldSetupConnection(), this.commManager, getActivatedDeviceIdentifier(),
                    connectionHandler, commandResponseHandler);
        }

        @Override
        public void setBackLightControl(boolean enableOnStartup, byte backlightBrightness,
                DeviceResponseHandler deviceResponseHandler)
        {
            // Backlight configuration is answered with NOT_SUPPORTED_BY_READER without contacting
            // the reader; only on/off switching through enableBackLight is sent.
            EnumMap<Parameter, Object> errorResponse = new EnumMap<Parameter, Object>(Parameter.class);
            errorResponse.put(Parameter.Command, Command.DisplayControl);
            errorResponse.put(Parameter.ResponseCode, ResponseCode.Error);
            errorResponse.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
            postResponseOnUiThread(deviceResponseHandler, errorResponse);
        }

        @Override
        public void writeText(int row, int column, DisplayTextCharset charSet, String text,
                DeviceResponseHandler deviceResponseHandler)
        {
            CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);
            StringBuilder command = new StringBuilder("FF0500");
            // EMVL1 appends 00 and EMVL2 appends 01; any other charset appends nothing, so the
            // length byte follows FF0500 directly.
            if(charSet == DisplayTextCharset.EMVL1)
                command.append("00");
            else if(charSet == DisplayTextCharset.EMVL2)
                command.append("01");
            StringBuilder parameter = new StringBuilder();
            // The text is treated as hex, so its byte count is half its length; two more bytes
            // cover row and column. For example, text A1B2C3 at row 1, column 2 gives 05 0102
            // A1B2C3 00.
            parameter.append(String.format("%02X", (text.length()/2)+2));
            parameter.append(String.format("%02X%02X", row, column));
            parameter.append(text);
            parameter.append("00");
            command.append(parameter);
            LandiCommand landiCommand = new LandiCommand(Command.DisplayText, command.toString()
                                            , mTimeout);
            landiCommand.openAndSend(shouldSetupConnection(), this.commManager, getActivatedDeviceIdentifier(),
                    connectionHandler, commandResponseHandler);
        }
    }

    private class KeyPadCommands extends KeyPadControl
    {
        private CommunicationManagerBase commManager;

        public KeyPadCommands(CommunicationManagerBase commManager)
        {
            this.commManager = commManager;
        }

        @Override
        public void setClickFrequency(int clickDuration, int clickFrequency,
                DeviceResponseHandler deviceResponseHandler)
        {
            // Duration and frequency each become four hex digits followed by 00; for example 100
            // and 2000 give 006407D000.
            String parameter = String.format("%04X%04X00", clickDuration, clickFrequency);
            CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);
            LandiCommand landiCommand = new LandiCommand(Command.KeyPadControl, "FF0800" + "00" + parameter,
                    mTimeout);
            landiCommand.openAndSend(shouldSetupConnection(), this.commManager, getActivatedDeviceIdentifier(),
                    connectionHandler, commandResponseHandler);
        }

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode,
                String pinBlockFormat, String keyLocator, String cardLast4Digits,
                String macData, boolean clearOnlyLastDigitEntered, int interDigitTimeout,
                DeviceResponseHandler deviceResponseHandler)
        {
            // A timeout above 0xFFFF or an empty format, key locator or last-four-digits string is
            // rejected locally with InvalidParameters; macData may be empty.
            if(interDigitTimeout > 0xFFFF
                    || TextUtils.isEmpty(pinBlockFormat)
                    || TextUtils.isEmpty(keyLocator)
                    || TextUtils.isEmpty(cardLast4Digits))
            {
                EnumMap<Parameter, Object> errorResponse = new EnumMap<Parameter, Object>(Parameter.class);
                errorResponse.put(Parameter.Command, Command.KeyPadControl);
                errorResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                errorResponse.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(deviceResponseHandler, errorResponse);
            }
            else
            {
                StringBuilder command = new StringBuilder("FF0800");
                command.append("08");
                StringBuilder parameter = new StringBuilder();
                // With MAC data the parameter block ends with its byte length and the data itself;
                // without it the block ends with a fixed 0000.
                if(!TextUtils.isEmpty(macData))
                {
                    parameter.append(
                            String.format("%s%s%s000000000000000000000000000000000000%s%02X%04X%02X%s",
                                    languageCode.getISO689CodeInHex(), pinBlockFormat, keyLocator, cardLast4Digits,
                                    clearOnlyLastDigitEntered?1:0, interDigitTimeout, macData.length()/2,
                                    macData));
                }
                else parameter.append(
                        String.format("%s%s%s000000000000000000000000000000000000%s%02X%04X0000",
                                languageCode.getISO689CodeInHex(), pinBlockFormat, keyLocator, cardLast4Digits,
                                clearOnlyLastDigitEntered?1:0, interDigitTimeout));
                // One length byte is written, so a parameter block over 255 bytes would need more
                // than two hex digits; a trailing 00 closes the command.
                command.append(String.format("%02X%s00", parameter.length()/2, parameter.toString()));
                CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);
                // The PIN type and cancel flag are set before sending, so the shared keypad logic
                // can read them as soon as the reader answers or a cancel is requested.
                this.setPinType(KeyPadControl.PIN_TYPE.TDES_BLOCK_PIN);
                canCallCancelWait = true;
                LandiCommand landiCommand = new LandiCommand(Command.KeyPadControl,
                        command.toString(), mTimeout);
                landiCommand.openAndSend(shouldSetupConnection(), this.commManager, getActivatedDeviceIdentifier(),
                        connectionHandler, commandResponseHandler);
            }

        }

        @Override
        public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode,
                String pinBlockFormat, String keyLocator, String cardLast4Digits, boolean clearOnlyLastDigitEntered,
                int interDigitTimeout, DeviceResponseHandler deviceResponseHandler)
        {
            StringBuilder command = new StringBuilder("FF0800");
            command.append("09");
            // The same layout as the TDES prompt without the MAC section, and these inputs are not
            // checked before the command is built.
            String parameter = String.format("%s%s%s000000000000000000000000000000000000%s%02X%04X",
                    languageCode.getISO689CodeInHex(), pinBlockFormat, keyLocator, cardLast4Digits,
                    clearOnlyLastDigitEntered?1:0, interDigitTimeout);
            command.append(String.format("%02X%s00", parameter.length()/2, parameter.toString()));
            CommandResponseHandler commandResponseHandler = new CommandResponseHandler(deviceResponseHandler);
            // Records the master/session PIN type so the shared keypad handling reads the reply in
            // that mode.
            this.setPinType(KeyPadControl.PIN_TYPE.MASTER_SESSION_PIN);
            LandiCommand landiCommand = new LandiCommand(Command.KeyPadControl,
                    command.toString(), mTimeout);
            landiCommand.openAndSend(shouldSetupConnection(), this.commManager, getActivatedDeviceIdentifier(),
                    connectionHandler, commandResponseHandler);
            canCallCancelWait = true;
        }
    }
}
