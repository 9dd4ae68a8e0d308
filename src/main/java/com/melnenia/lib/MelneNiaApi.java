/*
 * Fronts the library's payment flows through one process-wide instance. It validates payment
 * parameters, stores order and client data, and hands the transaction to a payment model chosen by
 * terminal type. startTransaction accepts only the DRD50 terminal, while the inner PinPadApi
 * accepts the RP750X and QPos terminals. Both take the same readerLock, so only one start runs at
 * a time across the two. The stop, progress and selection calls act on whichever model the last
 * start stored, and before any start they do nothing or return defaults. Transaction history
 * requests go through their own lock.
 */
package com.melnenia.lib;

import android.content.Context;
import android.text.TextUtils;

import com.melnenia.lib.beans.Client;
import com.melnenia.lib.beans.Order;
import com.melnenia.lib.beans.TerminalType;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.models.DRD50PaymentModel;
import com.melnenia.lib.models.PaymentModelIntf;
import com.melnenia.lib.models.PinpadPaymentModel;
import com.melnenia.lib.models.PinpadPaymentModelIntf;
import com.melnenia.lib.models.TransactionsListModel;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.reader.utils.rp750x.PreferredDevice;
import com.melnenia.lib.rest.params.GetTransactionsListExParams;
import com.melnenia.lib.rest.params.PaymentParams;
import com.melnenia.lib.utils.FormatUtils;
import com.melnenia.lib.utils.StringUtils;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Программный интерфейс для работы с терминалом и проведения транзаций
 */
public class MelneNiaApi {

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static MelneNiaApi instance = new MelneNiaApi();
    /**
     * One pinpad facade per outer instance; as an inner class it reaches this object's readerLock
     * and checkArgs.
     */
    private PinPadApi pinPadInstance = new PinPadApi();

    /**
     * Set only by startTransaction after validation and the terminal check pass; null until the
     * first successful start.
     */
    private PaymentModelIntf paymentModel;

    /**
     * Held by both startTransaction methods, so a DRD50 start and a pinpad start cannot run
     * validation and model start at the same time.
     */
    private Object readerLock = new Object();
    /**
     * Kept apart from readerLock, so a history request does not wait behind a payment that is
     * starting.
     */
    private Object transactionsLock = new Object();

    private MelneNiaApi() {
    }

    /**
     * Получить экземпляр класса
     *
     * @return экземпляр класса
     */
    public static MelneNiaApi getInstance() {
        return instance;
    }

    /**
     * Начать транзакцию
     *
     * @param context      контекст приложения/активитя
     * @param args         параметры транзакцтт
     * @param modelCallbak интервейс-обратный вызов с событиями транзацкции
     * @throws MelneNiaException
     */
    public void startTransaction(Context context, PaymentParams args, PaymentModelIntf.PaymentModelCallback modelCallbak) throws MelneNiaException {
        synchronized (readerLock) {
            // Validation runs first and, for payments, also saves order and client data. An
            // invalid argument throws code 0 or 1 before the terminal type is looked at.
            this.checkArgs(args, context);
            if (args.getTerminalType() != TerminalType.DATECS_DRD50)
                throw new MelneNiaException(2, StringUtils.getResourseString(context, "exception_args_unsupported_terminal_type"));
            // The model is fetched and stored anew on each start, replacing any earlier one that
            // the stop and progress calls would have used.
            paymentModel = DRD50PaymentModel.getInstance();
            paymentModel.start(context, args, modelCallbak);
        }
    }

    public void setApplicationSelected(int selectedIndex) {
        // Ignored when no transaction has been started.
        if (paymentModel != null)
            paymentModel.applicationSelection(selectedIndex);
    }

    /**
     * Получение списка транзакций
     *
     * @param context  контекст приложения/активитя
     * @param args     параметры запроса
     * @param callback интерфейс-обратный вызов с результатами
     * @throws MelneNiaException
     */
    public void getTransactionsEx(Context context, GetTransactionsListExParams args, TransactionsListModel.TransactionsListExCallback callback) throws MelneNiaException {
        synchronized (transactionsLock) {
            // Uses the same null, login and password checks as checkArgs, but checks no amount and
            // saves no order or client data.
            if (args == null) {
                throw new MelneNiaException(0, StringUtils.getResourseString(context, "exception_args_is_null"));
            } else if (TextUtils.isEmpty(args.getLogin()) && !FormatUtils.isNumeric(args.getLogin())) {
                throw new MelneNiaException(1, StringUtils.getResourseString(context, "exception_args_format_login"));
            } else if (TextUtils.isEmpty(args.getPassword()) && !FormatUtils.isNumeric(args.getPassword())) {
                throw new MelneNiaException(1, StringUtils.getResourseString(context, "exception_args_format_password"));
            }
            TransactionsListModel.getInstance().startEx(context, callback, args);
        }
    }

    /**
     * Остановить проведение транзации
     */
    public void stopTransaction() {
        if (paymentModel != null)
            paymentModel.stop();
    }

    public double getProgress() {
        // Reports 0.0 before any start, and getChargeLevel likewise reports 0.
        return paymentModel != null ? paymentModel.getProgress() : 0.0;
    }

    public int getChargeLevel() {
        return paymentModel != null ? paymentModel.getChargeLevel() : 0;
    }

    /**
     * Overwrites amount, discount and description on the order Global returns and saves it back.
     * It then replaces the stored client with a new one built only from mail, phone and signature.
     */
    private void saveArgs(PaymentParams args, Context context) {
        Order order = Global.getOrderN(context);
        order.setAmount(args.getAmount());
        order.setDiscount(args.getDiscount());
        order.setDescription(args.getDescription());
        Global.setOrder(context, order);

        Client client = new Client();
        client.setEmail(args.getMail());
        client.setPhone(args.getPhone());
        client.setSignature(args.getSignature());
        Global.setClient(context, client);
    }

    /**
     * Checks run in a fixed order and the first failure throws. Null arguments give code 0; a bad
     * login, password, amount, description, transaction number or signature gives code 1. A refund
     * needs a non-empty transaction number and saves nothing. Any other operation needs a
     * signature when the terminal is DRD50 and then saves order and client. A negative amount
     * fails, while zero passes.
     */
    private void checkArgs(PaymentParams args, Context context) throws MelneNiaException {
        if (args == null) {
            throw new MelneNiaException(0, StringUtils.getResourseString(context, "exception_args_is_null"));
        } else if (TextUtils.isEmpty(args.getLogin()) && !FormatUtils.isNumeric(args.getLogin())) {
            throw new MelneNiaException(1, StringUtils.getResourseString(context, "exception_args_format_login"));
        } else if (TextUtils.isEmpty(args.getPassword()) && !FormatUtils.isNumeric(args.getPassword())) {
            throw new MelneNiaException(1, StringUtils.getResourseString(context, "exception_args_format_password"));
        } else if (args.getAmount() == null || args.getAmount() < 0) {
            throw new MelneNiaException(1, StringUtils.getResourseString(context, "exception_args_format_amount"));
        } else if (args.getDescription() == null) {
            throw new MelneNiaException(1, StringUtils.getResourseString(context, "exception_args_format_description"));
        } else if (args.getOperationType() == OperationType.REFUND) {
            if (TextUtils.isEmpty(args.getTransactionNumber()))
                throw new MelneNiaException(1, StringUtils.getResourseString(context, "exception_args_format_transaction_number"));
        } else {
            if (args.getSignature() == null && args.getTerminalType() == TerminalType.DATECS_DRD50)
                throw new MelneNiaException(1, StringUtils.getResourseString(context, "exception_args_format_signature"));
            saveArgs(args, context);
        }
    }

    public void changeTestMode(Context context, boolean test) {
        // Passes 2 when test mode is on and 0 otherwise; this method writes no other value.
        Global.setIDServer(context, test ? 2 : 0);
    }

    public void migration(Context context) {
        // Moves a stored preferred device into the pinpad storage for the RP750X terminal type,
        // then deletes the old entry, so a second call finds nothing and does nothing.
        Device device = PreferredDevice.get(context);

        if (device != null) {
            PinpadBluetoothDevice pinpadBluetoothDevice = new PinpadBluetoothDevice(
                    device.getIdentifier(),
                    device.getName()
            );
            pinpadBluetoothDevice.save(context, TerminalType.INGENICO_RP750X);
            PreferredDevice.remove(context);
        }
    }

    public PinPadApi pinPad() {
        return pinPadInstance;
    }

    public class PinPadApi {

        /**
         * Set by this class's startTransaction. The selection, signature and canStop calls below
         * dereference it, so they must follow a start or they throw NullPointerException.
         */
        private PinpadPaymentModelIntf pinPadPaymentModel;

        private PinPadApi() {
        }

        public void startTransaction(Context context, PaymentParams args, PinpadPaymentModelIntf.PaymentModelCallback callBack) throws MelneNiaException {
            synchronized (readerLock) {
                checkArgs(args, context);
                // Only RP750X and QPos are accepted here; a DRD50 request throws code 2 and must
                // go through the outer startTransaction.
                if (args.getTerminalType() != TerminalType.INGENICO_RP750X && args.getTerminalType() != TerminalType.GARDAZO_QPOS)
                    throw new MelneNiaException(2, StringUtils.getResourseString(context, "exception_args_unsupported_terminal_type"));
                pinPadPaymentModel = PinpadPaymentModel.getInstance();
                pinPadPaymentModel.start(context, args, callBack);
            }
        }

        public void stopTransaction(){
            if (pinPadPaymentModel != null)
                pinPadPaymentModel.stop();
        }

        public void removeLinkedDevice(Context context, TerminalType terminalType) {
            PinpadPaymentModel.removeLinkedTerminal(context, terminalType);
        }

        public PinpadBluetoothDevice getLinkedTerminal(Context context, TerminalType terminalType) {
            return PinpadPaymentModel.getLinkedTerminal(context, terminalType);
        }

        public List<String> getFoundDevices() {
            // Returns a new empty list before any start, so callers get a list rather than null
            // from this branch.
            return pinPadPaymentModel == null ? new ArrayList<>() : pinPadPaymentModel.getFoundDevices();
        }

        public void selectDevice(int position){
            pinPadPaymentModel.selectDevice(position);
        }

        public boolean canStop() {
            return pinPadPaymentModel.canStop();
        }

        public void selectApplication(int position) {
            pinPadPaymentModel.selectApplication(position);
        }

        public void cancelSelectApplication() {
            pinPadPaymentModel.cancelSelectApplication();
        }

        public void setSignature(byte[] signature, Context context) throws MelneNiaException {
            // Null or zero-length signatures throw code 3 and never reach the model.
            if (signature == null || signature.length == 0)
                throw new MelneNiaException(3, StringUtils.getResourseString(context, "exception_signature_is_missing"));
            else
                pinPadPaymentModel.setSignature(signature);
        }

        public void cancelSignature() {
            pinPadPaymentModel.cancelSignature();
        }

    }

    public enum OperationType {
        PAYMENT,
        REFUND
    }

}
