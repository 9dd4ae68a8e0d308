/*
 * Shared base for refund tasks. It overrides BaseRestAsyncTask's no-op setters for description,
 * amount, purchase, uuid, date and add_fields. It also adds the number, fb, did, kcv, dol and sign
 * parameters. It does not override onCancelled, so a cancelled refund never reaches onPostExecute.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.BaseRequest;

public class BaseRefundAsyncTask<T, V extends BaseRequest> extends
        BaseRestAsyncTask<T, V> {

    public BaseRefundAsyncTask(Context context, Class<V> request,
            RestResult answer) {
        super(context, request, answer);
    }

    @Override
    public void setDescription(String description) {
        setParam("description", description);
    }

    /**
     * This uses the same two-decimal format with a dot as the payment base: 3 is sent as "3.00"
     * even in a locale that writes "3,00".
     */
    @Override
    public void setAmount(double amount) {
        setParam("amount",
                String.format("%.2f", amount).replace(",", "."));
    }

    @Override
    public void setPurchase(String purchase) {
        setParam("purchase", purchase);
    }

    /**
     * Sent under the key number, the same key that PaymentNotifyAsyncTask uses for
     * setTransactionNumber.
     */
    public void setNumberTransaction(String number) {
        setParam("number", number);
    }

    public void setFallback(boolean fallback) {
        setParam("fb", fallback ? "1" : "0");
    }

    @Override
    public void setUUID(String uuid) {
        setParam("uuid", uuid);
    }

    @Override
    public void setDate(String date) {
        setParam("date", date);
    }

    @Override
    public void setAddFields(String addFields) {
        setParam("add_fields", addFields);
    }

    public void setTerminalSerialNumber(String did) {
        setParam("did", did);
    }

    public void setKcv(String kcv) {
        setParam("kcv", kcv);
    }

    public void setDOLList(String dolList) {
        setParam("dol", dolList);
    }

    public void setSignature(String sign) {
        setParam("sign", sign);
    }

}
