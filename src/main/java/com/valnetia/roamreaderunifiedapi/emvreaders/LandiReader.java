/*
 * Drives a card reader through the communication library's CommunicationManagerBase over the audio
 * jack or Bluetooth. Most operations build a hex command string, wrap it in a LandiCommand with
 * mTimeout and call openAndSend, passing shouldSetupConnection() and a CommandResponseHandler that
 * parses the reply into an EnumMap keyed by Parameter and posts it on the main thread. Transaction
 * and swipe replies trigger a second EncryptedDataStatus request whose result is merged in before
 * the caller is answered. OpenDeviceTask and CloseDeviceTask run connection setup and teardown as
 * AsyncTasks and report through the registered DeviceStatusHandler. The stored DOL lists must
 * match the reader's configuration because reply parsing walks them in order.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class containing the functionality shared by the Landi based readers
 */
public abstract class LandiReader implements ConfigurationManager, DeviceManager, TransactionManager {
    private static final String TAG = "LandiReader";
    /**
     * Parameter lists that parseDolResponse walks, in order, to split transaction reply bytes into
     * values. The set...DOL methods store them and also configure the reader, while the
     * setExpected...DOL methods only store them. onReceive and onError read them on every
     * transaction reply; a list left null makes the matching parse end in ResponseCode.Error with
     * InvalidCommandResponse.
     */
    protected List<Parameter> amountDOL;
    protected List<Parameter> onlineDOL;
    protected List<Parameter> responseDOL;
    /**
     * Read by transaction parsing for the contactless reply selectors; no method in this class
     * assigns them, since setContactless...DOL answers not supported and
     * setExpectedContactless...DOL does nothing.
     */
    protected List<Parameter> contactlessOnlineDOL;
    protected List<Parameter> contactlessResponseDOL;
    /**
     * Used by raiseVolume to reach the audio service and passed to initialize when an error closes
     * an audio-jack connection.
     */
    protected Context context;
    /**
     * Timeout handed to each LandiCommand when it is built; setCommandTimeout changes it, and
     * commands already created keep the value they were given.
     */
    protected int mTimeout = 10;
    /**
     * 170 × 10^9 = 170,000,000,000 nanoseconds. The (long) cast makes the product long arithmetic,
     * which is needed because the result exceeds the int range. shouldSetupConnection compares
     * System.nanoTime() gaps against it.
     */
    private final static long OPEN_DEVICE_TIMEOUT = 170 * (long) 1e9; // timeout = 170 seconds

    /**
     * Library connection used by openDevice, cancelWait and every openAndSend call. closeDevice
     * clears it on Bluetooth and closeAudioResource clears it on the audio jack, so once a close
     * task finishes the field is null until a new manager is assigned.
     */
    protected CommunicationManagerBase mCommManager = null;
    /**
     * Reader chosen by activateDevice. Its identifier is what openDevice and
     * getActivatedDeviceIdentifier pass to the library; both pass null while no reader is
     * activated.
     */
    private Device device = null;
    /**
     * Last open result. OpenDeviceTask sets it from the library's code, CloseDeviceTask resets it
     * to OPEN_DEVICE_FAILED, and isReady is true only while it equals OPEN_DEVICE_SUCCESS.
     */
    protected OpenDeviceResult deviceStatus = OpenDeviceResult.OPEN_DEVICE_FAILED;
    /**
     * Decides the teardown order and whether an error-driven close re-initializes the reader;
     * activateDevice sets it, and it is AUDIOJACK until then.
     */
    protected CommunicationManagerBase.DeviceCommunicationChannel commChannel = CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;

    /**
     * Copies headset plug broadcasts into isHeadsetPluggedIn and reopens the device on plug-in
     * once isInitialized is true.
     */
    protected HeadsetPlugStateReceiver mHeadsetPlugStateReceiver = new HeadsetPlugStateReceiver();
    protected boolean isRegisteredForHeadsetPlugStateUpdates = false;

    /**
     * Single library callback shared by openDevice and every command; its onError starts
     * CloseDeviceTask with the library message.
     */
    protected ConnectionCallback connectionHandler = new ConnectionCallback();

    /**
     * Receives connect, disconnect and error notifications from both AsyncTasks; while it is null,
     * postDeviceStatusOnUiThread sends nothing.
     */
    protected DeviceStatusHandler currentDeviceStatusHandler;

    /**
     * Kept so startOpenDeviceTask and startCloseDeviceTask can see whether a task is still
     * running. An AsyncTask can execute only once, so a FINISHED instance is replaced by a new
     * one.
     */
    private OpenDeviceTask openDeviceTask = null;
    private CloseDeviceTask closeDeviceTask = null;

    /**
     * Read by the headset receiver: a plug-in event opens the device only when this is true.
     */
    protected boolean isInitialized = false;

    /**
     * Guards cancelWait so cancelExchange is called only while a cancellable exchange may be
     * running. sendCommand sets it for EMVStartTransaction and waitForMagneticCardSwipe sets it
     * too. Every reply, timeout and error in CommandResponseHandler clears it, so a cancel that
     * arrives after the answer does nothing.
     */
    protected boolean canCallCancelWait = false;

    private CommunicationManagerBase.DeviceCommunicationChannel getCommChannel() {
        return commChannel;
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return this;
    }

    /**
     * Returns STATE_IDLE whatever the connection state; isReady is the method that reflects the
     * open result.
     */
    @Override
    public DeviceStatus getStatus() {
        return DeviceStatus.STATE_IDLE;
    }

    /**
     * Does nothing; getAvailableDevices in this class likewise returns an empty list without
     * searching.
     */
    @Override
    public void cancelSearch() {

    }

    /**
     * Runs on the OpenDeviceTask background thread and returns the library's result code
     * synchronously. With no manager it returns -1 without contacting the library.
     * handleOpenResult turns whatever comes back into an OpenDeviceResult.
     */
    private int openDevice() {
        int result = -1;
        if (mCommManager != null) {
            // A null identifier is passed when no reader has been activated.
            String identifier = null;
            if (device != null) {
                identifier = device.getIdentifier();
            }
            result = mCommManager.openDevice(identifier, connectionHandler);
        }
        return result;
    }

    /**
     * Releases the audio resources held by the audio-jack manager. The cast expects an
     * AudioJackManager; CloseDeviceTask calls this only on the AUDIOJACK channel. Any exception,
     * including a failed cast, is logged rather than thrown.
     */
    private void closeAudioResource() {
        if (mCommManager != null) {
            try {
                ((AudioJackManager) mCommManager).closeAudioResource();
            } catch (Exception e) {
                LogUtils.write(TAG, e);
            }
            // Cleared even when the release threw, so a later close skips the release because of
            // the null check above.
            mCommManager = null;
        }
    }

    /**
     * Closes the library connection. A second call after the manager was cleared does nothing
     * because of the null check.
     */
    private void closeDevice() {
        LogUtils.write(TAG, "closeDevice");
        if (mCommManager != null) {
            mCommManager.closeDevice();
            // On the audio jack the manager is kept for closeAudioResource, which clears it.
            if (getCommChannel() != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK)
                mCommManager = null;
        }
    }

    /**
     * Starts an asynchronous open unless one is already in progress. Case by case: with no task or
     * a FINISHED task, a fresh instance is created, which is PENDING and gets executed; a RUNNING
     * task is left alone and the call only logs.
     */
    protected void startOpenDeviceTask() {
        if( openDeviceTask == null || openDeviceTask.getStatus() == AsyncTask.Status.FINISHED)
            openDeviceTask = new OpenDeviceTask();

        if (openDeviceTask.getStatus() == AsyncTask.Status.PENDING) {
            LogUtils.write(TAG, "OpenDeviceTask started");
            openDeviceTask.executeOpenDevice();
        } else
            LogUtils.write(TAG, "OpenDeviceTask is already running");
    }

    /**
     * doInBackground runs openDevice on a pool thread, and onPostExecute delivers the result on
     * the main thread, where the status callbacks are made.
     */
    private class OpenDeviceTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            return openDeviceInBackground(voids);
        }

        protected Integer openDeviceInBackground(Void... voids) {
            return openDevice();
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleOpenResult(result);
        }

        /**
         * Maps the library code to an OpenDeviceResult and reports it. The listed failure codes
         * produce an error message, so the handler gets onDisconnected and then onError. Success
         * stamps the interaction time and produces onConnected. Any other code produces neither a
         * message nor a connect, which reports a plain onDisconnected.
         */
        protected void handleOpenResult(Integer result) {
            boolean connect = false;
            String errorMessage = null;

            deviceStatus = OpenDeviceResult.fromCode(result);

            LogUtils.write(TAG, "OpenDeviceTask:onPostExecute::deviceStatus::" + deviceStatus.toString());

            switch (deviceStatus) {
                case OPEN_DEVICE_AUDIO_RECORDFAILED:
                case OPEN_DEVICE_AUDIO_TRACK_FAILED:
                case OPEN_DEVICE_FAILED:
                case OPEN_DEVICE_FAILED_2:
                case OPEN_DEVICE_FAILED_3:
                case OPEN_DEVICE_SHAKE_FAILED:
                    errorMessage = "Landi OpenDevice Error::" + deviceStatus.toString();
                    break;
                case OPEN_DEVICE_SUCCESS:
                    // Stamping here makes shouldSetupConnection return false for the next 170
                    // seconds, so commands sent in that window pass false to openAndSend.
                    setLastSuccessfulInteractionTimestamp();
                    connect = true;
                    break;
                default:
                    break;
            }

            // onPostExecute already runs on the main thread, so this delivers the status directly
            // rather than posting it.
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, connect, errorMessage);
        }

        /**
         * From API 11 the default AsyncTask executor is serial, so the thread-pool executor lets
         * an open run alongside other tasks such as a close. Older releases only offer execute().
         */
        @SuppressLint("NewApi")
        public void executeOpenDevice() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            } else {
                execute();
            }
        }
    }

    private class CloseDeviceTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Library or command error text that caused the close, or null for a close with no error.
         * It decides both the reported error and whether the reader is re-initialized.
         */
        private String errorMessage = null;

        private CloseDeviceTask(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return closeDeviceInBackground(voids);
        }

        /**
         * Order matters: the device is closed first, then for the audio jack the audio resource is
         * released. The last helper that runs sets mCommManager to null, so later commands get a
         * null manager until initialize() supplies a new one.
         */
        protected Boolean closeDeviceInBackground(Void... voids) {
            closeDevice();
            if (getCommChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK)
                closeAudioResource();
            // Resetting the status makes isReady false as soon as teardown completes, before the
            // main-thread callback runs.
            deviceStatus = OpenDeviceResult.OPEN_DEVICE_FAILED;
            LogUtils.write(TAG, "CloseDeviceTask::doInBackground::deviceStatus::" + deviceStatus);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleCloseResult(result);
        }

        /**
         * Reports the disconnect and, on the audio jack, recovers from errors. The error text
         * reaches onError only while isHeadsetPluggedIn is true; otherwise only onDisconnected is
         * called. Re-initialization happens whenever an error message caused the close on
         * AUDIOJACK, whether or not a headset is plugged in.
         */
        protected void handleCloseResult(Boolean result) {
            LogUtils.write(TAG, "CloseDeviceTask::onPostExecute::isHeadsetPluggedIn::" + isHeadsetPluggedIn);

            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false , ( isHeadsetPluggedIn ? errorMessage : null  ) );

            // initialize receives the same context and status handler, so the registered handler
            // keeps getting status after the restart.
            if ( errorMessage != null && getCommChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK)
                initialize(context, currentDeviceStatusHandler);
        }

        @SuppressLint("NewApi")
        public void executeCloseDevice() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            } else {
                execute();
            }
        }
    }

    /**
     * Follows the same reuse rule as startOpenDeviceTask. The message reaches only a newly created
     * task, so while a close is RUNNING a second call is dropped together with its message.
     */
    protected void startCloseDeviceTask( final String message ) {
        if (closeDeviceTask == null || closeDeviceTask.getStatus() == AsyncTask.Status.FINISHED)
            closeDeviceTask = new CloseDeviceTask(message);

        if (closeDeviceTask.getStatus() == AsyncTask.Status.PENDING) {
            LogUtils.write(TAG, "CloseDeviceTask started");
            closeDeviceTask.executeCloseDevice();
        } else
            LogUtils.write(TAG, "CloseDeviceTask is already running");
    }

    @Override
    public boolean isReady() {
        return (deviceStatus == OpenDeviceResult.OPEN_DEVICE_SUCCESS);
    }

    /**
     * Activates the reader
     *
     * @param deviceToActivate - reader to activate
     * @return true if activation was successful else false
     */
    @Override
    public boolean activateDevice(Device deviceToActivate) {
        // Only records the reader and picks its channel; no connection is opened here. The device
        // must be non-null because its connection type is read. Any type other than
        // CommunicationType.AudioJack selects BLUETOOTH. The method always returns true.
        LogUtils.write(TAG, "activateReader");
        this.device = deviceToActivate;

        commChannel = (this.device.getConnectionType() == CommunicationType.AudioJack) ? CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK : CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH;

        return true;
    }

    @Override
    public List<Device> getAvailableDevices() {
        // Returns a new empty list on each call; nothing is discovered here.
        return new ArrayList<Device>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void generateBeep(DeviceResponseHandler responseHandler) {
        // Send pattern shared by most commands: wrap the caller's handler, build a LandiCommand
        // with the current mTimeout, and call openAndSend with shouldSetupConnection(), the
        // current manager, the device identifier and connectionHandler. The beep reply falls into
        // the default branch of CommandResponseHandler.onReceive, so the caller gets only Command
        // and ResponseCode.Success.
        final CommandCallback handler = new CommandResponseHandler(responseHandler);

        LandiCommand command = new LandiCommand(Command.GenerateBeep, getGenerateBeepCommand(), mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    /**
     * Sends FF810100000000 from getClearAIDsCommand; the reply takes the default branch and
     * carries only Command and ResponseCode.
     */
    @Override
    public void clearAIDSList(DeviceResponseHandler responseHandler) {
        final CommandCallback handler = new CommandResponseHandler(responseHandler);

        LandiCommand command = new LandiCommand(Command.ClearAIDsList, getClearAIDsCommand(), mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    /**
     * Sends FF810400000000 from getClearPublicKeysCommand; the reply is handled like the
     * clear-AIDs reply.
     */
    @Override
    public void clearPublicKeys(DeviceResponseHandler responseHandler) {
        final CommandCallback handler = new CommandResponseHandler(responseHandler);

        LandiCommand command = new LandiCommand(Command.ClearPublicKeys, getClearPublicKeysCommand(), mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    /**
     * Sends FF00000000 from getResetDeviceCommand; like the clear commands, a successful reply
     * carries only Command and ResponseCode.
     */
    @Override
    public void resetDevice(DeviceResponseHandler responseHandler) {
        final CommandCallback handler = new CommandResponseHandler(responseHandler);

        LandiCommand command = new LandiCommand(Command.ResetDevice, getResetDeviceCommand(), mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    /**
     * Method to get KSN from reader
     *
     * @param responseHandler - response handler that shall be invoked with the response data
     */
    @Override
    public void retrieveKSN(DeviceResponseHandler responseHandler) {
        // The RetrieveKSN branch of onReceive hex-encodes the whole reply into Parameter.KSN with
        // no further parsing.
        final CommandCallback handler = new CommandResponseHandler(responseHandler);

        LandiCommand command = new LandiCommand(Command.RetrieveKSN, getRetrieveKSNCommand(), mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    @Override
    public void revokePublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler) {
        // Builds its payload with getPublicKeyCommand, and the response is tagged RevokePulicKey;
        // the reply takes the default branch.
        final CommandCallback handler = new CommandResponseHandler(responseHandler);

        String cmd = this.getPublicKeyCommand(publicKey);


        LandiCommand command = new LandiCommand(Command.RevokePulicKey, cmd, mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    @Override
    public void setAmountDOL(List<Parameter> dolList, DeviceResponseHandler responseHandler) {
        // The list is stored before anything is sent, so later EMVStartTransaction and
        // EMVFinalApplicationSelection amount-DOL replies are parsed with it even if the reader
        // rejects this configuration.
        this.amountDOL = dolList;

        final CommandCallback handler = new CommandResponseHandler(responseHandler);

        // getConfigureDOLListCommand puts selector 00 for ConfigureAmountDOLData. The three
        // contact DOL setters differ only in that selector and in which field they store.
        String cmd = this.getConfigureDOLListCommand(Command.ConfigureAmountDOLData, dolList);

        LandiCommand command = new LandiCommand(Command.ConfigureAmountDOLData, cmd, mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    /**
     * Sets the command timeout value on the transaction manager object. For example, in the
     * case where a swipe is requested and the user refrains from swipe a card,
     * the timeout value should decide how long the transaction manager
     * object shall wait before timing out the transaction.
     *
     * @param commandTimeout - timeout value to be set on the transaction manager object
     */
    @Override
    public void setCommandTimeout(int commandTimeout) {
        // Affects only commands created after this call, because each LandiCommand receives
        // mTimeout when it is constructed.
        this.mTimeout = commandTimeout;
    }

    @Override
    public void setOnlineDOL(List<Parameter> paramList, DeviceResponseHandler responseHandler) {
        // Stored first for the same reason as in setAmountDOL: EMVTransactionData replies with
        // selector 01 are parsed against this list.
        this.onlineDOL = paramList;

        final CommandCallback handler = new CommandResponseHandler(responseHandler);

        String cmd = this.getConfigureDOLListCommand(Command.ConfigureOnlineDOLData, paramList);

        LandiCommand command = new LandiCommand(Command.ConfigureOnlineDOLData, cmd, mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    @Override
    public void setResponseDOL(List<Parameter> paramList, DeviceResponseHandler responseHandler) {
        // Used for EMVTransactionData selectors 00 and 02 and for EMVCompleteTransaction selector
        // 00.
        this.responseDOL = paramList;

        final CommandCallback handler = new CommandResponseHandler(responseHandler);

        String cmd = this.getConfigureDOLListCommand(Command.ConfigureResponseDOLData, paramList);

        LandiCommand command = new LandiCommand(Command.ConfigureResponseDOLData, cmd, mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    @Override
    public void setUserInterfaceOptions(DeviceResponseHandler responseHandler) {
        // Sends one fixed command string and takes no caller options; the option-taking overloads
        // further down answer not supported instead. The reply takes the default branch.
        final CommandCallback handler = new CommandResponseHandler(responseHandler);

        LandiCommand command = new LandiCommand(Command.ConfigureUserInterfaceOptions, "FF81060000063A980000000100", mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    @Override
    public void submitAIDList(Set<ApplicationIdentifier> entries, DeviceResponseHandler responseHandler) {
        // getAIDListCommand is the contactless builder called with CardType.ContactEMV, which puts
        // 00 in the card-type byte instead of 01.
        final CommandCallback handler = new CommandResponseHandler(responseHandler);

        String cmd = this.getAIDListCommand(entries);
        LandiCommand command = new LandiCommand(Command.SubmitAIDsList, cmd, mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    @Override
    public void submitContactlessAIDList(Set<ApplicationIdentifier> entries, DeviceResponseHandler responseHandler) {
        // Uses the same builder with CardType.ContactlessEMV, which gives the 01 card-type byte.
        final CommandCallback handler = new CommandResponseHandler(responseHandler);

        String cmd = this.getContactlessAIDListCommand(CardType.ContactlessEMV, entries);
        LandiCommand command = new LandiCommand(Command.SubmitContactlessAIDsList, cmd, mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    @Override
    public void enableContactless(DeviceResponseHandler responseHandler) {
        // Answers at once on the caller's thread with NOT_SUPPORTED_BY_READER, without
        // postResponseOnUiThread, and sends nothing. responseHandler must be non-null because it
        // is called directly.
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
        responseData.put(Parameter.Command, Command.EnableContactless);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    public void disableContactless(DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
        responseData.put(Parameter.Command, Command.DisableContactless);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
        responseData.put(Parameter.Command, Command.EnableFirmwareUpdateMode);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    public void setContactlessOnlineDOL(List<Parameter> paramList, DeviceResponseHandler responseHandler) {
        // Contactless DOLs cannot be configured here, so the list argument is ignored and
        // contactlessOnlineDOL keeps its value.
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
        responseData.put(Parameter.Command, Command.ConfigureContactlessOnlineDOLData);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    public void setContactlessResponseDOL(List<Parameter> paramList, DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
        responseData.put(Parameter.Command, Command.ConfigureContactlessResponseDOLData);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    /**
     * No-op: contactlessOnlineDOL is left unchanged, so contactless online replies are parsed
     * against whatever that field already holds.
     */
    @Override
    public void setExpectedContactlessOnlineDOL(List<Parameter> paramList) {

    }

    /**
     * No-op: contactlessResponseDOL is left unchanged for contactless response parsing.
     */
    @Override
    public void setExpectedContactlessResponseDOL(List<Parameter> paramList) {

    }

    @Override
    public void submitPublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler) {
        // getPublicKeyCommand frames the key's formatted string with its byte length; the reply
        // takes the default branch.
        final CommandCallback handler = new CommandResponseHandler(responseHandler);

        String cmd = this.getPublicKeyCommand(publicKey);
        LandiCommand command = new LandiCommand(Command.SubmitPublicKey, cmd, mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler) {
        // Replaces any earlier handler. Passing null silences status notifications, because
        // postDeviceStatusOnUiThread skips a null handler.
        currentDeviceStatusHandler = deviceStatusHandler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setExpectedAmountDOL(List<Parameter> amountDOL) {
        // Stores the list without sending anything, unlike setAmountDOL. parseDolResponse consumes
        // reply bytes in list order, so the order must match the reader's configuration or values
        // are read from the wrong offsets.
        this.amountDOL = amountDOL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setExpectedOnlineDOL(List<Parameter> onlineDOL) {
        // Store-only counterpart of setOnlineDOL; EMVTransactionData selector 01 replies are split
        // with this list.
        this.onlineDOL = onlineDOL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setExpectedResponseDOL(List<Parameter> responseDOL) {
        // Store-only counterpart of setResponseDOL; the contact response-DOL selectors of
        // EMVTransactionData and EMVCompleteTransaction use it.
        this.responseDOL = responseDOL;
    }

    @Override
    public void sendRawcommand(String commandHex, DeviceResponseHandler responseHandler) {
        // commandHex is sent exactly as given, with no framing. On success the RawCommand branch
        // stores the reply as a byte array in RawResponse; onError stores it as a hex string.
        LandiCommand command = new LandiCommand(Command.RawCommand, commandHex, mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, new CommandResponseHandler(responseHandler));
    }

    /**
     * Gets the reader capabilities
     *
     * @param responseHandler - response handler that shall be invoked with the response data
     */
    @Override
    public void getDeviceCapabilities(DeviceResponseHandler responseHandler) {
        // The ReadCapabilities branch stores the full reply as hex in TerminalCapabilities and
        // decodes the serial number from an offset that depends on the device type; see
        // parseReaderCapabilities.
        final CommandCallback handler = new CommandResponseHandler(responseHandler);

        LandiCommand command = new LandiCommand(Command.ReadCapabilities, getReadCapabilitiesCommand(), mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    @Override
    public void readVersion(DeviceResponseHandler responseHandler) {
        // parseReaderVersion reads fixed-width text fields, and a reply longer than 190 bytes is
        // read in the extended layout.
        final CommandCallback handler = new CommandResponseHandler(responseHandler);

        LandiCommand command = new LandiCommand(Command.ReadVersion, getReadVersionCommand(), mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    /**
     * Validates before sending. keyLength must be 0 or 1, both locators and the encrypted key must
     * be non-empty, and a check value is required only when keyLength is 1. For example, keyLength
     * 2 or an empty master locator posts InvalidParameters on the main thread and sends nothing.
     */
    @Override
    public void loadSessionKey(int keyLength, String sessionKeyLocator, String masterKeyLocator, String encryptedKey, String checkValue, String id, DeviceResponseHandler responseHandler) {
        // validate input parameters
        if (TextUtils.isEmpty(sessionKeyLocator) || keyLength < 0 || keyLength > 1 || TextUtils.isEmpty(masterKeyLocator) || TextUtils.isEmpty(encryptedKey) || (1 == keyLength && TextUtils.isEmpty(checkValue)) ) {
            EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
            responseData.put(Parameter.Command, Command.LoadSessionKey);
            responseData.put(Parameter.ResponseCode, ResponseCode.Error);
            responseData.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

            postResponseOnUiThread(responseHandler, responseData);
        } else {
            final CommandCallback handler = new CommandResponseHandler(responseHandler);

            // The checks above guarantee keyLength is 0 or 1, which getLoadSessionKeyCommand needs
            // to build its data string.
            String cmd = this.getLoadSessionKeyCommand(keyLength, sessionKeyLocator, masterKeyLocator, encryptedKey, checkValue, id);
            LandiCommand command = new LandiCommand(Command.LoadSessionKey, cmd, mTimeout);
            command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
        }
    }

    /**
     * Sends a command to the reader.
     *
     * @param commandData     - command data for transaction operation
     * @param responseHandler - response handler that shall be invoked with the response data
     */
    @Override
    public void sendCommand(Map<Parameter, Object> commandData, DeviceResponseHandler responseHandler) {

        // Checks mandatory parameters through CommandParameterRules, then dispatches on the
        // Command value. Only the five transaction commands in the switch send anything; for any
        // other Command the method returns without sending or answering, so the handler is never
        // called.
        LogUtils.write(TAG, "sendCommand");

        // Checked before dispatch, so a missing field is reported with its name in ErrorDetails
        // instead of producing an incomplete command string.
        Parameter missingParameter = CommandParameterRules.findMissingParameter(commandData);
        Command commandToSend = (Command) commandData.get(Parameter.Command);
        EnumMap<Parameter, Object> errorResponse = new EnumMap<Parameter, Object>(Parameter.class);

        if (missingParameter != null) {
            errorResponse.put(Parameter.Command, commandToSend);
            errorResponse.put(Parameter.ResponseCode, ResponseCode.Error);
            errorResponse.put(Parameter.ErrorCode, ErrorCode.MISSING_MANDATORY_PARAMETERS);
            errorResponse.put(Parameter.ErrorDetails, "Missing mandatory paramerter " + missingParameter.toString());

            postResponseOnUiThread(responseHandler, errorResponse);
            return;
        }

        LandiCommand command = null;
        String commandHex;
        switch (commandToSend) {
            case EMVTransactionStop:
                commandHex = getTransactionStopCommand(commandData);
                command = new LandiCommand(commandToSend, commandHex, mTimeout);
                command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, new CommandResponseHandler(responseHandler));
                break;
            case EMVStartTransaction:
                // Set before sending so cancelLastCommand can abort the wait for a card; any
                // reply, timeout or error clears it again.
                canCallCancelWait = true;
                commandHex = this.getTransactionCommand(commandData);
                command = new LandiCommand(commandToSend, commandHex, mTimeout);
                command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, new CommandResponseHandler(responseHandler));
                break;
            case EMVFinalApplicationSelection:
                // Final selection frames only the chosen ApplicationIdentifier hex, while the
                // other transaction steps serialize every rule-listed parameter through
                // getTransactionCommand.
                commandHex = getApplicationIdentifierCommand(commandData);
                command = new LandiCommand(commandToSend, commandHex, mTimeout);
                command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, new CommandResponseHandler(responseHandler));
                break;
            case EMVTransactionData:
                commandHex = getTransactionCommand(commandData);
                command = new LandiCommand(commandToSend, commandHex, mTimeout);
                command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, new CommandResponseHandler(responseHandler));
                break;
            case EMVCompleteTransaction:
                commandHex = getTransactionCommand(commandData);
                command = new LandiCommand(commandToSend, commandHex, mTimeout);
                command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, new CommandResponseHandler(responseHandler));
                break;
            default:
                break;
        }
    }

    /**
     * Stops the waiting for mag swipe command that was issued using waitForMagneticCardSwipe().
     */
    @Override
    public void stopWaitingForMagneticCardSwipe() {
        // Same as cancelLastCommand: both go through cancelWait, which does nothing unless a
        // transaction start or swipe is pending.
        cancelWait();
    }

    /**
     * Cancels the last command that was sent. The response handler that was passed in as part of the command will be invoked
     * with the cancellation response details.
     */
    @Override
    public void cancelLastCommand() {
        // The cancelled command's handler learns about it through onError. For transaction and
        // swipe commands, a library message containing "Cancel exchange success." yields
        // ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand.
        cancelWait();
    }

    /**
     * cancelExchange is called only while canCallCancelWait is true, so cancels outside a pending
     * start or swipe are ignored. The flag is not cleared here; the callback that ends the
     * exchange clears it.
     */
    private void cancelWait() {
        LogUtils.write(TAG, "cancelWait");
        if (canCallCancelWait) {
            mCommManager.cancelExchange();
        }
    }

    /**
     * Waits to read a swipe from the card reader. To halt this
     * command, call stopWaitingForMagneticCardSwipe()
     *
     * @param responseHandler - handles response from swipe
     */
    @Override
    public void waitForMagneticCardSwipe(DeviceResponseHandler responseHandler) {
        LogUtils.write(TAG, "startMagStripeTransaction");
        // Enables cancellation before the wait for a swipe starts; the reply callback clears it.
        canCallCancelWait = true;
        final CommandCallback handler = new CommandResponseHandler(responseHandler);

        // getReadMagStripeCommand yields FF03020003FFFF0000, and the reply is parsed by
        // parseReadMagneticCardDataCommandResponse.
        LandiCommand command = new LandiCommand(Command.WaitForMagneticCardSwipe, getReadMagStripeCommand(), mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    /**
     * Requests the encrypted data of the pending command and merges it into the given response data.
     *
     * @param pendingCommand - command whose response is being completed
     * @param responseData - response data collected so far
     * @param responseHandler - response handler that shall be invoked with the response data
     */
    private void requestEncryptedDataStatus(final Command pendingCommand, EnumMap<Parameter, Object> responseData, DeviceResponseHandler responseHandler) {
        // The private constructor keeps the first command and its parsed data, so the
        // EncryptedDataStatus reply can be reported under the original Command with both sets of
        // fields. Both callers have just stamped the interaction time, so shouldSetupConnection is
        // false and the follow-up passes false to openAndSend.
        final CommandCallback handler = new CommandResponseHandler(pendingCommand, responseData, responseHandler);

        LandiCommand command = new LandiCommand(Command.EncryptedDataStatus, getEncryptedDataStatusCommand(), mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    /**
     * Delivers a status on the main thread: directly when already there, otherwise posted through
     * a main-looper Handler. An error message takes precedence over connected and yields
     * onDisconnected followed by onError. Without a message, true selects onConnected and false
     * selects onDisconnected.
     */
    protected void postDeviceStatusOnUiThread(final DeviceStatusHandler statusHandler, final boolean connected, final String errorMessage) {
        if (statusHandler != null) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                if (errorMessage == null) {
                    if (connected) {
                        statusHandler.onConnected();
                    } else {
                        statusHandler.onDisconnected();
                    }
                } else {
                    statusHandler.onDisconnected();
                    statusHandler.onError(errorMessage);
                }
            } else {
                // A new Handler bound to the main looper is created per call, and the final
                // parameters carry their values into the Runnable.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorMessage == null) {
                            if (connected) {
                                statusHandler.onConnected();
                            } else {
                                statusHandler.onDisconnected();
                            }
                        } else {
                            statusHandler.onDisconnected();
                            statusHandler.onError(errorMessage);
                        }
                    }
                });
            }
        }
    }

    /**
     * Posts the map itself, not a copy, so a caller must not change it after posting. On the main
     * thread the handler runs before this method returns; otherwise it runs later from the main
     * queue.
     */
    protected void postResponseOnUiThread(final DeviceResponseHandler responseHandler, final EnumMap<Parameter, Object> responseData) {
        if (responseHandler != null) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                responseHandler.onResponse(responseData);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (responseHandler != null) {
                            responseHandler.onResponse(responseData);
                        }
                    }
                });
            }
        }
    }

    /**
     * Package-private progress version of postResponseOnUiThread with the same thread rule. A null
     * handler, as left after a final reply, drops the progress.
     */
    void postProgressOnUiThread(final DeviceResponseHandler responseHandler, final ProgressMessage progressMessage, final String message) {
        if (responseHandler != null) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                responseHandler.onProgress(progressMessage, message);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (responseHandler != null) {
                            responseHandler.onProgress(progressMessage, message);
                        }
                    }
                });
            }
        }
    }

    /**
     * Raises the music stream volume to its maximum.
     */
    protected void raiseVolume() {
        // Issues one ADJUST_RAISE step for each level below the maximum on STREAM_MUSIC. For
        // example, a maximum of 15 and a current level of 9 gives 6 raises, and at maximum the
        // loop does not run. context must be set.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int steps = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        for (int i = 0; i < steps; i++) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
        }
    }

    /**
     * One instance per sent command, acting as its CommandCallback. After it posts a final
     * response or timeout it nulls responseHandler, so later callbacks on the same instance post
     * nothing. The private constructor also carries a pending Command and partial response, so the
     * EncryptedDataStatus follow-up can finish the first command's answer.
     */
    class CommandResponseHandler implements CommandCallback {

        private DeviceResponseHandler responseHandler;
        private Command command;
        /**
         * Partial response of the first command while this instance handles its
         * EncryptedDataStatus follow-up; null for an ordinary command.
         */
        private EnumMap<Parameter, Object> responseData = null;

        private CommandResponseHandler(final Command command, EnumMap<Parameter, Object> responseData, DeviceResponseHandler responseHandler) {
            this.responseHandler = responseHandler;
            this.command = command;
            this.responseData = responseData;
        }

        CommandResponseHandler(DeviceResponseHandler responseHandler) {
            this(null, null, responseHandler);
        }

        @Override
        public void onSend(Command command, String messageDescription) {
            LogUtils.write(TAG, "LandiCommandHandler::onCaseSent::Command::" + command.toString() + "::message::" + messageDescription);

            if (responseHandler != null) {
                switch (command) {
                    case EMVStartTransaction:
                        postProgressOnUiThread(responseHandler, ProgressMessage.PleaseInsertCard, " Command " + command.toString() + " sent. Please Insert Card after beep.");
                        break;
                    case WaitForMagneticCardSwipe:
                        postProgressOnUiThread(responseHandler, ProgressMessage.WaitingforCardSwipe, " Command " + command.toString() + " sent. Please swipe the card.");
                        break;
                    case EMVTransactionStop:
                        postProgressOnUiThread(responseHandler, ProgressMessage.PleaseRemoveCard, " Command " + command.toString() + " sent. Please remove Card after beep.");
                        break;
                    default:
                        postProgressOnUiThread(responseHandler, ProgressMessage.CommandSent, " Command " + command.toString() + " sent. Waiting for response.");
                        break;
                }
            }
        }

        @Override
        public void onTimeout(Command command, String message) {
            LogUtils.write(TAG, "LandiCommandHandler::onCaseTimeout::Command::" + command.toString() + "::message::" + message);
            canCallCancelWait = false;
            EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
            responseData.put(Parameter.Command, command);
            responseData.put(Parameter.ResponseCode, ResponseCode.Error);
            responseData.put(Parameter.ErrorCode, ErrorCode.ReaderTimeout);

            postResponseOnUiThread(responseHandler, responseData);
            responseHandler = null;
        }

        @Override
        public void onProgress(Command command, ProgressMessage pgsMessage, String message) {
            // Forwards library progress to the caller; once responseHandler is null, the progress
            // is dropped.
            LogUtils.write(TAG, "LandiCommandHandler::onToast::Command::" + command.toString() + "::message::" + message);
            postProgressOnUiThread(responseHandler, pgsMessage, message);
        }

        @Override
        public void onReceive(Command command, byte[] responseBytes) {

            if (LogUtils.isEnabled()) {
                if (responseBytes != null && responseBytes.length > 0) {
                    LogUtils.write(TAG, "LandiCommandHandler::onSuccess::Command::" + command.toString() + "::message::" + ByteUtil.bytesToHex(responseBytes));
                } else {
                    LogUtils.write(TAG, "LandiCommandHandler::onSuccess::Command::" + command.toString());
                }
            }
            canCallCancelWait = false;
            setLastSuccessfulInteractionTimestamp();
            EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);

            responseData.put(Parameter.Command, command);
            responseData.put(Parameter.ResponseCode, ResponseCode.Success);

            // For the follow-up reply the first command's data is merged in, which also restores
            // its Command and ResponseCode entries, including an Error left by
            // handleErrorResponse.
            if (Command.EncryptedDataStatus == command && this.responseData != null) {
                responseData.putAll(this.responseData);
                LogUtils.write(TAG, responseData);
            }

            // Transaction replies are parsed against the stored DOL lists. A list of applications
            // is returned at once; every other reply type, including magnetic data and UNKNOWN,
            // waits for the encrypted-data follow-up.
            switch (command) {
                case EMVStartTransaction:
                case EMVTransactionData:
                case EMVCompleteTransaction:
                case EMVFinalApplicationSelection:
                    responseData.putAll(parseTransactionResponse(command, amountDOL, responseDOL, onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, responseBytes));
                    ResponseType responseType = (ResponseType) responseData.get(Parameter.ResponseType);
                    if (ResponseType.LIST_OF_AIDS == responseType) {
                        postResponseOnUiThread(responseHandler, responseData);
                        responseHandler = null;
                    } else {
                        // This instance does not null its handler here; the follow-up handler gets
                        // the same DeviceResponseHandler and is the one that answers.
                        requestEncryptedDataStatus(command, responseData, responseHandler);
                    }
                    break;
                // Swipe replies are tagged MAGNETIC_CARD_DATA. For DeviceType.RP100x the encrypted
                // track is packed from this reply and answered at once; other types announce
                // SwipeDetected and fetch the encrypted data first.
                case WaitForMagneticCardSwipe:
                    responseData.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
                    responseData.putAll(parseReadMagneticCardDataCommandResponse(responseBytes));
                    if (getType() == DeviceType.RP100x) {
                        packEncryptedTrack(responseData);
                        postResponseOnUiThread(responseHandler, responseData);
                        responseHandler = null;
                    } else {
                        postProgressOnUiThread(responseHandler, ProgressMessage.SwipeDetected, "Card swipe detected. Sending encrypted data status command...");
                        requestEncryptedDataStatus(command, responseData, responseHandler);
                    }
                    break;
                case RawCommand:
                    responseData.put(Parameter.RawResponse, responseBytes);
                    postResponseOnUiThread(responseHandler, responseData);
                    responseHandler = null;
                    break;
                case ReadVersion:
                     responseData.putAll(parseReaderVersion(responseBytes));
                     postResponseOnUiThread(responseHandler, responseData);
                     responseHandler = null;
                     break;
                // Reached through the handler built in requestEncryptedDataStatus, which carries
                // partial data, so this.responseData is set. The response is reported under the
                // first command. FormatID depends on the first reply's type: 77 for the DOL types,
                // 99 for magnetic data, and none for other types.
                case EncryptedDataStatus:
                    ResponseType type = (ResponseType) this.responseData.get(Parameter.ResponseType);
                    responseData.put(Parameter.Command, this.command);
                    switch (type) {
                        case CONTACT_AMOUNT_DOL:
                        case CONTACT_RESPONSE_DOL:
                        case CONTACT_ONLINE_DOL:
                        case CONTACTLESS_ONLINE_DOL:
                        case CONTACTLESS_RESPONSE_DOL:
                            responseData.put(Parameter.FormatID, "77");
                            break;
                        case MAGNETIC_CARD_DATA:
                            responseData.put(Parameter.FormatID, "99");
                            break;
                        default:
                            break;
                    }
                    // KSN and EncryptedTrack are added before packing, because packEncryptedTrack
                    // reads EncryptedTrack and FormatID from this map.
                    responseData.putAll(parseEncryptedDataStatusCommandResponse(responseBytes));
                    packEncryptedTrack(responseData);
                    postResponseOnUiThread(responseHandler, responseData);
                    responseHandler = null;
                    break;
                case ReadCapabilities:
                    responseData.putAll(parseReaderCapabilities(responseBytes));
                    postResponseOnUiThread(responseHandler, responseData);
                    responseHandler = null;
                    break;
                case RetrieveKSN:
                    responseData.put(Parameter.KSN, ByteUtil.bytesToHex(responseBytes));
                    postResponseOnUiThread(responseHandler, responseData);
                    responseHandler = null;
                    break;
                case KeyPadControl:
                    // The keypad control's PIN type decides the layout. A TDES block reply is
                    // split into pin block, KSN and an optional MAC, while a master-session reply
                    // is kept whole. With no keypad control, or another type, only Command and
                    // ResponseCode are posted.
                    if (getKeypadControl() != null && getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.TDES_BLOCK_PIN) {
                        String pinBlock = ByteUtil.bytesToHex(responseBytes);
                        responseData.putAll(parseEncryptedPinBlock(pinBlock));
                    }
                    if (getKeypadControl() != null && getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.MASTER_SESSION_PIN) {
                            String isoPinBlock = ByteUtil.bytesToHex(responseBytes);
                            responseData.putAll(parseIsoPinBlock(isoPinBlock));
                    }
                    postResponseOnUiThread(responseHandler, responseData);
                    responseHandler = null;
                    break;
                case BatteryInfo:
                    // The whole reply is converted by HexUtils.byteArrayToInt and stored as
                    // BatteryLevel.
                    int batteryLevel = HexUtils.byteArrayToInt(responseBytes);
                    responseData.put(Parameter.BatteryLevel, batteryLevel);
                    postResponseOnUiThread(responseHandler, responseData);
                    responseHandler = null;
                    break;
                case DeviceStatistics:
                    responseData.putAll(parseDeviceStatistics(responseBytes));
                    postResponseOnUiThread(responseHandler, responseData);
                    responseHandler = null;
                    break;
                default:
                    postResponseOnUiThread(responseHandler, responseData);
                    responseHandler = null;
                    break;
            }
        }

        /**
         * Finishes a failed transaction or swipe. The library's cancel text is matched as a
         * substring to report a cancellation and end the exchange. Any other error still requests
         * encrypted data status with this error map as the partial data, so the merged answer
         * keeps ResponseCode.Error alongside the encrypted fields.
         */
        private void handleErrorResponse(
                EnumMap<Parameter, Object> responseData, String message,
                Command command) {
            if (message != null && message.contains("Cancel exchange success.")) {
                responseData.put(Parameter.ErrorCode, ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand);
                postResponseOnUiThread(responseHandler, responseData);
                responseHandler = null;
            } else {
                requestEncryptedDataStatus(command, responseData, responseHandler);
            }
        }

        @Override
        public void onError(Command command, ErrorCode errorCode, String message, byte[] responseBytes) {

            if (LogUtils.isEnabled()) {
                if (responseBytes != null && responseBytes.length > 0) {
                    LogUtils.write(TAG, "LandiCommandHandler::onError::Command::" + command.toString() + "::errorCode::" + errorCode + "::message::" + message + "::response::" + ByteUtil.bytesToHex(responseBytes));
                } else {
                    LogUtils.write(TAG, "LandiCommandHandler::onError::Command::" + command.toString() + "::errorCode::" + errorCode + "::message::" + message);
                }
            }
            canCallCancelWait = false;

            // Stamped on errors too, so a chained EncryptedDataStatus request sent from
            // handleErrorResponse passes false to openAndSend.
            setLastSuccessfulInteractionTimestamp();

            EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);


            if (Command.EncryptedDataStatus == command && this.responseData != null) {
                responseData.put(Parameter.Command, this.command);
                responseData.putAll(this.responseData);
            }

            if (Command.EncryptedDataStatus != command) {
                responseData.put(Parameter.Command, command);
                responseData.put(Parameter.ResponseCode, ResponseCode.Error);
                responseData.put(Parameter.ErrorCode, errorCode);
            }

            // These conditions close the connection. The caller is answered first, then
            // CloseDeviceTask runs, and on the audio jack it re-initializes because the message is
            // non-null.
            if (message.startsWith("Bluetooth channel disconnected") || message.startsWith("No device detected") || ErrorCode.CardReaderNotConnected == errorCode) {
                postResponseOnUiThread(responseHandler, responseData);
                responseHandler = null;
                startCloseDeviceTask(message);
            } else {
                switch (command) {
                    case EMVStartTransaction:
                    case EMVTransactionData:
                    case EMVCompleteTransaction:
                    case EMVFinalApplicationSelection:
                        // Parse failures are logged, the error fields set above stay in place, and
                        // the flow continues to handleErrorResponse.
                        try {
                            responseData.putAll(parseTransactionResponse(command, amountDOL, responseDOL, onlineDOL, contactlessResponseDOL, contactlessOnlineDOL, responseBytes));
                        } catch (Exception e) {
                            LogUtils.write(TAG,  e);
                        }
                        handleErrorResponse(responseData, message, command);
                        break;
                    case WaitForMagneticCardSwipe:
                        responseData.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
                        responseData.putAll(parseReadMagneticCardDataCommandResponse(responseBytes));
                        handleErrorResponse(responseData, message, command);
                        break;
                    case RawCommand:
                        responseData.put(Parameter.RawResponse, ByteUtil.bytesToHex(responseBytes));
                        postResponseOnUiThread(responseHandler, responseData);
                        responseHandler = null;
                        break;
                    default:
                        postResponseOnUiThread(responseHandler, responseData);
                        responseHandler = null;
                        break;
                }
            }
        }
    }



    /**
     * Updated only by HeadsetPlugStateReceiver. It starts false, so until a plug broadcast arrives
     * CloseDeviceTask reports no error text.
     */
    private boolean isHeadsetPluggedIn = false;
    /**
     * Reads the state extra of ACTION_HEADSET_PLUG. A value of 0 marks unplugged; 1 marks plugged
     * and, once initialized, starts an open. A missing extra (-1) or any other value is ignored.
     * Unplugging does not close anything here.
     */
    private class HeadsetPlugStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        LogUtils.write(TAG, "Headset is unplugged");
                        isHeadsetPluggedIn = false;
                        break;
                    case 1:
                        LogUtils.write(TAG, "Headset is plugged");
                        isHeadsetPluggedIn = true;
                        if (isInitialized)
                            startOpenDeviceTask();
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Handles the connection callbacks of the communication manager.
     */
    private class ConnectionCallback implements CommunicationCallBack {

        /**
         * Library-level callback shared by all exchanges. It only logs, stamps the interaction
         * time when data arrives and turns connection errors into a close.
         */
        @Override
        public void onReceive(byte[] responseBytes) {
            LogUtils.write(TAG, "LandiReaderConnectionHandler::onReceive::");
            setLastSuccessfulInteractionTimestamp();
            // The bytes are parsed only for logging; a parse failure is logged and affects nothing
            // else.
            try {
                LandiResponse landiResponse = new LandiResponse(responseBytes);
                if (landiResponse.isSuccess()) {
                    LogUtils.write(TAG, "LandiReaderConnectionHandler::onReceive::" + landiResponse.getDataHex());
                } else {
                    LogUtils.write(TAG, "LandiReaderConnectionHandler::onReceive::"  + landiResponse.getStatus());
                }
            } catch (Exception e ) {
                LogUtils.write(TAG, e);
            }
        }

        @Override
        public void onSendOK() {
            LogUtils.write(TAG, "LandiReaderConnectionHandler::onSendOK::");
        }

        @Override
        public void onProgress(byte[] progressBytes) {
            LogUtils.write(TAG, "LandiReaderConnectionHandler::onProgress::" + ByteUtil.bytesToHex(progressBytes));
        }

        @Override
        public void onError(int errorCode, String msg) {
            // Every library error closes the connection with its message, and on the audio jack
            // the close also re-initializes the reader.
            LogUtils.write(TAG, "LandiReaderConnectionHandler::onError::" + ErrorCode.getEnum(errorCode) + "::message::"  + msg);
            startCloseDeviceTask( msg );
        }

        @Override
        public void onTimeout() {
            // Only logged; no close or status change follows.
            LogUtils.write(TAG, "LandiReaderConnectionHandler::onTimeout::");
        }
    }

    /**
     * Null while no reader is activated; the value is passed to every openAndSend.
     */
    protected String getActivatedDeviceIdentifier() {
        if (device != null) {
            return device.getIdentifier();
        }
        return null;
    }

    /**
     * Concatenates to FF810100000000; getClearPublicKeysCommand has the same shape and differs
     * only in its third byte.
     */
    private String getClearAIDsCommand() {

        final StringBuilder builder = new StringBuilder();

        builder.append("FF8101");

        builder.append("00");

        builder.append("0000");

        builder.append("00");

        return builder.toString();
    }

    private String getClearPublicKeysCommand() {

        final StringBuilder builder = new StringBuilder();

        builder.append("FF8104");

        builder.append("00");

        builder.append("0000");

        builder.append("00");

        return builder.toString();
    }

    /**
     * The fixed strings in this group are built from their pieces: the beep gives FF0A000000,
     * battery status FF88000000 and device statistics FF88010000.
     */
    protected String getGenerateBeepCommand() {

        final StringBuilder builder = new StringBuilder();

        builder.append("FF0A");

        builder.append("00");

        builder.append("0000");

        return builder.toString();
    }

    protected String getBatteryStatusCommand() {

        final StringBuilder builder = new StringBuilder();

        builder.append("FF88");

        builder.append("00");

        builder.append("0000");

        return builder.toString();
    }

    protected String getDeviceStatisticsCommand() {

        final StringBuilder builder = new StringBuilder();

        builder.append("FF88");

        builder.append("01");

        builder.append("0000");

        return builder.toString();
    }

    /**
     * Gives FF00020000; read version (FF00010000) and reset (FF00000000) share the FF00 prefix and
     * differ only in the next byte.
     */
    protected String getReadCapabilitiesCommand() {

        final StringBuilder builder = new StringBuilder();

        builder.append("FF00");

        builder.append("02");

        builder.append("0000");

        return builder.toString();
    }

    protected String getReadMagStripeCommand() {

        final StringBuilder builder = new StringBuilder();

        builder.append("FF03");

        builder.append("02");

        builder.append("0003FFFF0000");

        return builder.toString();
    }

    private String getReadVersionCommand() {

        final StringBuilder builder = new StringBuilder();

        builder.append("FF00");

        builder.append("01");

        builder.append("0000");

        return builder.toString();
    }

    private String getResetDeviceCommand() {

        final StringBuilder builder = new StringBuilder();

        builder.append("FF00");

        builder.append("00");

        builder.append("0000");

        return builder.toString();
    }

    /**
     * Concatenates to FF8500050008000000010000000000, which is 15 bytes.
     */
    private String getRetrieveKSNCommand() {

        final StringBuilder builder = new StringBuilder();

        builder.append("FF85");
        builder.append("00050008");
        builder.append("0000");
        builder.append("00010000" + "000000");

        return builder.toString();
    }

    /**
     * Gives FF84000000; requestEncryptedDataStatus sends it after transaction and swipe replies.
     */
    private String getEncryptedDataStatusCommand() {

        final StringBuilder builder = new StringBuilder();

        builder.append("FF84");

        builder.append("00");

        builder.append("0000");

        return builder.toString();
    }

    /**
     * Gives FF88020100 when contactless EMV is supported and FF88020000 otherwise.
     */
    protected String getEnableContactlessCommand(boolean isContactlessEMVSupported) {
        final StringBuilder builder = new StringBuilder();

        builder.append("FF8802");
        if (isContactlessEMVSupported) {
            builder.append("01");
        } else {
            builder.append("00");
        }
        builder.append("00");

        return builder.toString();

    }

    /**
     * Gives FF89020000.
     */
    protected String getEnableFirmwareUpdateCommand() {

        final StringBuilder builder = new StringBuilder();

        builder.append("FF89");

        builder.append("02");

        builder.append("0000");

        return builder.toString();
    }

    /**
     * Frames a DOL list as FF81, 07, a selector for the DOL kind, a four-hex-digit byte count of
     * the list, the list entries (tag plus a one-byte maximum length), and a closing 00. Maximum
     * lengths above 255 are written as FF. Example: two parameters with 4-digit tags and maximum
     * lengths 6 and 300 give a 12-character list, or 6 bytes, so ConfigureOnlineDOLData yields
     * FF810701, 0006, the list and then 00. Commands outside the five kinds return null.
     */
    protected String getConfigureDOLListCommand(Command command, List<Parameter> parameters) {
        StringBuilder builder = new StringBuilder();

        StringBuilder dolListBuilder = new StringBuilder();

        builder.append("FF81");

        builder.append("07");

        for (Parameter parameter : parameters) {
            String tag = parameter.getTagString();
            dolListBuilder.append(tag);
            if (parameter.getMaxLegth() > 255) {
                dolListBuilder.append("FF");
            } else {
                dolListBuilder.append(String.format("%02X", parameter.getMaxLegth()));
            }
        }
        switch (command) {
            case ConfigureAmountDOLData:
                builder.append("00");
                break;
            case ConfigureOnlineDOLData:
                builder.append("01");
                break;
            case ConfigureResponseDOLData:
                builder.append("02");
                break;
            case ConfigureContactlessResponseDOLData:
                builder.append("03");
                break;
            case ConfigureContactlessOnlineDOLData:
                builder.append("04");
                break;
            default:
                return null;
        }
        // Halving the hex length gives bytes, which assumes every tag string has an even number of
        // digits; an empty list gives 0000.
        builder.append(String.format("%04X", dolListBuilder.length() / 2));

        builder.append(dolListBuilder);

        builder.append("00");

        LogUtils.write(TAG, "getConfigureDOLListCommand::" + builder.toString());

        return builder.toString();
    }

    /**
     * Frames the AID hex with its byte count: a 14-digit AID gives FF8112000007, then the AID,
     * then 00. The AID must be present as a String, because its length is read.
     */
    private String getApplicationIdentifierCommand(Map<Parameter, Object> data) {
        String aid = (String) data.get(Parameter.ApplicationIdentifier);
        return "FF811200" + String.format("%04X", aid.length() / 2) + aid + "00";
    }

    /**
     * Creates the command for sending a list of application identifiers to the reader
     *
     * @param applicationIdentifiers - list of application identifiers
     * @return the command string
     */
    private String getAIDListCommand(Set<ApplicationIdentifier> applicationIdentifiers) {
       return this.getContactlessAIDListCommand(CardType.ContactEMV, applicationIdentifiers);
    }

    /**
     * Frames AID entries as FF81, 00, a card-type byte (01 for contactless, 00 otherwise), a byte
     * count, the data and a closing 00. The data is a two-digit entry count followed by each
     * entry's formatted string. Example: two entries of 10 hex digits each give 22 data digits, or
     * 11 bytes, so the length is 000B. Entry order follows the Set's iteration order, and an empty
     * set sends count 00 with length 0001.
     */
    private String getContactlessAIDListCommand(CardType cardType, Set<ApplicationIdentifier> applicationIdentifiers) {
        final StringBuilder builder = new StringBuilder();

        final StringBuilder data = new StringBuilder();

        builder.append("FF81");
        builder.append("00");

        if (cardType == CardType.ContactlessEMV) {
            builder.append("01");
        }else {
            builder.append("00");
        }

        data.append(String.format("%02X", applicationIdentifiers.size()));

        for (ApplicationIdentifier applicationIdentifier : applicationIdentifiers) {
            data.append(applicationIdentifier.getFormattedString());
        }

        builder.append(String.format("%04X", data.length() / 2));

        builder.append(data);

        builder.append("00");

        return builder.toString();
    }

    /**
     * Writes FF810200, the key's byte count in four hex digits, the key's formatted hex and then
     * 00; a 100-digit key gives length 0032.
     */
    private String getPublicKeyCommand(PublicKey publicKey) {

        final StringBuilder builder = new StringBuilder();

        final String publicKeyStr = publicKey.getFormattedString();

        builder.append("FF810200");

        builder.append(String.format("%04X", publicKeyStr.length() / 2));

        builder.append(publicKeyStr);

        builder.append("00");

        return builder.toString();
    }

    /**
     * Serializes the parameters named by the command's rules, in rule order, as tag, length and
     * value; the Command entry and absent values are skipped. Values are written with toString and
     * treated as hex, so their byte length is half the string length, written in two digits up to
     * 255 and in four above. Example: a 12-digit amount gets length 06. Only EMVStartTransaction,
     * EMVTransactionData and EMVCompleteTransaction get a header; any other command returns null.
     */
    private String getTransactionCommand(Map<Parameter, Object> commandData) {
        StringBuilder builder = new StringBuilder();

        StringBuilder data = new StringBuilder();

        Command commandToSend = (Command) commandData.get(Parameter.Command);

        for (ParameterRule parameterRule : CommandParameterRules.getRules(commandToSend)) {
            Parameter parameter = parameterRule.getParameter();
            Object tagValue = commandData.get(parameter);
            if (parameter != null && parameter != Parameter.Command && tagValue != null) {
                data.append(parameter.getTagString());
                int tagLength = tagValue.toString().length() / 2;
                if (tagLength > 255) {
                    data.append(String.format("%04X", tagLength));
                } else {
                    data.append(String.format("%02X", tagLength));
                }
                data.append(tagValue);
            }
        }
        switch (commandToSend) {
            case EMVStartTransaction:
                builder.append("FF8110");
                builder.append("00");
                break;
            case EMVTransactionData:
                builder.append("FF8113");
                builder.append("00");
                break;
            case EMVCompleteTransaction:
                builder.append("FF8115");
                builder.append("00");
                break;
            default:
                return null;
        }
        // The outer length counts the serialized data bytes; with nothing to send it is 0000.
        builder.append(String.format("%04X", data.length() / 2));
        builder.append(data);
        builder.append("00");

        LogUtils.write(TAG, "getTransactionCommand::" + commandToSend.toString() + "::" + builder.toString());

        return builder.toString();
    }

    /**
     * Uses the same tag-length-value serialization behind a fixed FF811600 header, except that the
     * two-byte length starts above 127 bytes: a 128-byte value gets 0080 and a 127-byte one gets
     * 7F. With no values the result is FF811600000000.
     */
    private String getTransactionStopCommand(Map<Parameter, Object> commandData) {
        StringBuilder builder = new StringBuilder();

        StringBuilder data = new StringBuilder();

        Command commandToSend = (Command) commandData.get(Parameter.Command);

        builder.append("FF811600");

        for (ParameterRule parameterRule : CommandParameterRules.getRules(commandToSend)) {
            Parameter parameter = parameterRule.getParameter();
            Object tagValue = commandData.get(parameter);
            if (parameter != null && parameter != Parameter.Command && tagValue != null) {
                data.append(parameter.getTagString());
                int tagLength = tagValue.toString().length() / 2;
                if (tagLength > 127) {
                    data.append(String.format("%04X", tagLength));
                } else {
                    data.append(String.format("%02X", tagLength));
                }
                data.append(tagValue);
            }
        }
        builder.append(String.format("%04X", data.length() / 2));
        if (data.length() > 0)
            builder.append(data);
        builder.append("00");

        LogUtils.write(TAG, "getTransactionStopCommand::" + builder.toString());

        return builder.toString();
    }

    /**
     * Returns a hexadecimal string representing the Load Session Key Command
     *
     * @param keyLength - key length option, 0 or 1
     * @param sessionKeyIndex - locator of the session key
     * @param masterKeyIndex - locator of the master key
     * @param encryptedKey - the encrypted session key
     * @param checkValue - the check value, only sent when the option is 1
     * @param keyId - key id, "00000000" when empty
     * @return the command string
     */
    private String getLoadSessionKeyCommand(
            int keyLength, String sessionKeyIndex, String masterKeyIndex, String encryptedKey , String checkValue,
            String keyId) {

        StringBuilder builder = new StringBuilder();

        builder.append("FF8701");

        String data = null;
        // An empty or null key id becomes eight zero digits, so the id field is never empty.
        if (TextUtils.isEmpty(keyId)) {
            keyId = "00000000";
        }
        // keyLength 1 inserts the check value before the id. Any other value would leave data
        // null, which loadSessionKey prevents by validating first.
        if (keyLength == 0) {
            data = String.format("%s%s%s%s%s%s", sessionKeyIndex, "00000000", masterKeyIndex, "00000000", encryptedKey, keyId);
        } else if (keyLength == 1) {
            data = String.format("%s%s%s%s%s%s%s", sessionKeyIndex, "00000000", masterKeyIndex, "00000000", encryptedKey, checkValue, keyId);
        }

        // Example: keyLength 0, locators 01 and 02, a 32-digit key and an empty id give 60 data
        // digits, or 30 bytes. The header therefore continues with 00 and 001E, followed by the
        // data and the closing 00.
        builder.append(String.format("%02X%04X%s", keyLength, data.length() / 2, data)).append("00");

        return builder.toString();
    }

    /**
     * Reads one track record at currIndex and returns where the next one starts. The layout is a
     * track number byte, two flag bytes that must both be 00 for the track to be used, a two-byte
     * big-endian length, and then the data. Example: 02 00 00 00 03 AA BB CC stores Track2Data
     * AABBCC and returns currIndex plus 8. A skipped track returns the index just past its five
     * header bytes; an unknown number or any exception returns an index at or past the end, which
     * stops the caller.
     */
    private int parseTrackData(byte[] responseBytes, int currIndex, EnumMap<Parameter, Object> responseData) {
        int currTrackIndex = currIndex;
        try {
            int trackNumber = responseBytes[currTrackIndex++];
            boolean availableFlag = responseBytes[currTrackIndex] == 0x00 && responseBytes[currTrackIndex + 1] == 0x00;
            currTrackIndex += 2;
            int trackLength = ((responseBytes[currTrackIndex++] & 0xFF) * 256) + (responseBytes[currTrackIndex++] & 0xFF);
            if (availableFlag && trackLength > 0 && (currTrackIndex + trackLength) <= responseBytes.length) {
                byte[] trackBytes = new byte[trackLength];
                for (int i = 0; i < trackBytes.length; i++) {
                    trackBytes[i] = responseBytes[currTrackIndex + i];
                }

                switch (trackNumber) {
                    case 1:
                        responseData.put(Parameter.Track1Data, ByteUtil.bytesToHex(trackBytes));
                        break;
                    case 2:
                        responseData.put(Parameter.Track2Data, ByteUtil.bytesToHex(trackBytes));
                        break;
                    case 3:
                        responseData.put(Parameter.Track3Data, ByteUtil.bytesToHex(trackBytes));
                        break;
                    case 4:
                        responseData.put(Parameter.VirtualTrackData, ByteUtil.bytesToHex(trackBytes));
                        break;
                    default:
                        // unknown track ends the parsing
                        currTrackIndex = responseBytes.length;
                        break;
                }

                currTrackIndex += trackLength;
            }
        } catch (Exception e) {
            LogUtils.write("Exception",  e.getMessage());
            currTrackIndex = responseBytes.length;
        }
        return currTrackIndex;

    }

    private EnumMap<Parameter, Object> parseMagneticStripeData(byte[] responseBytes) {
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
        // Starts at 1 because byte 0 is the reply-type selector (02) that made
        // parseTransactionResponse choose this parser.
        int currIndex = 1;

        try {
            int dataLength = responseBytes.length;
            while (currIndex < dataLength) {
                currIndex = parseTrackData(responseBytes, currIndex, responseData);
            }
            responseData.put(Parameter.CardType, CardType.MagneticStripe);
            responseData.put(Parameter.FormatID, "99");
            addTrackDerivedFields(responseData);
        } catch (Exception ex) {
            LogUtils.write(TAG, ex);
            responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return responseData;
    }

    /**
     * Processes the response of the read magnetic stripe command
     *
     * @param responseBytes - response bytes to parse
     * @return response data in a map/dictionary format
     */
    protected EnumMap<Parameter, Object> parseReadMagneticCardDataCommandResponse(byte[] responseBytes) {
        // The layout is a status byte, where 00 means read, then a two-byte big-endian length and
        // the data. This repeats for tracks 1, 2 and 3 and the virtual track; each later track is
        // read only if bytes remain and its status is 00. Track 1 bytes are shifted up by 0x20 and
        // tracks 2 and 3 by 0x30, so a track 1 byte 0x21 becomes 0x41. Virtual track bytes are
        // kept as they are.
        int currIndex = 0;
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);


        try {
            int dataLength = responseBytes.length;
            if (responseBytes[currIndex++] == 0x00) {
                //track 1
                int track1Len = ((responseBytes[currIndex++] & 0xFF) * 256) + (responseBytes[currIndex++] & 0xFF);
                byte[] track1Bytes = new byte[track1Len];
                for (int i = 0; i < track1Len; i++) {
                    track1Bytes[i] = (byte) (responseBytes[currIndex++] + 0x20);
                }
                responseData.put(Parameter.Track1Data, ByteUtil.bytesToHex(track1Bytes));
                if (currIndex < dataLength && responseBytes[currIndex++] == 0x00) {
                    //track2
                    int track2Len = ((responseBytes[currIndex++] & 0xFF) * 256) + (responseBytes[currIndex++] & 0xFF);
                    byte[] track2Bytes = new byte[track2Len];
                    for (int i = 0; i < track2Len; i++) {
                        track2Bytes[i] = (byte) (responseBytes[currIndex++] + 0x30);
                    }
                    responseData.put(Parameter.Track2Data, ByteUtil.bytesToHex(track2Bytes));
                    if (currIndex < dataLength && responseBytes[currIndex++] == 0x00) {
                        //track3
                        int track3Len = ((responseBytes[currIndex++] & 0xFF) * 256) + (responseBytes[currIndex++] & 0xFF);
                        byte[] track3Bytes = new byte[track3Len];
                        for (int i = 0; i < track3Len; i++) {
                            track3Bytes[i] = (byte) (responseBytes[currIndex++] + 0x30);
                        }
                        responseData.put(Parameter.Track3Data, ByteUtil.bytesToHex(track3Bytes));
                        if (currIndex < dataLength && responseBytes[currIndex++] == 0x00) {
                            //virtual track
                            int vstLen = ((responseBytes[currIndex++] & 0xFF) * 256) + (responseBytes[currIndex++] & 0xFF);
                            byte[] vtrackBytes = new byte[vstLen];
                            for (int i = 0; i < vstLen; i++) {
                                vtrackBytes[i] = responseBytes[currIndex++];
                            }
                            responseData.put(Parameter.VirtualTrackData, ByteUtil.bytesToHex(vtrackBytes));
                        }
                    }
                }
            } else {
                // A first status other than 00 is reported as TRACK_READ_ERROR, and FormatID and
                // CardType are still added below.
                responseData.put(Parameter.ResponseCode, ResponseCode.Error);
                responseData.put(Parameter.ErrorCode, ErrorCode.TRACK_READ_ERROR);
            }
            responseData.put(Parameter.FormatID, "99");
            responseData.put(Parameter.CardType, CardType.MagneticStripe);
            addTrackDerivedFields(responseData);
        } catch (Exception ex) {
            LogUtils.write(TAG, ex);
            responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return responseData;
    }

    /**
     * Splits a DOL reply into values, starting after the selector byte at index 0. Proprietary
     * parameters and variable-length binary ones carry a two-byte length; all others take exactly
     * their maximum length. A length outside the parameter's bounds is only logged and is still
     * used. Text formats are decoded as UTF-8 and reduced to ASCII, and other formats become hex.
     * Example: a fixed parameter with maximum 6 reads 6 bytes into 12 hex digits. Any overrun adds
     * InvalidCommandResponse and keeps the values parsed so far.
     */
    private EnumMap<Parameter, Object> parseDolResponse(List<Parameter> dolList, byte[] responseBytes) {
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            int currIndex = 1;
            for (Parameter parameter : dolList) {
                int paramLength = 0;
                LogUtils.write(TAG, "parsing param " + parameter.toString());
                if (parameter.isProprietary() || (parameter.isVariableLength() && ValueFormat.BINARY == parameter.getTagValueFormat())) {
                    paramLength = (responseBytes[currIndex] << 8) | ((responseBytes[currIndex + 1]) & 0xFF);
                    currIndex += 2;
                    if (paramLength == 0 || (paramLength >= parameter.getMinLegth() && paramLength <= parameter.getMaxLegth())) {
                        LogUtils.write(TAG, "param variableLength:: " + paramLength);
                    } else {
                        LogUtils.write(TAG, parameter.toString() + " " + parameter.getTagString() + " length is inconsistent");
                    }
                } else {
                    paramLength = parameter.getMaxLegth();
                    LogUtils.write(TAG, "param isFixedLength:: " + paramLength);
                }
                // A zero length stores nothing and advances only past its two length bytes.
                if (paramLength > 0) {
                    byte[] valueBytes = new byte[paramLength];
                    System.arraycopy(responseBytes, currIndex, valueBytes, 0, valueBytes.length);
                    String value = null;
                    if (parameter.getTagValueFormat() == ValueFormat.ALPHABETIC || parameter.getTagValueFormat() == ValueFormat.ALPHANUMERIC || parameter.getTagValueFormat() == ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS) {
                        String strVal = new String(valueBytes, "UTF-8");
                        value = stripNonAsciiCharacters(strVal);
                    } else {
                        value = ByteUtil.bytesToHex(valueBytes);
                    }
                    LogUtils.write(TAG, "tag-" + parameter.toString() + "::value-" + value);
                    responseData.put(parameter, value);
                    currIndex += paramLength;
                }
            }
            LogUtils.write(TAG, "input length" + responseBytes.length + " currIndex " + currIndex);
        } catch (Exception ex) {
            LogUtils.write(TAG, ex);
            responseData.put(Parameter.ResponseCode, ResponseCode.Error);
            responseData.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        }
        return responseData;
    }

    /**
     * Removes every character above 0x7F and then trims, so "AB" followed by an accented letter
     * and a space becomes "AB"; null stays null.
     */
    private String stripNonAsciiCharacters(String str) {
        String returnStr = null;
        if (str != null)
            returnStr = str.replaceAll("[^\\x00-\\x7F]", "").trim();

        return returnStr;
    }

    /**
     * After the selector byte comes an entry count, then for each entry a length and the AID bytes
     * (as hex), a length and the label bytes (UTF-8), and one priority byte formatted as two hex
     * digits. Example: count 01, then 07 and 7 AID bytes, 04 and 4 label bytes, then 01 gives one
     * entry with priority 01. On a short reply, the entries parsed so far are returned.
     */
    private List<ApplicationIdentifier> parseApplicationIdentifiers(byte[] responseBytes) {
        List<ApplicationIdentifier> entries = new ArrayList<ApplicationIdentifier>();
        int currIndex = 1;

        try {
            int aidCount = responseBytes[currIndex++];
            byte[] fieldBytes;
            byte[] aidPriorityBytes = new byte[1];
            for (int i = 0; i < aidCount; i++) {
                fieldBytes = new byte[responseBytes[currIndex++]];
                System.arraycopy(responseBytes, currIndex, fieldBytes, 0, fieldBytes.length);
                String aid = ByteUtil.bytesToHex(fieldBytes);
                currIndex += fieldBytes.length;

                fieldBytes = new byte[responseBytes[currIndex++]];
                System.arraycopy(responseBytes, currIndex, fieldBytes, 0, fieldBytes.length);
                String aidLabel = new String(fieldBytes, "UTF-8");
                currIndex += fieldBytes.length;

                aidPriorityBytes[0] = responseBytes[currIndex++];
                String aidPriority = String.format("%02X", aidPriorityBytes[0] & 0xFF);
                ApplicationIdentifier applicationIdentifier = new ApplicationIdentifier(aid, aidPriority, aidLabel);

                entries.add(applicationIdentifier);
            }
        } catch (Exception e) {
            LogUtils.write(TAG, e);
        }
        return entries;
    }

    /**
     * Parses only replies whose first byte is 02; any other value returns an empty map. From
     * offset 2, 41 bytes are read as text and the first 20 characters are kept as KSN. Byte 46
     * holds the encrypted track length: with its top bit clear it is the length itself, and with
     * it set the low seven bits count the length bytes that follow. Example: 0x20 means 32 track
     * bytes from offset 47, while 0x81 means one length byte at 47 and track data from 48.
     */
    protected EnumMap<Parameter, Object> parseEncryptedDataStatusCommandResponse(byte[] responseBytes) {
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            byte[] data = new byte[41];

            if (responseBytes[0] == 0x02) {
                System.arraycopy(responseBytes, 2, data, 0, data.length);
                String ksn = new String(data, "UTF-8");
                responseData.put(Parameter.KSN, ksn.substring(0, 20));
                int encryptedTrackLength = responseBytes[46];
                int index = 47;

                int lengthByte = encryptedTrackLength & 0xFF;
                if ((lengthByte & 0x80) > 0) {// MSB of lenth byte was set then number of bytes in length were returned
                    lengthByte = lengthByte & 0x7F;
                    byte[] lengthBytes = new byte[lengthByte];
                    System.arraycopy(responseBytes, index, lengthBytes, 0, lengthBytes.length);
                    encryptedTrackLength = HexUtils.byteArrayToInt(lengthBytes);
                    index += lengthBytes.length;
                } else {    //else a single byte length value
                    encryptedTrackLength = lengthByte;
                }


                byte[] encryptedTrackBytes = new byte[encryptedTrackLength];
                System.arraycopy(responseBytes, index, encryptedTrackBytes, 0, encryptedTrackBytes.length);
                String encryptedTrack = ByteUtil.bytesToHex(encryptedTrackBytes);
                responseData.put(Parameter.EncryptedTrack, encryptedTrack);

            }

        } catch (Exception e) {
            // Failures are logged, and the map keeps whatever was stored before them, possibly
            // nothing.
            LogUtils.write(TAG, e);

        }
        return responseData;
    }

    /**
     * Splits a hex string: characters 0 to 15 are the encrypted pin block, 16 to 35 the KSN, and
     * anything after 35 the MAC. Fewer than 36 characters is reported as InvalidCommandResponse,
     * and 52 characters give a 16-character MAC.
     */
    private EnumMap<Parameter, Object> parseEncryptedPinBlock(String pinBlock) {
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
        int pinDataLength = pinBlock.length();
        if (pinDataLength < 36) {
            responseData.put(Parameter.ResponseCode, ResponseCode.Error);
            responseData.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            responseData.put(Parameter.EncryptedIsoPinBlock, pinBlock.substring(0, 16));
            responseData.put(Parameter.KSN, pinBlock.substring(16, 36));

            if (pinDataLength > 36) {
                String mac = pinBlock.substring(36);
                responseData.put(Parameter.MACData, mac);
            }
        }

        return responseData;
    }

    /**
     * Requires at least 16 hex characters and keeps the whole string as the pin block, without
     * splitting it.
     */
    private EnumMap<Parameter, Object> parseIsoPinBlock(String pinBlock) {
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
        if (pinBlock.length() < 16) {
            responseData.put(Parameter.ResponseCode, ResponseCode.Error);
            responseData.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            responseData.put(Parameter.EncryptedIsoPinBlock, pinBlock);
        }
        return responseData;
    }

    /**
     * Chooses a parser from the first reply byte for each command. EMVStartTransaction: 00 amount
     * DOL, 01 AID list, 02 magnetic data, 03 and 04 contactless response and online DOLs.
     * EMVFinalApplicationSelection: 00 to 02 as for start. EMVTransactionData: 00 and 02 response
     * DOL, 01 online DOL. EMVCompleteTransaction: 00 contact response DOL, 01 contactless response
     * DOL. An unlisted byte leaves ResponseType UNKNOWN with CardType ContactEMV, and an empty or
     * null reply yields only ResponseCode.Error.
     */
    private EnumMap<Parameter, Object> parseTransactionResponse(Command command, List<Parameter> amountDOL, List<Parameter> responseDOL, List<Parameter> onlineDOL, List<Parameter> contactlessResponseDOL, List<Parameter> contactlessOnlineDOL, byte[] responseBytes) {
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            ResponseType responseType = ResponseType.UNKNOWN;
            CardType cardType = CardType.ContactEMV;
            if (responseBytes != null && responseBytes.length > 0) {

                switch (command) {
                    case EMVTransactionData:
                        if (responseBytes[0] == 0x00) {
                            responseType = ResponseType.CONTACT_RESPONSE_DOL;
                            responseData.putAll(parseDolResponse(responseDOL, responseBytes));
                        } else if (responseBytes[0] == 0x01) {
                            responseType = ResponseType.CONTACT_ONLINE_DOL;
                            responseData.putAll(parseDolResponse(onlineDOL, responseBytes));
                        } else if ( responseBytes[0] == 0x02 ) {
                            responseType = ResponseType.CONTACT_RESPONSE_DOL;
                            responseData.putAll(parseDolResponse(responseDOL, responseBytes));
                        }
                        responseData.put(Parameter.ResponseType, responseType);
                        responseData.put(Parameter.CardType, cardType);
                        break;
                    case EMVStartTransaction:
                        if (responseBytes[0] == 0x00) {
                            responseType = ResponseType.CONTACT_AMOUNT_DOL;
                            responseData.putAll(parseDolResponse(amountDOL, responseBytes));

                        } else if (responseBytes[0] == 0x01) { //list of AIDs
                            responseType = ResponseType.LIST_OF_AIDS;
                            responseData.put(Parameter.ListOfApplicationIdentifiers, parseApplicationIdentifiers(responseBytes));
                        } else if (responseBytes[0] == 0x02) {
                            responseType = ResponseType.MAGNETIC_CARD_DATA;
                            cardType = CardType.MagneticStripe;
                            responseData.putAll(parseMagneticStripeData(responseBytes));
                        } else if (responseBytes[0] == 0x03) {
                            responseType = ResponseType.CONTACTLESS_RESPONSE_DOL;
                            cardType = CardType.ContactlessEMV;
                            responseData.putAll(parseDolResponse(contactlessResponseDOL, responseBytes));
                        } else if (responseBytes[0] == 0x04) {
                            responseType = ResponseType.CONTACTLESS_ONLINE_DOL;
                            cardType = CardType.ContactlessEMV;
                            responseData.putAll(parseDolResponse(contactlessOnlineDOL, responseBytes));
                        }
                        responseData.put(Parameter.ResponseType, responseType);
                        responseData.put(Parameter.CardType, cardType);
                        break;
                    case EMVCompleteTransaction:
                        if (responseBytes[0] == 0x00) {
                            responseType = ResponseType.CONTACT_RESPONSE_DOL;
                            responseData.putAll(parseDolResponse(responseDOL, responseBytes));
                        } else if (responseBytes[0] == 0x01) {
                            cardType = CardType.ContactlessEMV;
                            responseType = ResponseType.CONTACTLESS_RESPONSE_DOL;
                            responseData.putAll(parseDolResponse(contactlessResponseDOL, responseBytes));
                        }
                        responseData.put(Parameter.ResponseType, responseType);
                        responseData.put(Parameter.CardType, cardType);
                        break;
                    case EMVFinalApplicationSelection:
                        if (responseBytes[0] == 0x00) {
                            responseType = ResponseType.CONTACT_AMOUNT_DOL;
                            responseData.putAll(parseDolResponse(amountDOL, responseBytes));
                        } else if (responseBytes[0] == 0x01) { //list of AIDs
                            responseType = ResponseType.LIST_OF_AIDS;
                            responseData.put(Parameter.ListOfApplicationIdentifiers, parseApplicationIdentifiers(responseBytes));
                        } else if (responseBytes[0] == 0x02) {
                            responseType = ResponseType.MAGNETIC_CARD_DATA;
                            cardType = CardType.MagneticStripe;
                            responseData.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
                            responseData.putAll(parseMagneticStripeData(responseBytes));
                        }
                        responseData.put(Parameter.ResponseType, responseType);
                        responseData.put(Parameter.CardType, cardType);
                        break;
                    default:
                        break;
                }
            } else {
                LogUtils.write(TAG, "empty repsonse");
                responseData.put(Parameter.ResponseCode, ResponseCode.Error);
            }
        } catch (Exception ex) {
            LogUtils.write(TAG, ex);
            responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return responseData;
    }

    /**
     * Stores the whole reply as TerminalCapabilities, and the bytes from the serial offset to the
     * end as the serial number text. Example: a 25-byte reply gives a 12-byte serial from offset
     * 13, or 10 bytes from offset 15 on DeviceType.RP750x. A reply no longer than the offset
     * stores no serial.
     */
    private EnumMap<Parameter, Object> parseReaderCapabilities(byte[] responseBytes) {
        EnumMap<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);
        int serialNumberIndex = 13;
        try {
            // the serial number starts two bytes later on the RP750x
            if( getType() == DeviceType.RP750x)
                serialNumberIndex = 15;
            int serialNumberLength = responseBytes.length - serialNumberIndex;
            result.put(Parameter.TerminalCapabilities, ByteUtil.bytesToHex(responseBytes));

            if (serialNumberLength > 0) {
                byte[] serialNumberBytes = new byte[serialNumberLength];
                System.arraycopy(responseBytes, serialNumberIndex, serialNumberBytes, 0, serialNumberBytes.length);

                result.put(Parameter.Command, Command.ReadCapabilities);

                LogUtils.write("parseReaderCapabilities", "ASCII:" + new String(serialNumberBytes, "UTF-8") + " HEX:" + ByteUtil.bytesToHex(serialNumberBytes));

                result.put(Parameter.InterfaceDeviceSerialNumber, new String(serialNumberBytes,"UTF-8"));
            } else {
                LogUtils.write("parseReaderCapabilities", "corrupt data");
            }

        } catch (Exception ex) {
            LogUtils.write(TAG, ex);
        }
        return result;
    }

    /**
     * Reads fixed-width text fields. The base layout is a 16-byte name, then boot, control and
     * user versions of 48 bytes each, 10 skipped bytes, and key and PED versions of 10 bytes each,
     * ending exactly at byte 190. A longer reply switches to 64-byte version fields and adds a
     * font version, four vendor files, a 32-byte serial and a 19-byte Bluetooth address, which
     * together need 609 bytes. Vendor files are sorted into the parameter or user list.
     */
    private EnumMap<Parameter, Object> parseReaderVersion(byte[] responseBytes) {
        EnumMap<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);
        List<String> userFiles = new ArrayList<String>();
        List<String> parameterFiles = new ArrayList<String>();

        try {
            boolean isExtended = false;
            if (responseBytes.length > 190) {
                isExtended = true;
            }
            // The raw reply is stored first, so a later field failure still leaves ReaderVersion
            // in the result, just without ReaderVersionInfo.
            result.put(Parameter.ReaderVersion, new String(responseBytes, "UTF-8"));
            ReaderVersionInfo.Builder builder = new ReaderVersionInfo.Builder(getStringFromByteArrayFromIndexWithLength(responseBytes, 0, 16));
            int currIndex = 16;
            builder = builder.bootFileVersion(getStringFromByteArrayFromIndexWithLength(responseBytes, currIndex, isExtended ? 64 : 48));

            currIndex += (isExtended ? 64 : 48);
            builder = builder.controlFileVersion(getStringFromByteArrayFromIndexWithLength(responseBytes, currIndex, isExtended ? 64 : 48));

            currIndex += (isExtended ? 64 : 48);
            String userVersionStr = getStringFromByteArrayFromIndexWithLength(responseBytes, currIndex, isExtended ? 64 : 48);
            userFiles.add(userVersionStr);

            currIndex += (isExtended ? 64 : 48);

            currIndex += 10;
            builder = builder.keyVersion(getStringFromByteArrayFromIndexWithLength(responseBytes, currIndex, 10));

            currIndex += 10;
            builder = builder.pedVersion(getStringFromByteArrayFromIndexWithLength(responseBytes, currIndex, 10));

            currIndex += 10;

            if (isExtended) {
                builder = builder.fontFileVersion(getStringFromByteArrayFromIndexWithLength(responseBytes, currIndex, 64));
                currIndex += 64;
                String vendorFile = getStringFromByteArrayFromIndexWithLength(responseBytes, currIndex, 64);
                if (isParameterFile(vendorFile))
                    parameterFiles.add(vendorFile);
                else
                    userFiles.add(vendorFile);
                currIndex += 64;
                vendorFile = getStringFromByteArrayFromIndexWithLength(responseBytes, currIndex, 64);
                if (isParameterFile(vendorFile))
                    parameterFiles.add(vendorFile);
                else
                    userFiles.add(vendorFile);
                currIndex += 64;
                vendorFile = getStringFromByteArrayFromIndexWithLength(responseBytes, currIndex, 64);
                if (isParameterFile(vendorFile))
                    parameterFiles.add(vendorFile);
                else
                    userFiles.add(vendorFile);
                currIndex += 64;
                vendorFile = getStringFromByteArrayFromIndexWithLength(responseBytes, currIndex, 64);
                if (isParameterFile(vendorFile))
                    parameterFiles.add(vendorFile);
                else
                    userFiles.add(vendorFile);
                currIndex += 64;
                builder = builder.productSerialNumber(getStringFromByteArrayFromIndexWithLength(responseBytes, currIndex, 32));
                currIndex += 32;
                builder = builder.bluetoothMacAddress(getStringFromByteArrayFromIndexWithLength(responseBytes, currIndex, 19));
            }
            builder = builder.userFileVersions(userFiles);
            builder = builder.parameterFileVersions(parameterFiles);

            result.put(Parameter.ReaderVersionInfo, builder.build());

        } catch (Exception ex) {
            LogUtils.write(TAG, ex);
        }
        return result;
    }

    /**
     * Classifies by the 22nd character, where P or p marks a parameter file. A string decoded to
     * fewer than 22 characters throws, and parseReaderVersion's catch turns that into a result
     * without ReaderVersionInfo.
     */
    private boolean isParameterFile(String vendorFile) {
        char val = vendorFile.charAt(21);
        return (val == 'P' || val == 'p');
    }

    /**
     * Copies exactly length bytes and decodes them as UTF-8 without trimming, so padding bytes
     * stay in the string. A range past the array end throws out of this method and leaves the
     * callers' catch blocks to handle it. UTF-8 is always supported, so the empty fallback is not
     * reached.
     */
    protected String getStringFromByteArrayFromIndexWithLength(byte[] byteString, int index, int length) {
        byte[] data = new byte[length];
        System.arraycopy(byteString, index, data, 0, data.length);
        String newString = "";
        try {
            newString = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return newString;
    }

    /**
     * Fills card fields from the parsed tracks. When track 1 parses, it sets PAN, last four
     * digits, name and expiry, replacing existing values. Track 2 is used only when track 1 gives
     * null, and then fills just the keys still absent.
     */
    private void addTrackDerivedFields(EnumMap<Parameter, Object> responseData) {

        Track1Data track1Data = Track1Data.parse((responseData.get(Parameter.Track1Data) != null ? responseData.get(Parameter.Track1Data).toString() : null));
        Track2Data track2Data = Track2Data.parse((responseData.get(Parameter.Track2Data) != null ? responseData.get(Parameter.Track2Data).toString() : null));

        if (track1Data != null) {
            responseData.put(Parameter.Last4PANDigits, track1Data.getLastFourDigits());
            responseData.put(Parameter.PAN, track1Data.getAccountNumber());
            responseData.put(Parameter.CardHolderName, track1Data.getFirstName());
            responseData.put(Parameter.CardExpDate, track1Data.getExpirationDate());
        } else if (track2Data != null) {
            if (!responseData.containsKey(Parameter.Last4PANDigits))
                responseData.put(Parameter.Last4PANDigits, track2Data.getLastFourDigits());
            if (!responseData.containsKey(Parameter.PAN))
                responseData.put(Parameter.PAN, track2Data.getAccountNumber());
            if (!responseData.containsKey(Parameter.CardHolderName))
                responseData.put(Parameter.CardHolderName, track2Data.getFirstName());
            if (!responseData.containsKey(Parameter.CardExpDate))
                responseData.put(Parameter.CardExpDate, track2Data.getExpirationDate());
        }
    }

    /**
     * Builds $FormatID$Base64. For example, a FormatID of 99 and encrypted bytes 01 02 give
     * $99$AQI= followed by the newline that Base64.DEFAULT appends. EncryptedTrack must already be
     * in the map as hex.
     */
    private void packEncryptedTrack(EnumMap<Parameter, Object> responseData) {
        byte[] encryptedTrackData = HexUtils.convertHexToByteArray(responseData.get(Parameter.EncryptedTrack).toString());
        String encryptedTrackDataPacked = String.format("$%s$%s", responseData.get(Parameter.FormatID), Base64.encodeToString(encryptedTrackData, Base64.DEFAULT));
        responseData.put(Parameter.PackedEncryptedTrack, encryptedTrackDataPacked);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode, byte pinPadOptions, byte backlightControl, DeviceResponseHandler responseHandler) {
        // Not supported: answered at once on the caller's thread, and nothing is sent.
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
        responseData.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode, Boolean cardHolderLanguageSupport, List<LanguageCode> supportedLanguageCodes, byte pinPadOptions, byte backlightControl, byte currencyFormattingOption, byte currencyGroupingOption, DeviceResponseHandler responseHandler) {
        // Answers not supported in the same immediate way as the shorter overload; none of the
        // options are used.
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
        responseData.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(responseData);
    }

    @Override
    public void configureContactlessTransactionOptions(boolean CVMRequiredLimitSupport, boolean AMEXLegacyExpressPaySupport, boolean enableDataExchangeNextWaveCard17, boolean displayCryptogramMessageDataOnPDOL, boolean onlineTransactionSuccessful, boolean readerDoesNotSupportMagstripeCardInsertion, boolean readerDoesNotSupportEMVCardInsertionMagstripePresent,
    		boolean enableDPASPPSE, boolean enableMSDPPSE, int contactlessOutcomeDisplayTime, DeviceResponseHandler responseHandler) {

        // Answered immediately as not supported on the caller's thread; the overload without a
        // display time delegates here.
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
        responseData.put(Parameter.Command, Command.ConfigureContactlessTransaction);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);

        responseHandler.onResponse(responseData);
    }

    @Override
    public void updateFirmware(String xmlFilePath, DeviceResponseHandler responseHandler) {
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
        // Not supported: answered directly on the caller's thread, and the file path is not read.
        responseData.put(Parameter.Command, Command.UpdateFirmware);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(responseData);
    }

    @Override
    public void getBatteryStatus(DeviceResponseHandler responseHandler) {
        // onReceive turns BatteryInfo replies into BatteryLevel.
        final CommandCallback handler = new CommandResponseHandler(responseHandler);
        LandiCommand command = new LandiCommand(Command.BatteryInfo, getBatteryStatusCommand(), mTimeout);
        command.openAndSend(shouldSetupConnection(), mCommManager, getActivatedDeviceIdentifier(), connectionHandler, handler);
    }

    @Override
    public void getDeviceStatistics(DeviceResponseHandler responseHandler) {
        // Answered at once as not supported; nothing is sent.
        EnumMap<Parameter, Object> responseData = new EnumMap<Parameter, Object>(Parameter.class);
        responseData.put(Parameter.Command, Command.DeviceStatistics);
        responseData.put(Parameter.ResponseCode, ResponseCode.Error);
        responseData.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(responseData); 
    }

    /**
     * Reads 18 four-byte counters at offsets 0, 4, ..., 68 with HexUtils.byteArrayToInt, so a full
     * reply needs 72 bytes. A shorter reply keeps the counters read so far and adds
     * InvalidCommandResponse. The buffer is reused safely because each counter is stored as an int
     * value.
     */
    private EnumMap<Parameter, Object> parseDeviceStatistics(byte[] responseBytes) {
        EnumMap<Parameter, Object> result = new EnumMap<Parameter, Object>(Parameter.class);
        byte[] data = new byte[4];
        try	{
            System.arraycopy(responseBytes, 0, data, 0, data.length);
            result.put(Parameter.SystemCountPowerON, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 4, data, 0, data.length);
            result.put(Parameter.SystemCountKeyHit, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 8, data, 0, data.length);
            result.put(Parameter.SystemCountTotalSwipes, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 12, data, 0, data.length);
            result.put(Parameter.SystemCountAudioJackInsertions, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 16, data, 0, data.length);
            result.put(Parameter.SystemCountUSBEvent, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 20, data, 0, data.length);
            result.put(Parameter.SystemCountBadSwipes, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 24, data, 0, data.length);
            result.put(Parameter.SystemCountFallbackSwipes, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 28, data, 0, data.length);
            result.put(Parameter.SystemCountChipInsertions, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 32, data, 0, data.length);
            result.put(Parameter.SystemCountPowerOnFailForChipCards, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 36, data, 0, data.length);
            result.put(Parameter.SystemCountAPDUFailForChipCards, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 40, data, 0, data.length);
            result.put(Parameter.SystemCountRFWupa, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 44, data, 0, data.length);
            result.put(Parameter.SystemCountClessActivateFail, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 48, data, 0, data.length);
            result.put(Parameter.SystemCountClessAPDUFail, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 52, data, 0, data.length);
            result.put(Parameter.SystemCountCharges, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 56, data, 0, data.length);
            result.put(Parameter.SystemCountBluetoothConnectionsLost, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 60, data, 0, data.length);
            result.put(Parameter.SystemCountOutOfBattery, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 64, data, 0, data.length);
            result.put(Parameter.SystemCountCompleteCharge, HexUtils.byteArrayToInt(data));

            System.arraycopy(responseBytes, 68, data, 0, data.length);
            result.put(Parameter.SystemCountCommands, HexUtils.byteArrayToInt(data));

        } catch (Exception ex) {
            LogUtils.write("parseDeviceStatistics", ex);
            result.put(Parameter.ResponseCode, ResponseCode.Error);
            result.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        }
        return result;
    }

    @Override
    public void configureContactlessTransactionOptions(boolean CVMRequiredLimitSupport, boolean AMEXLegacyExpressPaySupport, boolean enableDataExchangeNextWaveCard17, boolean displayCryptogramMessageDataOnPDOL, boolean onlineTransactionSuccessful, boolean readerDoesNotSupportMagstripeCardInsertion, boolean readerDoesNotSupportEMVCardInsertionMagstripePresent,
    		boolean enableDPASPPSE, boolean enableMSDPPSE, DeviceResponseHandler responseHandler) {
        // Passes -1 as the display time; the target answers not supported regardless of the
        // arguments.
        configureContactlessTransactionOptions(CVMRequiredLimitSupport, AMEXLegacyExpressPaySupport, enableDataExchangeNextWaveCard17, displayCryptogramMessageDataOnPDOL, onlineTransactionSuccessful, readerDoesNotSupportMagstripeCardInsertion, readerDoesNotSupportEMVCardInsertionMagstripePresent,
                enableDPASPPSE, enableMSDPPSE, -1, responseHandler);
    }

    /**
     * System.nanoTime value of the last open or reader exchange. Starting at -1 makes the first
     * shouldSetupConnection gap equal to nanoTime plus one.
     */
    private long lastSuccessfulInteractionInNano = -1;

    /**
     * Called after a successful open, after every command reply or error, and on every receive on
     * the connection callback, so each exchange restarts the 170-second window.
     */
    protected void setLastSuccessfulInteractionTimestamp() {
        lastSuccessfulInteractionInNano = System.nanoTime();
        LogUtils.write(TAG, "setLastSuccessfulOpenDeviceTimeStamp::" + lastSuccessfulInteractionInNano);
    }

    /**
     * True when more than 170 seconds of nanoTime have passed since the last stamp. Example: with
     * a stamp at T, a command at T + 100 s gives false and one at T + 171 s gives true; exactly
     * 170 s gives false because the test is strict.
     */
    protected boolean shouldSetupConnection() {
        long currentTimeInNano = System.nanoTime();

        LogUtils.write(TAG, "lastSuccessfulInteraction::" + lastSuccessfulInteractionInNano +"; currentTimeInNano::" + currentTimeInNano);
        return (currentTimeInNano - lastSuccessfulInteractionInNano) > OPEN_DEVICE_TIMEOUT;
    }
}
