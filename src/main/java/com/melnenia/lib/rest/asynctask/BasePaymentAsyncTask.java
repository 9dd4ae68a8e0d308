/*
 * Shared base for payment tasks, which subclasses reuse by fixing only the request and result
 * types. BaseRestAsyncTask's setters for purchase, amount, currency, contact and device fields do
 * nothing, and this class overrides them so that each one writes its named parameter into the
 * request. It also adds the fb, sign, kcv, did and dol parameters, and it routes cancellation to
 * the normal result handling.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.BaseRequest;
import com.melnenia.lib.utils.ConvertUtils;

public class BasePaymentAsyncTask<T, V extends BaseRequest> extends
        BaseRestAsyncTask<T, V> {

    public BasePaymentAsyncTask(Context context, Class<V> request,
            RestResult answer) {
        super(context, request, answer);
    }

    @Override
    public void setPurchase(String purchase) {
        setParam("purchase", purchase);
    }

    @Override
    public void setEncryptedData(String data) {
        setParam("encrypted_data", data);
    }

    @Override
    public void setDate(String date) {
        setParam("date", date);
    }

    /**
     * A boolean is sent as "1" or "0".
     */
    public void setFallback(boolean fallback) {
        setParam("fb", fallback ? "1" : "0");
    }

    /**
     * String.format uses the default locale, so a comma decimal separator is swapped for a dot:
     * 12.5 formats as "12,50" in such a locale and is sent as "12.50".
     */
    @Override
    public void setAmount(double amount) {
        setParam("amount",
                String.format("%.2f", amount).replace(",", "."));
    }

    @Override
    public void setDiscount(double discount) {
        setParam("discount",
                String.format("%.2f", discount).replace(",", "."));
    }

    @Override
    public void setCurrency(int currency) {
        setParam("currency", ConvertUtils.objToString(currency));
    }

    @Override
    public void setDescription(String description) {
        setParam("description", description);
    }

    @Override
    public void setPhoneClient(String phone) {
        setParam("phone", phone);
    }

    @Override
    public void setEmailClient(String email){
        setParam("email", email);
    }

    public void setSignature(String signature){
        setParam("sign", signature);
    }

    @Override
    public void setIMEI(String imei) {
        setParam("imei", imei);
    }

    @Override
    public void setUUID(String uuid) {
        setParam("uuid", uuid);
    }

    /**
     * The value is sent under the key recipient_inn, not under inn.
     */
    @Override
    public void setInn(String inn) {
        setParam("recipient_inn", inn);
    }

    @Override
    public void setAddFields(String addFields) {
        setParam("add_fields", addFields);
    }

    /**
     * After cancel, AsyncTask calls onCancelled instead of onPostExecute. Forwarding here means a
     * cancelled payment still reaches the callback, while a null result still produces no
     * callback.
     */
    @Override
    protected void onCancelled(com.melnenia.lib.beans.Result<T> result) {
        onPostExecute(result);
    }

    public void setKcv(String kcv) {
        setParam("kcv", kcv);
    }

    public void setTerminalSerialNumber(String did) {
        setParam("did", did);
    }

    public void setDOLList(String dolList) {
        setParam("dol", dolList);
    }

}
