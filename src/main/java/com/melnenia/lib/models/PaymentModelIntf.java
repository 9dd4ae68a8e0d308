package com.melnenia.lib.models;

import android.content.Context;

import com.melnenia.lib.TransactionResult;
import com.melnenia.lib.rest.params.PaymentParams;

import java.util.List;

/**
 * Интерфейс для получения обновлений по процессу получения карты картовывода, авторизации и платежа.
 * Пока реализован только для {@link DRD50PaymentModel} (стандартного терминала melnenia)
 */

public interface PaymentModelIntf {

    /**
     * Стартует процесс получения карты картовывода и проведения платежа
     * @param context контекст приложения
     * @param params параметры для платежа
     * @param callback и интерфейс с клиентом
     */
    void start(Context context, PaymentParams params, PaymentModelCallback callback);
    /**
     * Ends the reader session and discards the server wrapper of the current run.
     */
    void stop();


    int getChargeLevel();
    void setApplication(int index);

    void applicationSelection(int index);

    /**
     * Производит прогнозный расчет того, сколько еще осталось ждать
     * @return 0 - 1
     */
    double getProgress();

    /**
     * Callback, возвращаемый клиенту для получения статуса процессов
     */
    interface PaymentModelCallback {
        void cardDetected();
        void requestSended();
        void disconnected();
        void connected();
        void applicationSelection(List<String> applications);
        void fallback(String msg);
        void transactionSuccess(TransactionResult result);
        void transactionError(TransactionResult result);
        void authError(String error);
    }
}
