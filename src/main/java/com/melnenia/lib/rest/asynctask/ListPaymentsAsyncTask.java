/*
 * Lists transactions by sending len, offset and type as string parameters. The callback receives
 * an ArrayList of Transaction.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.Transaction;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.PaymentsRequest;
import com.melnenia.lib.utils.ConvertUtils;

import java.util.ArrayList;

public class ListPaymentsAsyncTask extends
		BaseRestAsyncTask<ArrayList<Transaction>, PaymentsRequest> {

	public ListPaymentsAsyncTask(Context context, RestResult answer) {
		super(context, PaymentsRequest.class, answer);
	}

	/**
	 * Each integer setter converts its value with ConvertUtils.objToString before storing it.
	 */
	public void setLen(int len) {
		setParam("len", ConvertUtils.objToString(len));
	}

	public void setOffset(int offset) {
		setParam("offset", ConvertUtils.objToString(offset));
	}

	public void setType(int type) {
		setParam("type", ConvertUtils.objToString(type));
	}

}
