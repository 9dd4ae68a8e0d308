/*
 * Contract between the UI and the pinpad payment model. The UI calls start() with a
 * PaymentModelCallback and answers the device, application and signature prompts the callback
 * raises. stop() is honoured only when canStop() is true.
 */
package com.melnenia.lib.models;

import android.content.Context;

import com.melnenia.lib.TransactionResult;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.rest.params.PaymentParams;

import java.util.List;

public interface PinpadPaymentModelIntf {

    /**
     * A run ends with transactionSuccess, transactionError, authError or stopped.
     */
    interface PaymentModelCallback {
        void connecting(PinpadBluetoothDevice device);

        void selectDevice(boolean needPairing);

        void configuring();

        void waitCard();

        void signatureRequest();

        void applicationSelection(List<String> applications);

        void terminalProcessing();

        void transactionStart();

        void stopping();

        void transactionSuccess(TransactionResult result);

        void transactionError(TransactionResult result);

        void authError(String message);

        void stopped();
    }

    void start(Context context, PaymentParams params, PaymentModelCallback callback);

    void stop();

    boolean canStop();

    void selectDevice(int index);

    void selectApplication(int index);

    void cancelSelectApplication();

    void setSignature(byte[] signature);

    void cancelSignature();

    List<String> getFoundDevices();
}
