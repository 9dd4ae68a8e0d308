/*
 * Works like the plain payment list but returns TransactionEx items. It also accepts search text
 * under q, a time zone under tz, and a withoutRefunds flag.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.TransactionEx;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.PaymentsExRequest;
import com.melnenia.lib.utils.ConvertUtils;

import java.util.ArrayList;

public class ListPaymentsExAsyncTask extends
        BaseRestAsyncTask<ArrayList<TransactionEx>, PaymentsExRequest> {

    public ListPaymentsExAsyncTask(Context context, RestResult answer) {
        super(context, PaymentsExRequest.class, answer);
    }

    public void setLen(int len) {
        setParam("len", ConvertUtils.objToString(len));
    }

    public void setOffset(int offset) {
        setParam("offset", ConvertUtils.objToString(offset));
    }

    /**
     * The search text is sent under the short key q.
     */
    public void setSearchText(String searchText) {
        setParam("q", searchText);
    }

    public void setTimeZone(int timeZone) {
        setParam("tz", ConvertUtils.objToString(timeZone));
    }
    
    /**
     * The flag is sent as "1" or "0", not as true or false.
     */
    public void setWithoutRefunds(boolean withoutRefunds) {
    	setParam("withoutRefunds", withoutRefunds ? "1" : "0");
    }
}
