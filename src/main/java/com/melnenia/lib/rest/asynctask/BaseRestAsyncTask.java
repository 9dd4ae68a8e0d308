/*
 * Runs one REST request off the UI thread and hands its outcome to a RestResult callback. The
 * constructor builds the request object reflectively from the given class. Setters then write
 * named string parameters into that object. execute runs its getValue in doInBackground, and
 * onPostExecute maps the result's error code to an error or a success call.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.melnenia.lib.beans.Result;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.BaseRequest;
import com.melnenia.lib.rest.request.Params;
import com.melnenia.lib.utils.ConvertUtils;
import com.melnenia.lib.utils.StringUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * T is the entity type carried inside Result, and V is the request class. The Handler arguments
 * passed to execute are ignored.
 */
public abstract class BaseRestAsyncTask<T, V extends BaseRequest> extends
        AsyncTask<Handler, Void, Result<T>> {

    /**
     * May be null, in which case every outcome is dropped. setcallback replaces it.
     */
    protected RestResult answer;
    /**
     * Created once in the constructor and then shared by every setter and by doInBackground.
     */
    private V request;

    protected Context context;

    public BaseRestAsyncTask(Context context,
            Class<V> request, RestResult answer) {
        this(context, request, answer, null);
    }

    /**
     * getConstructor finds only public constructors, so the request class must declare the
     * matching one public. Reflective exceptions are printed and are not rethrown.
     */
    public BaseRestAsyncTask(Context context,
            Class<V> request, RestResult answer, String requestParameters) {

        this.context = context;
        this.answer = answer;
        Constructor<V> c;

        // The request is created reflectively through its (Context) or (Context, String) constructor
        if (requestParameters == null) {
            try {
                c = request.getConstructor(Context.class);
                this.request = c.newInstance(context);
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (SecurityException e1) {
                e1.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            try {
                c = request.getConstructor(Context.class, String.class);
                this.request = c.newInstance(context, requestParameters);
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (SecurityException e1) {
                e1.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null or empty key is replaced by a fixed default string, so session_key is set even when
     * no key is known.
     */
    public void setSessionKey(String sessionKey) {
        setParam("session_key",
                TextUtils.isEmpty(sessionKey) ? "12345" : sessionKey);
    }

    public void setEncryptedData(String data){
        setParam("encrypted_data", data);
    }
    
    /**
     * This setter and the empty ones after it send nothing unless a subclass such as
     * BasePaymentAsyncTask or BaseRefundAsyncTask overrides them. On any other task, calling them
     * has no effect.
     */
    public void setInn(String inn) {
        ;
    }

    public void setAddFields(String addFields) {
        ;
    }

    public void setPurchase(String purchase) {
        ;
    }
    
    public void setDate(String date) {
        ;
    }

    public void setPhoneClient(String phone) {
        ;
    }

    public void setEmailClient(String email) {
        ;
    }

    public void setAmount(double amount) {
        ;
    }

    public void setDiscount(double discount) {
        ;
    }

    public void setCurrency(int currency) {
        ;
    }

    public void setDescription(String description) {
        ;
    }

    public void setTransactionNumber(String transactionNumber) {
        ;
    }

    public void setIMEI(String imei) {
        ;
    }

    public void setUUID(String uuid) {        
        ;
    }
    
    /**
     * A null location sends both lat and lng as empty strings rather than leaving them out.
     */
    public void setCoordinate(Location loc) {
        setParam("lat", loc != null ? ConvertUtils.objToString(loc.getLatitude()) : "");
        setParam("lng", loc != null ? ConvertUtils.objToString(loc.getLongitude()) : "");
    }

    public void setOs(String os) {
        setParam("os", os);
    }
    
    public void setAppVersion(String appVersion) {
        setParam("app_version", appVersion);
    }

    /**
     * Every setter funnels through here into the request. Setters therefore belong before execute,
     * because doInBackground reads the request on another thread.
     */
    public void setParam(String nameParam, String valueParam) {
        request.addParam(nameParam, valueParam);
    }

    public void setParams(Params param) {
        request.setParams(param);
    }

    public Params getParams() {
        return request.getParams();
    }

    public String getMethod() {
        return request.getMethod();
    }

    protected Result<T> getValues() {
        return request.getValue();
    }

    /**
     * Runs on a background thread and returns the request's getValue result unchanged.
     */
    @Override
    protected Result<T> doInBackground(Handler... params) {
        return getValues();
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * Runs on the UI thread, and a null result triggers no callback. Code 1 reports the
     * error_not_connection_inet string with a null entity. Any other nonzero code reports the
     * server message, or that same string when the message is empty, together with the entity.
     * Code 0 reports success.
     */
    @Override
    protected void onPostExecute(Result<T> result) {
        if (result == null) {
            return;
        }

        if (result.getErrorCode() == 1) {
            if (answer != null) {
                answer.error(
                        this,
                        result.getErrorCode(),
                        StringUtils.getResourseString(context,
                                "error_not_connection_inet"), null);
            }
        } else if (result.getErrorCode() != 0) {
            if (answer != null) {
                answer.error(
                        this,
                        result.getErrorCode(),
                        TextUtils.isEmpty(result.getMessage()) ? StringUtils
                                .getResourseString(context,
                                        "error_not_connection_inet") : result
                                .getMessage(), result.getEntity());
            }
        } else {
            if (answer != null) {
                answer.success(this, result.getErrorCode(), result.getEntity());

            }
        }
    }

    /**
     * Replacing the callback affects only outcomes delivered after the change.
     */
    public void setcallback(RestResult callBack) {
        answer = callBack;
    }

}
