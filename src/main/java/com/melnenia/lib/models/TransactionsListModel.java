/*
 * Sends a paged, filterable transaction-list request through a REST wrapper that is built once,
 * and reports the outcome through a single shared callback. startEx stores the context and
 * callback, then sends only when no request is pending or the new params differ from the pending
 * ones. The wrapper's callbacks clear those params once a result, error or auth error arrives.
 * Context, params and callback are shared fields, so a later startEx call replaces the callback
 * that an earlier pending request will report to.
 */
package com.melnenia.lib.models;

import android.content.Context;

import com.melnenia.lib.beans.TransactionEx;
import com.melnenia.lib.rest.params.GetTransactionsListExParams;
import com.melnenia.lib.rest.wrapper.TransactionsListRestWrapper;

import java.util.List;

public class TransactionsListModel {
	/**
	 * Created on the first getInstance call and reused for every later call.
	 */
	private static TransactionsListModel instance = null;
	
	public static TransactionsListModel getInstance() {
		if (instance == null)
			instance = new TransactionsListModel();
		return instance;
	}
	
	public interface TransactionsListExCallback extends TransactionsListCommonCallback {
		void onSuccess(List<TransactionEx> list);
    }

    /**
     * Private, so code outside this class can only supply it through TransactionsListExCallback;
     * onTransactionSended fires as soon as the request is handed to the wrapper, before any
     * result.
     */
    private interface TransactionsListCommonCallback {
        void transactionError(String error);
        void onTransactionSended();
		void onAuthError(String error);
    }

    private TransactionsListModel() {}
    
    private Context context;
    private GetTransactionsListExParams paramsEx;
    
    private TransactionsListRestWrapper restWrapper;
    
	/**
	 * Stored as the common type, but the success path casts it to TransactionsListExCallback,
	 * which startEx always passes in.
	 */
	private TransactionsListCommonCallback callback;

	
	/**
	 * The wrapper is built once and takes the context, login and password of the current params
	 * on each request.
	 */
	private TransactionsListRestWrapper getRestWrapper() {
		if (restWrapper == null) {
			restWrapper = new TransactionsListRestWrapper(context, paramsEx.getLogin(), paramsEx.getPassword(), new TransactionsListRestWrapper.TransactionsListRestWrapperIntf() {
				@Override
				public void onProcessExReturned(List<TransactionEx> list) {
					// Clearing params on success or error lets a repeat call with equal params
					// send again.
					paramsEx = null;
					((TransactionsListExCallback) callback).onSuccess(list);
				}

                @Override
                public void onProcessError(String error) {
                    paramsEx = null;
                    callback.transactionError(error);
                }

				@Override
				public void onAuthError(String error) {
					paramsEx = null;
					callback.onAuthError(error);
				}
			});
		}
		restWrapper.updateContextAndAuthData(context, paramsEx.getLogin(), paramsEx.getPassword());
		return restWrapper;
	}

    public void startEx(Context context, TransactionsListExCallback callback, GetTransactionsListExParams paramsEx) {
    	setContext(context);
        setCallback(callback);

        // Example: while a request for offset 0 is still pending, a second call with equal params
        // only swaps the callback and sends nothing; once the first request finishes and paramsEx
        // is cleared, the same params send again.
        if ((this.paramsEx == null) || !this.paramsEx.equals(paramsEx)) {
            this.paramsEx = paramsEx;
            sendRequest();
        }
    }
    
    private void sendRequest() {
    	// getRestWrapper and these getters read paramsEx, so startEx assigns it before calling
    	// here.
    	getRestWrapper().sendProcessEx(paramsEx.getCount(), paramsEx.getOffset(), paramsEx.getSearchText(), paramsEx.isWithoutRefunds());
    	callback.onTransactionSended();
    }

    public void setCallback(TransactionsListCommonCallback callback) {
        this.callback = callback;
    }
    
    public void setContext(Context context) {
    	this.context = context;
    }
}
