/*
 * Runs one card payment or refund through a Bluetooth pinpad reader, a backend REST wrapper and a
 * UI callback, as a singleton state machine. start() points the PinpadFabric reader and device
 * searcher at this model's anonymous listeners, then update() launches the reader. Reader events
 * move modelStage and transactionStage forward, and each change calls update(), which turns the
 * new stage into a PaymentModelCallback notification. Online requests go to the backend through a
 * rest wrapper created on first use, and its answers are sent back to the reader to finish the
 * card session. Success, error and stop paths clear state through resetStage().
 */
package com.melnenia.lib.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.melnenia.lib.MelneNiaApi;
import com.melnenia.lib.TransactionResult;
import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.json.JSONText;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.models.utils.OrderHelper;
import com.melnenia.lib.reader.BasePinpadReader;
import com.melnenia.lib.reader.utils.BluetoothDeviceSearcher;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.reader.utils.rp750x.RP750xHelper;
import com.melnenia.lib.rest.params.PaymentParams;
import com.melnenia.lib.rest.wrapper.PinpadRestWrapperCallback;
import com.melnenia.lib.rest.wrapper.PinpadRestWrapperIntf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Only one model exists at a time, reached through getInstance(), because the constructor is
 * private.
 */
public class PinpadPaymentModel extends BasePaymentModel implements PinpadPaymentModelIntf {

    protected static final String TAG = PinpadPaymentModel.class.getSimpleName();
    /**
     * Coarse phase of the reader session. updateStage and updateTransactionStage ignore changes
     * while INACTIVE, so reader callbacks that arrive after a reset cannot bring the model back.
     * ACTIVATING has no branch in update(), so entering it sends no notification.
     */
    private enum ModelStage {
        INACTIVE,
        ACTIVATING,
        STOPPING,
        WAITING_FOR_SELECTION_DEVICE,
        CONNECTING,
        CONFIGURING,
        WAITING_CARD_INSERTION,
        TRANSACTION_PROCESSING
    }
    /**
     * Sub-stage that matters while modelStage is TRANSACTION_PROCESSING. REQUEST_SENDED means the
     * backend holds the request, and TRANSACTION_SUCCESSED or TRANSACTION_FAILED record the
     * backend's verdict, which is reported to the reader through
     * transactionRequestWasProcessedByBackend.
     */
    private enum TransactionStage {
        REQUEST_NOT_SENDED,
        SIGNATURE,
        APPLICATION_SELECTION,
        REQUEST_SENDED,
        TRANSACTION_SUCCESSED,
        TRANSACTION_FAILED
    }

    /**
     * Starts as INACTIVE, so the first start() takes the INACTIVE branch of update() and launches
     * the reader.
     */
    private ModelStage modelStage = ModelStage.INACTIVE;
    private TransactionStage transactionStage = TransactionStage.REQUEST_NOT_SENDED;
    private PaymentModelCallback callback;
    /**
     * Set in onConnecting before CONNECTING is announced, because update() reads its mac and name
     * in that branch.
     */
    private PinpadBluetoothDevice cacheCurrentDevice;

    /**
     * Once this is set, the backend answer ends the transaction directly through
     * transactionSuccess or transactionError, and no result is sent back to the reader.
     */
    private boolean isTerminalErrorAfterProcessSended; //если в вверифон придет ошибка после отпраавки запроса на обработку транзакции
    /**
     * Set by updateStageStopping. onStop reports the cached error when this is true, and only
     * calls stopped() when it is false.
     */
    private boolean isNeedShowErrorAfterStopped;
    private PinpadRestWrapperIntf restWrapper;
    /**
     * Session key taken from a backend answer. completeTransaction loads it into the reader first,
     * and onKeyLoaded clears it so the next completeTransaction call goes on to finishing or
     * stopping.
     */
    private BasePinpadReader.SessionKeyInfo sessionKeyInfo;

    /**
     * The error is kept across the asynchronous stop so that onStop can choose between authError
     * and transactionError.
     */
    private boolean cacheIsAuthError;
    private String cacheErrorMessage;
    private String cacheTerminalSerialNumber;
    /**
     * These values come from onOnlineRequest, so setSignature can resend the same request later.
     * cacheTransactionMethod also decides whether the ICC result path is used.
     */
    private BasePinpadReader.TransactionMethod cacheTransactionMethod;
    private boolean cachePinEntered;
    private Map<String, String> cacheEMVOnlineTLV;
    private String cacheKCV;

    /**
     * Cleared in onStop after a plain stop, so the next getInstance() builds a fresh model.
     */
    private static PinpadPaymentModel instance;

    /**
     * Creates the model on the first call, and again after a plain stop has cleared instance.
     */
    public static PinpadPaymentModel getInstance() {
        if (instance == null)
            instance = new PinpadPaymentModel();
        return instance;
    }

    private PinpadPaymentModel() {
        super();
    }

    @Override
    public void start(final Context context, final PaymentParams params, final PaymentModelCallback callback) {
        setContext(context);
        this.callback = callback;
        setParams(params);

        PinpadFabric.setTerminalType(params.getTerminalType());
        PinpadFabric.getReader().updateContextAndIntf(context, getReaderInterface());
        PinpadFabric.getDeviceSearcher().updateContextAndIntf(context, getSearcherInterface());

        // An error left by an earlier run is reported again, and the reader is not started.
        // transactionError stores such an error through OrderHelper.setError, and
        // transactionSuccess clears it.
        if (OrderHelper.getError(context, params.getOperationType()) != null){
            if (callback != null)
                callback.transactionError(new TransactionResult(context, params.getOperationType()));
        } else {
            // On an INACTIVE model this starts the reader. If a run is already going, it only
            // sends the current stage to the new callback.
            update();
        }
    }

    @Override
    public void stop() {
        if (modelStage != ModelStage.INACTIVE && canStop()) {
            boolean isWaitingCardInsertion = modelStage == ModelStage.WAITING_CARD_INSERTION;
            updateStageStopping(false);
            PinpadFabric.getReader().stop(isWaitingCardInsertion);
            PinpadFabric.getDeviceSearcher().stop();
        }
    }

    @Override
    public boolean canStop() {
        return modelStage != ModelStage.CONFIGURING && modelStage != ModelStage.TRANSACTION_PROCESSING && modelStage != ModelStage.STOPPING;
    }

    @Override
    public void selectDevice(final int index) {
        final BluetoothDevice device = PinpadFabric.getDeviceSearcher().getDevices().get(index);
        PinpadFabric.getDeviceSearcher().stop();
        PinpadFabric.getReader().selectDevice(new PinpadBluetoothDevice(device));
    }

    @Override
    public void selectApplication(final int index) {
        updateTransactionStage(TransactionStage.REQUEST_NOT_SENDED);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                PinpadFabric.getReader().selectApplication(index);
            }
        });
        thread.start();

    }

    @Override
    public void cancelSelectApplication() {
        if (modelStage == ModelStage.TRANSACTION_PROCESSING && transactionStage == TransactionStage.APPLICATION_SELECTION){
            PinpadFabric.getReader().cancelSelectApplication();
        }
    }

    @Override
    public void setSignature(byte[] signature) {
        if (modelStage == ModelStage.TRANSACTION_PROCESSING && transactionStage == TransactionStage.SIGNATURE){
            sendEMVOnlineRequest(cacheEMVOnlineTLV, cacheTerminalSerialNumber, cacheKCV, cacheTransactionMethod, signature);
        }
    }

    @Override
    public void cancelSignature() {
        if (modelStage == ModelStage.TRANSACTION_PROCESSING && transactionStage == TransactionStage.SIGNATURE){
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    cacheErrorMessage = "Транзакция отменена.";
                    cacheIsAuthError = false;
                    handleFailedOperation(null, null);
                }
            });
            thread.start();
        }
    }

    @Override
    public List<String> getFoundDevices() {
        List<BluetoothDevice> devices = PinpadFabric.getDeviceSearcher().getDevices();
        List<String> list = new ArrayList<>();
        for (BluetoothDevice bt : devices){
            list.add(bt.getName());
        }
        return list;
    }

    /**
     * Marks REQUEST_SENDED first, so a terminal failure that arrives while the backend is working
     * is only noted and does not end the run. Any operation other than PAYMENT is sent as a
     * refund, split by EMV or magnetic stripe; only the stripe refund also sends the amount.
     * signature is null when none was required.
     */
    private void sendEMVOnlineRequest(Map<String, String> checkDataDictionary, String terminalSerialNumber, String kcv, BasePinpadReader.TransactionMethod transactionMethod, byte[] signature) {
        updateTransactionStage(TransactionStage.REQUEST_SENDED);
        if (params.getOperationType() == MelneNiaApi.OperationType.PAYMENT){
            getRestWrapper().sendProcessPayment(JSONText.createJsonText(checkDataDictionary), terminalSerialNumber, kcv, transactionMethod, signature);
        } else {
            if (transactionMethod.isEmv()){
                getRestWrapper().sendRefundEmv(JSONText.createJsonText(checkDataDictionary), terminalSerialNumber, kcv, params.getDescription(), params.getTransactionNumber(), signature);
            } else {
                getRestWrapper().sendRefundMsr(JSONText.createJsonText(checkDataDictionary), terminalSerialNumber, kcv, params.getDescription(), params.getTransactionNumber(), params.getAmount(), signature);
            }
        }
    }

    private void sendEMVAdviceRequest(Map<String, String> adviceData, String terminalSerialNumber){
        getRestWrapper().sendAdvice(JSONText.createJsonText(adviceData), terminalSerialNumber);
    }

    private void sendKeyLoadingRequest(String terminalSerialNumber) {
        getRestWrapper().sendKeyLoading(terminalSerialNumber);
    }

    private void updateStageStopping(boolean isNeedShowErrorAfterStopped) {
        this.isNeedShowErrorAfterStopped = isNeedShowErrorAfterStopped;
        updateStage(ModelStage.STOPPING);
    }

    /**
     * Resets state first, then records in the stored PaymentVerification whether a PIN was
     * entered, clears any stored order error and reports success.
     */
    private void transactionSuccess() {
        resetStage();

        PaymentVerification data = Global.getPaymentVerification(context);
        data.setPinEntered(cachePinEntered);
        Global.setPaymentVerification(context, data);

        OrderHelper.clear(context, params.getOperationType());
        if (callback != null)
            callback.transactionSuccess(new TransactionResult(context, params.getOperationType()));
    }

    /**
     * Refreshes the rest wrapper before resetStage drops it. The message is stored per operation
     * type, so a later start() reports it again.
     */
    private void transactionError(String errorMessage, boolean needClear) {
        getRestWrapper().refresh();

        resetStage();

        OrderHelper.setError(context, errorMessage, params.getOperationType());
        if (callback != null)
            callback.transactionError(new TransactionResult(context, params.getOperationType()));
    }

    /**
     * Unlike transactionError, this stores no order error, so the next start() is not blocked.
     */
    private void authError(String errorMessage){
        getRestWrapper().refresh();

        resetStage();

        if (callback != null)
            callback.authError(errorMessage);
    }

    /**
     * Dropping restWrapper makes getRestWrapper build a new one from the next run's login and
     * password.
     */
    private void resetStage() {
        modelStage = ModelStage.INACTIVE;
        transactionStage = TransactionStage.REQUEST_NOT_SENDED;
        isTerminalErrorAfterProcessSended = false;
        sessionKeyInfo = null;
        restWrapper = null;
    }

    /**
     * Stops with the error flag set, so onStop reports the cached error. The reader is told
     * whether a transaction was in progress, and this is read before STOPPING replaces the stage.
     */
    private void stopTerminal() {
        boolean isTransactionProcessing = modelStage == ModelStage.TRANSACTION_PROCESSING;
        updateStageStopping(true);
        PinpadFabric.getReader().stop(isTransactionProcessing);
    }

    /**
     * Called again after each reader step. Example for an approved ICC payment that carries fw_sk:
     * sendICCTransactionResult leads to onICCCompleted and then here, where the key is loaded.
     * onKeyLoaded clears the key and calls here again, so sendTransactionSuccessedComplete runs,
     * and onTransactionSuccessful then ends with transactionSuccess.
     */
    private void completeTransaction() {
        if (sessionKeyInfo != null){
            PinpadFabric.getReader().loadSessionKey(sessionKeyInfo.key, sessionKeyInfo.kcv, true);
        } else if (transactionStage == TransactionStage.TRANSACTION_SUCCESSED){
            PinpadFabric.getReader().sendTransactionSuccessedComplete();
        } else {
            stopTerminal();
        }
    }

    /**
     * A null key leaves any earlier key in place. The kcv is only kept together with a key.
     */
    private void cacheSessionKeyInfo(String fw_sk, String fw_kcv){
        if (fw_sk != null)
            sessionKeyInfo = new BasePinpadReader.SessionKeyInfo(fw_sk, fw_kcv);
    }

    /**
     * Stores the backend data, then marks success. If the terminal already failed, success is
     * reported at once. Otherwise an ICC card gets the approval and the DOL tags, each of them
     * null when the DOL is absent, and other methods go straight to completeTransaction.
     */
    private void handleSuccessedRestTransactionResponse(PaymentVerification data){
        Global.setPaymentVerification(context, data);
        transactionStage = TransactionStage.TRANSACTION_SUCCESSED;
        if (isTerminalErrorAfterProcessSended){
            transactionSuccess();
        } else {
            cacheSessionKeyInfo(data.getFw_sk(), data.getFw_kcv());
            if (cacheTransactionMethod == BasePinpadReader.TransactionMethod.ICC) {
                PaymentVerification.DolData dolData = data.getDol();
                PinpadFabric.getReader().sendICCTransactionResult(true, params.getOperationType() == MelneNiaApi.OperationType.REFUND, data.getTlv(), dolData == null ? null : dolData.get_89(), dolData == null ? null : dolData.get_8A(), dolData == null ? null : dolData.get_91(), dolData == null ? null : dolData.get_71(), dolData == null ? null: dolData.get_72());
            } else {
                completeTransaction();
            }
        }
    }

    /**
     * The failure mirror of the success path. Callers set cacheErrorMessage first, because the
     * direct path reports it. An ICC card gets a negative result with no data.
     */
    private void handleFailedOperation(String fw_sk, String fw_kcv) {
        transactionStage = TransactionStage.TRANSACTION_FAILED;
        if (isTerminalErrorAfterProcessSended){
            transactionError(cacheErrorMessage, false);
        } else {
            cacheSessionKeyInfo(fw_sk, fw_kcv);
            if (cacheTransactionMethod == BasePinpadReader.TransactionMethod.ICC) {
                PinpadFabric.getReader().sendICCTransactionResult(false, params.getOperationType() == MelneNiaApi.OperationType.REFUND, null, null, null, null, null, null);
            } else {
                completeTransaction();
            }
        }
    }

    /**
     * Answers that arrive after a reset are dropped. Only a failure for a sent request goes
     * through the transaction-result path. Errors at other times, such as during key loading, stop
     * the terminal, and the error is reported once onStop arrives.
     */
    private void handleFailedRestResponse(PaymentVerification data, String message, boolean isAuthError){
        if (modelStage == ModelStage.INACTIVE)
            return;

        cacheIsAuthError = isAuthError;
        cacheErrorMessage = message;

        if (modelStage == ModelStage.TRANSACTION_PROCESSING && transactionStage == TransactionStage.REQUEST_SENDED){
            handleFailedOperation(data == null ? null : data.getFw_sk(), data == null ? null : data.getFw_kcv());
        } else {
            stopTerminal();
        }

    }

    /**
     * Any transaction-stage change also forces modelStage to TRANSACTION_PROCESSING before it
     * notifies.
     */
    private void updateTransactionStage(TransactionStage transactionStage) {
        if (modelStage == ModelStage.INACTIVE)
            return;
        modelStage = ModelStage.TRANSACTION_PROCESSING;
        this.transactionStage = transactionStage;
        update();
    }

    private void updateStage(ModelStage modelStage) {
        if (this.modelStage == ModelStage.INACTIVE)
            return;
        this.modelStage = modelStage;
        update();
    }

    /**
     * INACTIVE starts a new run: state is reset and the reader is started on a new thread. The
     * stage is set to ACTIVATING first, so the reader's callbacks pass the INACTIVE guards. The
     * three stages after sending all show transactionStart.
     */
    private void update() {
        switch (modelStage){
            case INACTIVE:
                resetStage();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        modelStage = ModelStage.ACTIVATING;
                        PinpadFabric.getReader().start();
                    }
                });
                thread.start();
                break;
            case WAITING_FOR_SELECTION_DEVICE:
                if (callback != null)
                    callback.selectDevice(PinpadFabric.getReader().needPairing());
                break;
            case CONNECTING:
                if (callback != null)
                    callback.connecting(new PinpadBluetoothDevice(cacheCurrentDevice.mac, cacheCurrentDevice.name));
                break;
            case CONFIGURING:
                if (callback != null)
                    callback.configuring();
                break;
            case WAITING_CARD_INSERTION:
                if (callback != null)
                    callback.waitCard();
                break;
            case TRANSACTION_PROCESSING:
                switch (transactionStage){
                    case REQUEST_NOT_SENDED:
                        if (callback != null)
                            callback.terminalProcessing();
                        break;
                    case SIGNATURE:
                        if (callback != null)
                            callback.signatureRequest();
                        break;
                    case APPLICATION_SELECTION:
                        if (callback != null)
                            callback.applicationSelection(PinpadFabric.getReader().getReturnedApplications());
                        break;
                    case REQUEST_SENDED:
                    case TRANSACTION_SUCCESSED:
                    case TRANSACTION_FAILED:
                        if (callback != null)
                            callback.transactionStart();
                        break;
                }
                break;
            case STOPPING:
                if (callback != null)
                    callback.stopping();
                break;
        }
    }


    /**
     * Searcher updates refresh the UI only while device selection is shown, by sending
     * selectDevice again.
     */
    private BluetoothDeviceSearcher.BluetoothDeviceSearcherIntf getSearcherInterface() {
        return new BluetoothDeviceSearcher.BluetoothDeviceSearcherIntf() {

            @Override
            public void update() {
                if (modelStage == ModelStage.WAITING_FOR_SELECTION_DEVICE)
                    PinpadPaymentModel.this.update();
            }
        };
    }

    private BasePinpadReader.PinpadReaderCallback getReaderInterface() {
        return new BasePinpadReader.PinpadReaderCallback() {
            @Override
            public void onConnecting(PinpadBluetoothDevice device) {
                cacheCurrentDevice = device;
                updateStage(ModelStage.CONNECTING);
            }

            @Override
            public void onDeviceSelection() {
                PinpadFabric.getDeviceSearcher().start();
                updateStage(ModelStage.WAITING_FOR_SELECTION_DEVICE);
            }


            @Override
            public void onApplicationSelection() {
                updateTransactionStage(TransactionStage.APPLICATION_SELECTION);
            }

            @Override
            public void onConfiguring() {
                updateStage(ModelStage.CONFIGURING);
            }


            @Override
            public void onSessionKeyLoadingRequest(String terminalSerialNumber) {
                updateStage(ModelStage.CONFIGURING);
                sendKeyLoadingRequest(terminalSerialNumber);
            }

            @Override
            public void onWaitCard() {
                updateStage(ModelStage.WAITING_CARD_INSERTION);
            }

            @Override
            public void onCardDetected() {
                updateTransactionStage(TransactionStage.REQUEST_NOT_SENDED);
            }

            @Override
            public void onOnlineRequest(Map<String, String> checkDataDictionary, String terminalSerialNumber, String kcv, BasePinpadReader.TransactionMethod transactionMethod, boolean isSignatureRequired, boolean isPinEntered) {
                cachePinEntered = isPinEntered;
                cacheTerminalSerialNumber = terminalSerialNumber;
                cacheEMVOnlineTLV = checkDataDictionary;
                cacheTransactionMethod = transactionMethod;
                cacheKCV = kcv;
                if (isSignatureRequired){
                    updateTransactionStage(TransactionStage.SIGNATURE);
                } else {
                    sendEMVOnlineRequest(checkDataDictionary, terminalSerialNumber, kcv, transactionMethod, null);
                }
            }

            @Override
            public void onICCCompleted(Map<String, String> checkDataDictionary, String terminalSerialNumber) {
                if (params.getOperationType() == MelneNiaApi.OperationType.PAYMENT && checkDataDictionary != null && Global.getPaymentVerification(context).isNeedAdvice())
                    sendEMVAdviceRequest(checkDataDictionary, terminalSerialNumber);
                completeTransaction();
            }

            @Override
            public void onKeyLoaded(boolean isSuccess) {
                sessionKeyInfo = null;
                completeTransaction();
            }

            @Override
            public void onTransactionSuccessful() {
                if (modelStage == ModelStage.TRANSACTION_PROCESSING)
                    transactionSuccess();
            }

            @Override
            public void onStop() {
                if (modelStage != ModelStage.STOPPING)
                    return;

                if (isNeedShowErrorAfterStopped) {
                    if (cacheIsAuthError) {
                        authError(cacheErrorMessage);
                    } else {
                        transactionError(cacheErrorMessage, false);
                    }
                } else {
                    resetStage();
                    instance = null;
                    if (callback != null)
                        callback.stopped();
                }
            }

            @Override
            public void onFail(String errorMessage, boolean needClear) {
                // Before processing starts, any failure ends the operation. After the request is
                // sent, the error is only noted and the backend answer decides the outcome. If the
                // backend already approved, a terminal error still counts as success. A failure
                // after the model has stopped, such as the cancel of a stopped card wait, is dropped.
                if (modelStage == ModelStage.INACTIVE)
                    return;
                if (modelStage != ModelStage.TRANSACTION_PROCESSING){
                    transactionError(errorMessage, needClear);
                } else {
                    // SIGNATURE counts as sent here, so setSignature or cancelSignature still
                    // decides the outcome, with the flag set.
                    if (transactionStage == TransactionStage.REQUEST_SENDED || transactionStage ==TransactionStage.SIGNATURE){
                        isTerminalErrorAfterProcessSended = true;
                    } else if (transactionStage == TransactionStage.TRANSACTION_SUCCESSED){
                        transactionSuccess();
                    } else {
                        transactionError(errorMessage, needClear);
                    }
                }
            }

            @Override
            public String getAmount() {
                return getTransactionAmount();
            }

            @Override
            public boolean transactionRequestWasProcessedByBackend() {
                return transactionStage == TransactionStage.TRANSACTION_SUCCESSED || transactionStage == TransactionStage.TRANSACTION_FAILED;
            }

            @Override
            public boolean waitingCardInsertion() {
                return modelStage == ModelStage.WAITING_CARD_INSERTION;
            }

            @Override
            public BasePinpadReader.TransactionMethod transactionMethod() {
                return cacheTransactionMethod;
            }
        };
    }

    /**
     * Built on first use with the current login and password, and reused until resetStage. Refund
     * and process answers share the success path. onError passes data on so its session key can
     * still be loaded.
     */
    private PinpadRestWrapperIntf getRestWrapper(){
        if (restWrapper == null){
            restWrapper = PinpadFabric.createRestWrapper(context, params.getLogin(), params.getPassword(), new PinpadRestWrapperCallback() {

                @Override
                public void onTerminalCapabilities(String terminalCapabilities) {
                    RP750xHelper.setTerminalCapabilities(PinpadPaymentModel.this.context, terminalCapabilities);
                }

                @Override
                public void onRefundReturned(PaymentVerification data) {
                    handleSuccessedRestTransactionResponse(data);
                }

                @Override
                public void onProcessReturned(PaymentVerification data) {
                    handleSuccessedRestTransactionResponse(data);
                }

                @Override
                public void onKeyLoadingReturned(String sessionKey, String kcv) {
                    if (modelStage == ModelStage.INACTIVE)
                        return;

                    PinpadFabric.getReader().loadSessionKey(sessionKey, kcv, false);
                }

                @Override
                public void onError(String errorMessage, PaymentVerification data) {
                    handleFailedRestResponse(data, errorMessage, false);
                }

                @Override
                public void onAuthError(String errorMessage) {
                    handleFailedRestResponse(null, errorMessage, true);
                }
            });
        }
        return restWrapper;
    }

    /**
     * Works on the stored linked device for the terminal type and does not touch the model
     * instance.
     */
    public static void removeLinkedTerminal(Context context, final TerminalType terminalType){
        PinpadBluetoothDevice.clear(context, terminalType);
    }

    public static PinpadBluetoothDevice getLinkedTerminal(Context context, final TerminalType terminalType) {
        return PinpadBluetoothDevice.getDevice(context, terminalType);
    }
}
