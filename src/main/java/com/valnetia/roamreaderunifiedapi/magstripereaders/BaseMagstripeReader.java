/*
 * Adapts an audio-jack magnetic-stripe swiper, driven through the swiper library's
 * SwiperController, to the reader library's combined configuration, device and transaction API.
 * Most requests the swiper cannot serve are answered at once with an Error response carrying
 * NOT_SUPPORTED_BY_READER. Swipe start and stop requests pass through a bounded queue guarded by
 * an atomic running flag, so one at a time is handed to the controller. The nested listener turns
 * controller callbacks into EnumMap responses for the KSN or swipe handler and status events for
 * the DeviceStatusHandler, and it releases the flag so the next queued command can run. initialize
 * must come before any swiper call takes effect, and release tears the controller down again.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract and package-private, so concrete readers in this package inherit the whole interface
 * implementation; the value of getType decides the G2x or G4x handling of plug and presence
 * events.
 */
abstract class BaseMagstripeReader implements ConfigurationManager, DeviceManager, TransactionManager {
    private final String logTag = getClass().getSimpleName();
    /**
     * Receives connect, disconnect and error events. It is replaced by initialize and by
     * registerDeviceStatusHandler, and the last call wins; while it is null, those events are only
     * logged or dropped.
     */
    private DeviceStatusHandler statusHandler;
    /**
     * Gets progress and final responses for a swipe. It is set by waitForMagneticCardSwipe and
     * cleared by stopWaitingForMagneticCardSwipe, and each listener callback checks it for null
     * before use.
     */
    private DeviceResponseHandler swipeHandler;
    /**
     * Set by retrieveKSN only when the controller is idle. While it is non-null, onDecodeError,
     * onInterrupted and onTimeout send their error here instead of to the swipe handler, so it
     * must be cleared once the KSN request ends.
     */
    private DeviceResponseHandler ksnHandler;
    /**
     * The listener instance that initSwiper registers with the controller.
     */
    private SwiperController.SwiperStateChangedListener swiperListener;
    private Context appContext;
    /**
     * Null before initialize and after release. Most callers test it before use, and initSwiper
     * assigns it from SwiperController.getInstance.
     */
    public SwiperController swiperController;
    /**
     * Tells onError and onGetKsnCompleted which request a callback belongs to. retrieveKSN and
     * waitForMagneticCardSwipe set it, and stopWaitingForMagneticCardSwipe nulls it.
     */
    private Command pendingCommand = null;
    /**
     * Holds at most 20 pending commands. ArrayBlockingQueue.add throws IllegalStateException on a
     * 21st, and that exception reaches the caller of enqueueCommand.
     */
    private final ArrayBlockingQueue<Command> commandQueue = new ArrayBlockingQueue<Command>(20);
    /**
     * True from the moment runNextCommand hands a command to the controller until a listener
     * callback sets it false. getAndSet lets only one caller claim it.
     */
    private final AtomicBoolean commandRunning = new AtomicBoolean(false);

    /**
     * Creates the controller on first use, probes for the swiper when the controller is idle, then
     * stores the status handler. It always returns true, whether or not a swiper is attached.
     */
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler) {
        // Only the first context is kept. A later call with another context leaves the original
        // one in place for any later initSwiper.
        if (appContext == null) {
            appContext = context;
        }
        if (swiperController == null) {
            initSwiper();
        }
        if (swiperController != null) {
            LogUtils.write(logTag, "initReader: Swiper state = " + swiperController.getSwiperControllerState());
            // The probe is only sent from the idle state, and its answer arrives later through
            // onSwiperHere.
            if (swiperController.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                swiperController.isSwiperHere();
            }
        }
        // Assigned on every call, so passing null here silences status events that a previous call
        // had registered.
        this.statusHandler = deviceStatusHandler;
        return true;
    }

    /**
     * Stops a busy swiper before deleting it and nulls the field, so the next initialize builds a
     * fresh controller. The status handler is told of the disconnect even if no controller
     * existed, and the method always returns true.
     */
    public boolean release() {
        if (swiperController != null) {
            if (swiperController.getSwiperControllerState() != SwiperController.SwiperControllerState.STATE_IDLE) {
                swiperController.stopSwiper();
            }
            swiperController.deleteSwiper();
            swiperController = null;
        }
        if (statusHandler != null) {
            statusHandler.onDisconnected();
        }
        return true;
    }

    /**
     * Both the controller and its own device-present answer are required. Before initialize or
     * after release this is false.
     */
    public boolean isReady() {
        return swiperController != null && swiperController.isDevicePresent();
    }

    /**
     * Returns null when not ready. Otherwise DeviceStatus.getReaderState maps the controller
     * state.
     */
    public DeviceStatus getStatus() {
        return isReady() ? DeviceStatus.getReaderState(swiperController.getSwiperControllerState()) : null;
    }

    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    public TransactionManager getTransactionManager() {
        return this;
    }

    /**
     * Echoes the Command entry of params back in the response. If params has none, the EnumMap
     * stores a null Command value.
     */
    public void sendCommand(Map<Parameter, Object> params, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, params.get(Parameter.Command));
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    /**
     * Like each NOT_SUPPORTED_BY_READER operation here, it answers on the caller's thread before
     * returning, and a null handler ends in NullPointerException.
     */
    public void resetDevice(DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.ResetDevice);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    /**
     * Runs in the background through ReadVersionTask and does not go through the command queue or
     * the running flag. The handler is called later on the main thread.
     */
    public void readVersion(DeviceResponseHandler responseHandler) {
        new ReadVersionTask(responseHandler).runOnThreadPool();
    }

    public void generateBeep(DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.GenerateBeep);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    public void getDeviceCapabilities(DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.ReadCapabilities);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    public void clearPublicKeys(DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.ClearPublicKeys);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    public void submitAIDList(Set<ApplicationIdentifier> aidList, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.SubmitAIDsList);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    public void submitPublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.SubmitPublicKey);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    public void revokePublicKey(PublicKey publicKey, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.RevokePulicKey);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    public void setAmountDOL(List<Parameter> parameters, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.ConfigureAmountDOLData);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    public void setOnlineDOL(List<Parameter> parameters, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.ConfigureOnlineDOLData);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    public void setResponseDOL(List<Parameter> parameters, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.ConfigureResponseDOLData);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    public void clearAIDSList(DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.ClearAIDsList);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    /**
     * Does nothing, and never calls the handler, unless the controller exists and is idle. The
     * handler and pendingCommand are stored before getSwiperKsn so the listener callbacks can find
     * them; the request bypasses the queue and does not touch commandRunning.
     */
    public void retrieveKSN(DeviceResponseHandler responseHandler) {
        LogUtils.write(logTag, "retrieveKSN");
        if (swiperController != null && swiperController.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
            ksnHandler = responseHandler;
            pendingCommand = Command.RetrieveKSN;
            swiperController.getSwiperKsn();
        }
    }

    /**
     * Ignored unless the controller exists and is idle. It replaces the -1 that configureSwiper
     * sets at start-up.
     */
    public void setCommandTimeout(int seconds) {
        if (swiperController != null && swiperController.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
            swiperController.setSwipeTimeout(seconds);
        }
    }

    public void setUserInterfaceOptions(DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    /**
     * Always returns true; the device argument is not read.
     */
    public boolean activateDevice(Device device) {
        return true;
    }

    /**
     * Reports one fixed audio-jack entry named "G4x", whatever getType returns, then signals
     * completion. Both listener calls happen before this returns, and the context is unused.
     */
    public void searchDevices(Context context, SearchListener searchListener) {
        Device device = new Device(getType(), CommunicationType.AudioJack, "G4x", "Audio Jack");
        searchListener.onDeviceDiscovered(device);
        searchListener.onDiscoveryComplete();
    }

    /**
     * Returns a new empty list on each call.
     */
    public List<Device> getAvailableDevices() {
        return new ArrayList<Device>();
    }

    /**
     * Replaces the handler that initialize stored; null is accepted.
     */
    public void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler) {
        statusHandler = deviceStatusHandler;
    }

    /**
     * Both fields are assigned before enqueueCommand, because enqueueCommand may call startSwiper
     * at once and the resulting callbacks read them.
     */
    public void waitForMagneticCardSwipe(DeviceResponseHandler responseHandler) {
        LogUtils.write(logTag, "wait for magnetic card swipe");
        pendingCommand = Command.WaitForMagneticCardSwipe;
        swipeHandler = responseHandler;
        enqueueCommand(Command.WaitForMagneticCardSwipe);
    }

    /**
     * Same as stopWaitingForMagneticCardSwipe.
     */
    public void cancelLastCommand() {
        stopWaitingForMagneticCardSwipe();
    }

    /**
     * The stop is queued first and the handler is cleared right after. Any callback that runs
     * after this point, such as one caused by stopSwiper, finds no swipe handler and reports
     * nothing for the swipe.
     */
    public void stopWaitingForMagneticCardSwipe() {
        LogUtils.write(logTag, "stop waiting for magnetic card swipe");
        enqueueCommand(Command.StopWaitingForMagneticCardSwipe);
        swipeHandler = null;
        pendingCommand = null;
    }

    /**
     * No display control is offered, so callers get null.
     */
    public DisplayControl getDisplayControl() {
        return null;
    }

    /**
     * No keypad control either; this returns null.
     */
    public KeyPadControl getKeypadControl() {
        return null;
    }

    public void sendRawcommand(String commandData, DeviceResponseHandler responseHandler) {

    }

    /**
     * None of the key arguments are read; the reply is the same immediate NOT_SUPPORTED_BY_READER
     * error.
     */
    public void loadSessionKey(int keyLength, String sessionKeyLocator, String masterKeyLocator, String encryptedKey, String checkValue, String id, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.LoadSessionKey);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    /**
     * searchDevices finishes before it returns, so no running search exists here to cancel.
     */
    public void cancelSearch() {

    }

    /**
     * Turns SwiperController callbacks into responses and status events. Callbacks that end a
     * controller operation clear commandRunning and call runNextCommand; that is the only way a
     * queued command runs after the controller was given work.
     */
    private class SwiperEventListener implements SwiperController.SwiperStateChangedListener {
        /**
         * A progress notice only; the final result comes from onDecodeCompleted or onDecodeError.
         */
        public void onCardSwipeDetected() {
            LogUtils.write(logTag, "onCardSwipeDetected");
            if (swipeHandler != null) {
                swipeHandler.onProgress(ProgressMessage.SwipeDetected, "Swipe detected...");
            }
        }

        /**
         * Maps each DecodeResult to a message and an ErrorCode. For example, DECODE_CRC_ERROR logs
         * "CRC error" and reports G4X_DECODE_CRC_ERROR. The report is built only when a swipe
         * handler is set, so with none set even a pending KSN handler hears nothing. The running
         * flag is released either way.
         */
        public void onDecodeError(SwiperController.DecodeResult decodeResult) {
            String errorMsg;
            ErrorCode errorCode;

            if (swipeHandler != null) {
                if (decodeResult == SwiperController.DecodeResult.DECODE_SWIPE_FAIL) {
                    errorMsg = "Swipe fail";
                    errorCode = ErrorCode.G4X_DECODE_SWIPE_FAIL;
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_TAP_FAIL) {
                    errorMsg = "Tap fail";
                    errorCode = ErrorCode.G4X_DECODE_TAP_FAIL;
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_CRC_ERROR) {
                    errorMsg = "CRC error";
                    errorCode = ErrorCode.G4X_DECODE_CRC_ERROR;
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_COMM_ERROR) {
                    errorMsg = "Communication error";
                    errorCode = ErrorCode.G4X_DECODE_COMM_ERROR;
                } else if (decodeResult == SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED) {
                    errorMsg = "Card not supported";
                    errorCode = ErrorCode.G4X_DECODE_CARD_NOT_SUPPORTED;
                } else {
                    errorMsg = "Unknown decode error";
                    errorCode = ErrorCode.G4x_DECODE_UNKNOWN_ERROR;
                }
                LogUtils.write(logTag, errorMsg);
                LogUtils.write(logTag, "Swiper state = " + swiperController.getSwiperControllerState());
                Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
                r.put(Parameter.ResponseCode, ResponseCode.Error);
                r.put(Parameter.ErrorCode, errorCode);

                // A pending KSN request takes the error ahead of the swipe, and the Command field
                // is set to match the handler that receives it.
                if (ksnHandler != null) {
                    r.put(Parameter.Command, Command.RetrieveKSN);
                    ksnHandler.onResponse(r);
                } else if (swipeHandler != null) {
                    r.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
                    swipeHandler.onResponse(r);
                }
            }
            LogUtils.write(logTag, "decode error. clearing command running flag");
            // Released even when no handler was told, so the queue keeps moving after an
            // unreported failure.
            commandRunning.set(false);
            runNextCommand();
        }

        /**
         * Attributes the error to pendingCommand and carries the controller message as
         * ErrorDetails. With no pending command, the response holds a null Command and is sent to
         * nobody; the flag is still released.
         */
        public void onError(String message) {
            LogUtils.write(logTag, "onError::" + message);

            Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
            r.put(Parameter.ResponseCode, ResponseCode.Error);
            r.put(Parameter.Command, pendingCommand);
            r.put(Parameter.ErrorDetails, message);

            if (pendingCommand == Command.RetrieveKSN) {
                r.put(Parameter.ErrorCode, ErrorCode.ERROR_READING_KSN);

                if (ksnHandler != null) {
                    ksnHandler.onResponse(r);
                }
                // Cleared as in onGetKsnCompleted, so later callbacks reach the swipe handler.
                ksnHandler = null;
            } else if (pendingCommand == Command.WaitForMagneticCardSwipe) {
                // The swipe handler is left in place here, so it can still receive later
                // callbacks.
                r.put(Parameter.ErrorCode, ErrorCode.ReaderGeneralError);
                if (swipeHandler != null) {
                    swipeHandler.onResponse(r);
                }
            }

            LogUtils.write(logTag, "general device error. clearing command running flag");
            commandRunning.set(false);
            runNextCommand();
        }

        /**
         * Acts only while a KSN request is pending; a KSN arriving during a swipe is just logged.
         * It leaves commandRunning and pendingCommand unchanged.
         */
        public void onGetKsnCompleted(String ksn) {
            LogUtils.write(logTag, "onGetKsnCompleted::" + ksn);

            if (pendingCommand == Command.RetrieveKSN) {
                Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
                r.put(Parameter.Command, Command.RetrieveKSN);
                // TextUtils.isEmpty treats null and "" alike, so either one is reported as
                // ERROR_READING_KSN rather than Success.
                if (!TextUtils.isEmpty(ksn)) {
                    r.put(Parameter.KSN, ksn);
                    r.put(Parameter.ResponseCode, ResponseCode.Success);
                } else {
                    r.put(Parameter.ResponseCode, ResponseCode.Error);
                    r.put(Parameter.ErrorCode, ErrorCode.ERROR_READING_KSN);
                }
                if (ksnHandler != null) {
                    ksnHandler.onResponse(r);
                }
                // Clearing it lets onDecodeError, onInterrupted and onTimeout route to the swipe
                // handler again.
                ksnHandler = null;
            }
        }

        /**
         * Reports ReaderInterrupted with the same KSN-first routing as onDecodeError, but without
         * needing a swipe handler to be set. It then frees the queue.
         */
        public void onInterrupted() {
            LogUtils.write(logTag, "onInterrupted");

            Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
            r.put(Parameter.ResponseCode, ResponseCode.Error);
            r.put(Parameter.ErrorCode, ErrorCode.ReaderInterrupted);

            if (ksnHandler != null) {
                r.put(Parameter.Command, Command.RetrieveKSN);
                ksnHandler.onResponse(r);
            } else if (swipeHandler != null) {
                r.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
                swipeHandler.onResponse(r);
            }
            LogUtils.write(logTag, "interrupted. clearing command running flag");
            commandRunning.set(false);
            runNextCommand();
        }

        /**
         * Logged only; status handlers are not told.
         */
        public void onNoDeviceDetected() {
            LogUtils.write(logTag, "onNoDeviceDetected");
        }

        /**
         * Reports ReaderTimeout with KSN-first routing. Unlike onInterrupted, it leaves
         * commandRunning and the queue as they are.
         */
        public void onTimeout() {
            LogUtils.write(logTag, "onTimeout");

            Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
            r.put(Parameter.ResponseCode, ResponseCode.Error);
            r.put(Parameter.ErrorCode, ErrorCode.ReaderTimeout);

            if (ksnHandler != null) {
                r.put(Parameter.Command, Command.RetrieveKSN);
                ksnHandler.onResponse(r);
            } else if (swipeHandler != null) {
                r.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
                swipeHandler.onResponse(r);
            }
        }

        /**
         * Reaching this state counts as startSwiper having finished, so the flag is released while
         * the swiper keeps waiting. That is what lets a queued stop run during a swipe.
         */
        public void onWaitingForCardSwipe() {
            LogUtils.write(logTag, "onWaitingForCardSwipe");
            if (swipeHandler != null) {
                swipeHandler.onProgress(ProgressMessage.WaitingforCardSwipe, "Waiting for card swipe...");
            }
            LogUtils.write(logTag, "waiting for swipe. clearing command running flag");
            commandRunning.set(false);
            runNextCommand();
        }

        /**
         * Logged only.
         */
        public void onWaitingForDevice() {
            LogUtils.write(logTag, "onWaitingForDevice");
        }


        /**
         * G2x is reported connected at once. G4x is probed with isSwiperHere, and its answer comes
         * through onSwiperHere. An IllegalStateException from the controller becomes an onError on
         * the status handler, and the flag is released in every case.
         */
        public void onDevicePlugged() {
            LogUtils.write(logTag, "onDevicePlugged");
            try {
                if (getType() == DeviceType.G2x) {
                    if (statusHandler != null) {
                        statusHandler.onConnected();
                    }
                } else if (getType() == DeviceType.G4x) {
                    if (swiperController != null && swiperController.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                        swiperController.isSwiperHere();
                    }
                }
            } catch (IllegalStateException e) {
                LogUtils.write(logTag, "Invalid state");
                if (statusHandler != null) {
                    statusHandler.onError("Swiper is in invalid state.");
                }
            }
            LogUtils.write(logTag, "device plugged in. clearing command running flag");
            commandRunning.set(false);
            runNextCommand();
        }


        /**
         * Drops every queued command along with the flag, and does not call runNextCommand since
         * nothing remains. The swipe and KSN handlers are kept.
         */
        public void onDeviceUnplugged() {
            LogUtils.write(logTag, "onDeviceUnplugged");
            if (statusHandler != null) {
                statusHandler.onDisconnected();
            } else {
                LogUtils.write(logTag, "Swiper is in Invalid state.");
            }
            LogUtils.write(logTag, "device disconnected. clearing command running flag and command queue");
            commandRunning.set(false);
            commandQueue.clear();
        }


        /**
         * G2x is reported connected whatever isHere says. A G4x answer of false is reported as a
         * disconnect followed by an error, and other device types produce no event.
         */
        public void onSwiperHere(boolean isHere) {
            LogUtils.write(logTag, "onSwiperHere::" + isHere);

            if (getType() == DeviceType.G2x) {
                if (statusHandler != null) {
                    statusHandler.onConnected();
                }
            } else if (getType() == DeviceType.G4x) {
                if (statusHandler != null) {
                    if (isHere) {
                        statusHandler.onConnected();
                    } else { //connected device is not a G4x
                        LogUtils.write(logTag, "Swiper is in Invalid state.");
                        statusHandler.onDisconnected(); //disconnect properly.
                        statusHandler.onError("Connected Device is not G4x");
                    }
                }
            }
        }

        /**
         * Logs only the field names of the decoded data, not their values. It builds a Success
         * response for the swipe handler and then releases the flag.
         */
        public void onDecodeCompleted(HashMap<String, String> decodeData) {
            LogUtils.write(logTag, "onDecodeCompleted");
            LogUtils.write(logTag, "decode data fields: " + (decodeData != null ? decodeData.keySet() : null));

            if (swipeHandler != null) {
                Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
                r.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
                // Put unconditionally from the three fields, null values included, unlike the
                // optional fields below.
                r.put(Parameter.PackedEncryptedTrack, SwiperController.packEncTrackData(decodeData.get("formatID"), decodeData.get("encTrack"), decodeData.get("partialTrack")));
                final String ENCRYPTED_TRACK = "encTrack";
                final String FORMAT_ID = "formatID";
                final String PARTIAL_TRACK = "partialTrack";
                final String TRACK1_STATUS = "track1Status";
                final String TRACK2_STATUS = "track2Status";
                final String KSN = "ksn";
                final String CARD_EXPIRY_DATE = "expiryDate";
                final String CARD_HOLDER_NAME = "cardholderName";
                final String CARD_MASKED_PAN = "maskedPAN";

                // Each optional field is copied only when present, so a missing key is absent from
                // the response rather than stored as null.
                if (decodeData.get(ENCRYPTED_TRACK) != null) {
                    r.put(Parameter.EncryptedTrack, decodeData.get(ENCRYPTED_TRACK));
                }
                if (decodeData.get(FORMAT_ID) != null) {
                    r.put(Parameter.FormatID, decodeData.get(FORMAT_ID));
                }
                if (decodeData.get(PARTIAL_TRACK) != null) {
                    r.put(Parameter.PartialTrackData, decodeData.get(PARTIAL_TRACK));
                }
                if (decodeData.get(TRACK1_STATUS) != null) {
                    r.put(Parameter.Track1Status, decodeData.get(TRACK1_STATUS));
                }
                if (decodeData.get(TRACK2_STATUS) != null) {
                    r.put(Parameter.Track2Status, decodeData.get(TRACK2_STATUS));
                }
                if (decodeData.get(KSN) != null) {
                    r.put(Parameter.KSN, decodeData.get(KSN));
                }
                // The masked PAN is stored under Parameter.PAN.
                if (decodeData.get(CARD_MASKED_PAN) != null) {
                    r.put(Parameter.PAN, decodeData.get(CARD_MASKED_PAN));
                }
                if (decodeData.get(CARD_HOLDER_NAME) != null) {
                    r.put(Parameter.CardHolderName, decodeData.get(CARD_HOLDER_NAME));
                }
                if (decodeData.get(CARD_EXPIRY_DATE) != null) {
                    r.put(Parameter.CardExpDate, decodeData.get(CARD_EXPIRY_DATE));
                }

                r.put(Parameter.ResponseCode, ResponseCode.Success);
                swipeHandler.onResponse(r);
            }
            LogUtils.write(logTag, "decode completed. clearing command running flag");
            commandRunning.set(false);
            runNextCommand();

        }
    }

    public void updateFirmware(String filePath, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.UpdateFirmware);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    public void enableContactless(DeviceResponseHandler deviceResponseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.EnableContactless);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceResponseHandler.onResponse(r);
    }

    public void disableContactless(DeviceResponseHandler deviceResponseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.DisableContactless);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceResponseHandler.onResponse(r);
    }

    public void enableFirmwareUpdateMode(DeviceResponseHandler deviceResponseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.EnableFirmwareUpdateMode);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceResponseHandler.onResponse(r);
    }

    /**
     * Passes -1 as contactlessOutcomeDisplayTime to the full overload, which answers
     * NOT_SUPPORTED_BY_READER.
     */
    public void configureContactlessTransactionOptions(boolean CVMRequiredLimitSupport, boolean AMEXLegacyExpressPaySupport, boolean enableDataExchangeNextWaveCard17, boolean displayCryptogramMessageDataOnPDOL, boolean onlineTransactionSuccessful, boolean readerDoesNotSupportMagstripeCardInsertion, boolean readerDoesNotSupportEMVCardInsertionMagstripePresent, boolean enableDPASPPSE, boolean enableMSDPPSE, DeviceResponseHandler deviceResponseHandler) {
        configureContactlessTransactionOptions(CVMRequiredLimitSupport, AMEXLegacyExpressPaySupport, enableDataExchangeNextWaveCard17, displayCryptogramMessageDataOnPDOL, onlineTransactionSuccessful, readerDoesNotSupportMagstripeCardInsertion, readerDoesNotSupportEMVCardInsertionMagstripePresent, enableDPASPPSE, enableMSDPPSE, -1, deviceResponseHandler);
    }

    public void configureContactlessTransactionOptions(boolean CVMRequiredLimitSupport, boolean AMEXLegacyExpressPaySupport, boolean enableDataExchangeNextWaveCard17, boolean displayCryptogramMessageDataOnPDOL, boolean onlineTransactionSuccessful, boolean readerDoesNotSupportMagstripeCardInsertion, boolean readerDoesNotSupportEMVCardInsertionMagstripePresent, boolean enableDPASPPSE, boolean enableMSDPPSE, int contactlessOutcomeDisplayTime, DeviceResponseHandler deviceResponseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.ConfigureContactlessTransaction);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceResponseHandler.onResponse(r);
    }

    public void setContactlessOnlineDOL(List<Parameter> parameters, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.ConfigureContactlessOnlineDOLData);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }


    public void setContactlessResponseDOL(List<Parameter> parameters, DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.ConfigureContactlessResponseDOLData);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    /**
     * This and the following expected-DOL setters store nothing.
     */
    public void setExpectedAmountDOL(List<Parameter> parameters) {
    }

    public void setExpectedOnlineDOL(List<Parameter> parameters) {
    }

    public void setExpectedResponseDOL(List<Parameter> parameters) {

    }

    public void setExpectedContactlessOnlineDOL(List<Parameter> parameters) {

    }

    public void setExpectedContactlessResponseDOL(List<Parameter> parameters) {

    }

    public void submitContactlessAIDList(Set<ApplicationIdentifier> aidList, DeviceResponseHandler responseHandler) {

    }

    public void getBatteryStatus(DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.BatteryInfo);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    public void getDeviceStatistics(DeviceResponseHandler responseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.DeviceStatistics);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        responseHandler.onResponse(r);
    }

    /**
     * Both UI-option overloads ignore their arguments and reply NOT_SUPPORTED_BY_READER, the same
     * as the one-argument form above.
     */
    public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode, byte pinPadOptions, byte backlightControl, DeviceResponseHandler deviceResponseHandler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceResponseHandler.onResponse(r);
    }

    public void setUserInterfaceOptions(int cardInsertionTimeout, LanguageCode merchantLanguageCode, Boolean cardHolderLanguageSupport, List<LanguageCode> supportedLanguageCodes, byte pinPadOptions, byte backlightControl, byte currencyFormattingOption, byte currencyGroupingOption, DeviceResponseHandler handler) {
        Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
        r.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
        r.put(Parameter.ResponseCode, ResponseCode.Error);
        r.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        handler.onResponse(r);
    }


    /**
     * Needs appContext set, which initialize does first; the controller gets the application
     * context rather than the caller's context. The listener is registered at creation, and
     * configuration follows before any command.
     */
    private void initSwiper() {
        swiperListener = new SwiperEventListener();
        SwiperController.createInstance(appContext.getApplicationContext(), swiperListener);
        swiperController = SwiperController.getInstance();
        configureSwiper();
    }

    /**
     * Applies fixed settings once, right after creation. The -1 swipe timeout stays until
     * setCommandTimeout replaces it.
     */
    private void configureSwiper() {
        if (swiperController != null) {
            swiperController.setDetectDeviceChange(true);
            swiperController.setFskRequired(true);
            swiperController.setSwipeTimeout(-1);
            swiperController.setChargeUpTime(0.4);
            swiperController.setKsnChargeUpTime(0.4);
        }
    }

    /**
     * Queues the command, then tries to run it. If a command already holds the flag, this one
     * waits until a listener callback releases the flag.
     */
    private void enqueueCommand(Command command) {
        commandQueue.add(command);
        runNextCommand();
    }

    /**
     * Claims the running flag, takes one command and acts on it by controller state. When the
     * controller was given nothing to do, it releases the flag and recurses while commands remain.
     * Trace: a queued WaitForMagneticCardSwipe on an idle swiper calls startSwiper and keeps the
     * flag until onWaitingForCardSwipe or an error callback; a StopWaitingForMagneticCardSwipe on
     * an idle swiper is only logged and the next command is tried.
     */
    private void runNextCommand() {


        // A false result means this call won the flag. A concurrent or nested caller sees true and
        // only logs, so its command stays queued.
        if (!commandRunning.getAndSet(true)) {
            try {
                Command command = commandQueue.poll();
                LogUtils.write(logTag, "about to execute command: " + command);
                // Before initialize or after release there is no swiper, and the command is
                // dropped.
                if (command != null && swiperController != null) {
                    boolean executeNextCommand = false;
                    SwiperController.SwiperControllerState state = swiperController.getSwiperControllerState();
                    // Only the two swipe commands reach the controller. Any other Command is taken
                    // off the queue and skipped by default.
                    switch (command) {
                        case WaitForMagneticCardSwipe:
                            if (SwiperController.SwiperControllerState.STATE_IDLE == state) {
                                swiperController.startSwiper();
                            } else {
                                LogUtils.write(logTag, "swiper not idle. not starting swiper");
                                executeNextCommand = true; //swiper busy. unable to start engine
                            }
                            break;

                        case StopWaitingForMagneticCardSwipe:
                            if (SwiperController.SwiperControllerState.STATE_IDLE != state) {
                                swiperController.stopSwiper();
                            } else {
                                LogUtils.write(logTag, "swiper idle. not stopping swiper");
                                executeNextCommand = true; //swiper already idle. nothing to stop
                            }
                            break;


                        default:
                            executeNextCommand = true;
                            LogUtils.write(logTag, "no action for command. clearing command running flag");
                            break;
                    }
                    // Released here only when nothing was handed to the controller. Otherwise a
                    // listener callback releases it.
                    if (executeNextCommand) {
                        commandRunning.set(false);
                        if (commandQueue.size() > 0) {
                            runNextCommand(); //process next command
                        }
                    }
                } else {
                    commandRunning.set(false);
                    if (commandQueue.size() > 0) {
                        runNextCommand();
                    }
                }
            } catch (IllegalStateException e) {
                LogUtils.write(logTag, "illegal state exception: " + e.toString());
                commandRunning.set(false);
                if (commandQueue.size() > 0) {
                    runNextCommand();
                }
            }
        } else {
            LogUtils.write(logTag, "unable to execute next command. command already running");
        }
    }

    /**
     * Reads the version away from the main thread and reports it through the handler passed in. It
     * works beside the command queue rather than through it.
     */
    private class ReadVersionTask extends AsyncTask<Void, Void, String> {
        DeviceResponseHandler handler;

        ReadVersionTask(DeviceResponseHandler theHandler) {
            handler = theHandler;
        }

        /**
         * Runs on a worker thread, so the controller is queried off the main thread.
         */
        protected String doInBackground(Void... params) {
            return fetchVersion(params);
        }


        /**
         * AsyncTask calls this on the main thread, so the handler is called there.
         */
        protected void onPostExecute(String version) {
            deliverVersion(version);
        }

        /**
         * Returns null unless the swiper exists and is idle. deliverVersion reports a null result
         * as ERROR_READING_VERSION.
         */
        protected String fetchVersion(Void... params) {
            String version = null;
            if (swiperController != null && swiperController.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                // String concatenation turns a null firmware value into the text "null", so an
                // idle swiper always gives a non-empty string and a Success result.
                version = "Firmware Version : " + swiperController.getSwiperFirmwareVersion() + " API Version: " + SwiperController.getSwiperAPIVersion();
            }
            return version;
        }


        /**
         * Example: a busy controller makes fetchVersion return null, and TextUtils.isEmpty turns
         * that into Error with ERROR_READING_VERSION.
         */
        protected void deliverVersion(String version) {
            Map<Parameter, Object> r = new EnumMap<Parameter, Object>(Parameter.class);
            r.put(Parameter.Command, Command.ReadVersion);
            if (TextUtils.isEmpty(version)) {
                r.put(Parameter.ResponseCode, ResponseCode.Error);
                r.put(Parameter.ErrorCode, ErrorCode.ERROR_READING_VERSION);
            } else {
                r.put(Parameter.ResponseCode, ResponseCode.Success);
                r.put(Parameter.ReaderVersion, version);
            }
            handler.onResponse(r);
        }

        /**
         * From API level 11 on, the default AsyncTask executor is serial, so the thread pool lets
         * this read run beside other tasks; earlier levels only have execute. The lint suppression
         * covers executeOnExecutor, which needs API 11.
         */
        @SuppressLint("NewApi")
        public void runOnThreadPool() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                this.execute();
            }
        }
    }
}
