/*
 * Drives one card transaction by pairing events from the DRD50Reader singleton with replies from a
 * DRD50RestWrapper. start stores the inputs, starts the reader with the listener from
 * getReaderInterface, and calls startPayment. Reader events then send init, process, refund or
 * magstripe requests, and wrapper replies are either passed back to the reader or end the run.
 * workStage and isErrorAfterProcessSended decide whether a reader disconnect or failure ends the
 * run at once or waits for the process reply, and isTransactionSuccessProcessed lets success run
 * once per run.
 */
package com.melnenia.lib.models;

import android.content.Context;

import com.melnenia.lib.MelneNiaApi;
import com.melnenia.lib.TransactionResult;
import com.melnenia.lib.beans.DRD50EmvInitData;
import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.models.utils.OrderHelper;
import com.melnenia.lib.reader.DRD50Reader;
import com.melnenia.lib.rest.params.PaymentParams;
import com.melnenia.lib.rest.wrapper.DRD50RestWrapper;

import java.util.Date;

/**
 * Класс, отвечающий за orchestration получения карты картовывода и отправки запроса в Melnenia. Возвращает карты и статусы через интерфейс {@link PaymentModelIntf.PaymentModelCallback}
 *
 * @see {@link PaymentModelIntf.PaymentModelCallback}
 */
public class DRD50PaymentModel extends BaseDefaultPaymentModel {

    protected static final String TAG = DRD50PaymentModel.class.getSimpleName();
    private static final String OPERATION_TYPE_PAYMENT = "payment";
    private static final String OPERATION_TYPE_REFUND = "refund";


    private static DRD50PaymentModel instance = new DRD50PaymentModel();

    public static DRD50PaymentModel getInstance() {
        return instance;
    }

    private DRD50PaymentModel() {
    }

    private boolean isTransactionSuccessProcessed;
    /**
     * Set to BEGIN when a run starts, PROCESS_SENDED when onEMVProcess sends the process request,
     * and PROCESS_RECEIVED when the server answers.
     */
    private WorkStage workStage;
    /**
     * True when the reader failed or was unplugged while the process request was out; the later
     * process reply then completes the run without answering the reader.
     */
    private boolean isErrorAfterProcessSended;
    private DRD50RestWrapper drd50RestWrapper;

    @Override
    protected DRD50RestWrapper getRestWrapper() {
        // Built lazily with the login and password from params, so params must be set first; the
        // wrapper stays until stop clears it.
        if (drd50RestWrapper == null) {
            final DRD50RestWrapper rw = new DRD50RestWrapper(context, params.getLogin(), params.getPassword());
            DRD50RestWrapper.DRD50RestWrapperIntf intf = new DRD50RestWrapper.DRD50RestWrapperIntf() {
                @Override
                public void onInitReturned(DRD50EmvInitData data) {
                    // rw is compared with the current field so that init replies from a wrapper
                    // dropped by stop are not forwarded to the reader.
                    if (drd50RestWrapper == rw)
                        DRD50Reader.getInstance().sendEMVInitAnswer(data.getMsg());
                }

                @Override
                public void onProcessReturned(PaymentVerification data) {
                    savePaymentResult(data);
                    workStage = WorkStage.PROCESS_RECEIVED;

                        // The reader is gone after PROCESS_SENDED, so the verification just saved
                        // is reported as success directly.
                        if (isErrorAfterProcessSended) {
                            transactionSuccess();
                        } else {
                            DRD50Reader.getInstance().sendEMVProcessAnswer(data.getIccRelatedData());
                        }

                }

                @Override
                public void onRefundReturned(PaymentVerification data) {
                    saveRefundResult(data);
                    workStage = WorkStage.PROCESS_RECEIVED;
                    transactionSuccess();
                }

                @Override
                public void onMsrProcessReturned(PaymentVerification data) {
                    savePaymentResult(data);
                    transactionSuccess();
                }

                @Override
                public void onMsrRefundReturned(PaymentVerification data) {
                    saveRefundResult(data);
                    transactionSuccess();
                }

                // The labels go to the caller, and the index it picks is later used by
                // applicationSelection to look up the matching selection command.
                @Override
                public void onApplicationSelection(PaymentVerification data) {
                    callback.applicationSelection(data.getAid_labels());
                }

                @Override
                public void onFallback(String msg) {
                    // A reply to a stopped run, whose wrapper stop() has cleared, is ignored.
                    if (drd50RestWrapper != rw)
                        return;
                    drd50RestWrapper.setFallback();
                    callback.fallback(msg);
                }

                @Override
                public void onError(String message) {
                    transactionError(message);
                }

                @Override
                public void onAuthError(String error) {
                    callback.authError(error);
                }
            };
            rw.setintf(intf);
            drd50RestWrapper = rw;
        }
        return drd50RestWrapper;
    }

    private void savePaymentResult(PaymentVerification data) {
        Global.setPaymentVerification(context, data);
    }

    private void saveRefundResult(PaymentVerification data) {
        Global.setPaymentVerification(context, data);
    }

    /**
     * The guard stops repeated triggers (unplug, failure, final advice, refund reply) from ending
     * EMV, clearing the order and calling the callback more than once per run.
     */
    private void transactionSuccess() {
        if (!isTransactionSuccessProcessed) {
            isTransactionSuccessProcessed = true;
            DRD50Reader.getInstance().endEMV();
            OrderHelper.clear(context, params.getOperationType());
            if (callback != null) {
                callback.transactionSuccess(new TransactionResult(context, params.getOperationType()));
            }
        }
    }

    private void transactionError(String msg) {

        // A null wrapper means stop has run, so errors arriving afterwards are dropped. Otherwise
        // the wrapper is refreshed and the error is stored via OrderHelper under the operation
        // type.
        if (drd50RestWrapper != null) {
            drd50RestWrapper.refresh();
            OrderHelper.setError(context, msg, params.getOperationType());
            callback.transactionError(new TransactionResult(context, params.getOperationType()));
        }


    }

    public void start(Context context, PaymentParams params, PaymentModelCallback callback) {
        super.start(context, params, callback);
        DRD50Reader.getInstance().startReader(context, getReaderInterface());
        startPayment();
    }

    public int getChargeLevel() {
        return DRD50Reader.getInstance().getChargeLevel();
    }

    public void startPayment() {
        // While OrderHelper holds an error for this operation type, it is reported straight away
        // instead of starting a new read.
        if (OrderHelper.getError(context, params.getOperationType()) != null) {
            callback.transactionError(new TransactionResult(context, params.getOperationType()));
        } else if (!getRestWrapper().inProgress()) {
            workStage = WorkStage.BEGIN;
            isErrorAfterProcessSended = false;
            isTransactionSuccessProcessed = false;
            DRD50Reader.getInstance().start(context);
        } else {
            onRequestStarted();
        }
    }

    private enum WorkStage {
        BEGIN, PROCESS_SENDED, PROCESS_RECEIVED,
    }

    private DRD50Reader.DRD50ReaderInterface getReaderInterface() {
        return new DRD50Reader.DRD50ReaderInterface() {
            @Override
            public void onUnplugged() {
                // Before the process request, an unplug is reported as a disconnect and the charge
                // level is reset. While the request is out it is only flagged, and at any other
                // stage the run ends as success.
                if (workStage == WorkStage.BEGIN) {
                    chargeLevel = 0;
                    if (callback != null) {
                        callback.disconnected();
                    }
                } else if (workStage == WorkStage.PROCESS_SENDED) {
                    isErrorAfterProcessSended = true;
                } else {
                    transactionSuccess();
                }
            }

            @Override
            public void onPlugged() {
                if (callback != null) callback.connected();
            }

            @Override
            public void onMSRProcess(String encData) {
                // On the magstripe path, payment and refund each send one request, and its reply
                // ends the run through transactionSuccess.
                if (params.getOperationType() == MelneNiaApi.OperationType.PAYMENT) {
                    getRestWrapper().sendMsrProcess(encData);
                } else {
                    getRestWrapper().sendMsrRefund(encData, params.getDescription(), params.getTransactionNumber(), params.getAmount());
                }
                onRequestStarted();
                startTransactionTimestamp = new Date().getTime();
            }

            @Override
            public void onFail(String msg) {
                // Follows the same stage rules as onUnplugged, except that an early failure
                // becomes a transaction error, and only when a callback is set.
                if (workStage == WorkStage.BEGIN) {
                    if (callback != null) {
                        transactionError(msg);
                    }
                } else if (workStage == WorkStage.PROCESS_SENDED) {
                    isErrorAfterProcessSended = true;
                } else {
                    transactionSuccess();
                }
            }

            @Override
            public void onEMVStart(String msg, String key, String termId) {
                if (params.getOperationType() == MelneNiaApi.OperationType.PAYMENT) {
                    getRestWrapper().sendInit(msg, key, OPERATION_TYPE_PAYMENT, termId);
                } else {
                    getRestWrapper().sendInit(msg, key, OPERATION_TYPE_REFUND, termId);
                }
                onRequestStarted();
            }

            @Override
            public void onEMVProcess(String encData) {
                // The stage is set before sending, so from now on a disconnect or failure waits
                // for the process reply.
                workStage = WorkStage.PROCESS_SENDED;
                if (params.getOperationType() == MelneNiaApi.OperationType.PAYMENT) {
                    getRestWrapper().sendProcessPayment(encData);
                } else {
                    getRestWrapper().sendRefund(encData, params.getDescription(), params.getTransactionNumber());
                }
            }

            @Override
            public void onEMVFinalAdvice(String encData) {
                // Relies on a verification saved by an earlier process reply. The advice is sent
                // only if that verification asks for it, and the run ends as success either way.
                if (Global.getPaymentVerification(context).isNeedAdvice()) {
                    getRestWrapper().sendFinalAdvice(encData);
                }
                transactionSuccess();
            }

            @Override
            public void onCardDetected() {
                if (callback != null) {
                    callback.cardDetected();
                }
            }

            @Override
            public String getAmount() {
                return getTransactionAmount();
            }
        };
    }

    @Override
    public void setApplication(int index) {

    }

    @Override
    public void stop() {
        // Clearing the field first makes the identity checks in getRestWrapper ignore later
        // replies from the old wrapper, and the next getRestWrapper call builds a new one.
        drd50RestWrapper = null;
        DRD50Reader.getInstance().stop();
    }

    @Override
    public void applicationSelection(int index) {
        // index must fall within the aid selection commands held in the wrapper's last result; the
        // chosen command goes to the reader and the progress clock restarts.
        DRD50Reader.getInstance().sendEMVCardholderSelection(getRestWrapper().getResult().getAid_selection_commands().get(index));
        startTransactionTimestamp = new Date().getTime();
    }
}
