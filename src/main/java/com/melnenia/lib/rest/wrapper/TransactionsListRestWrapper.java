/*
 * Fetches one page of extended payment records from the server and hands the result to a
 * caller-supplied listener. sendProcessEx fills a ListPaymentsExAsyncTask with the stored session
 * key, page size, offset, optional search text, refund filter, time-zone offset and OS/version
 * data, then runs it through the base class. BaseRestWrapper then calls back into onSuccess,
 * onError or onAuthError, and each forwards to the one matching listener method.
 */
package com.melnenia.lib.rest.wrapper;

import android.content.Context;

import com.melnenia.lib.beans.TransactionEx;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.rest.asynctask.ListPaymentsExAsyncTask;
import com.melnenia.lib.rest.result.PaymentsExJResult;
import com.melnenia.lib.utils.Utils;

import java.util.List;

public class TransactionsListRestWrapper extends BaseRestWrapper{

    /**
     * Receives every outcome; it is set once in the constructor and is not null-checked before
     * use.
     */
    private TransactionsListRestWrapper.TransactionsListRestWrapperIntf intf;

    public TransactionsListRestWrapper(Context context, String login, String password, TransactionsListRestWrapper.TransactionsListRestWrapperIntf transactionsListResWrapperIntf) {
        super(context, login, password);
        intf = transactionsListResWrapperIntf;
    }

    /**
     * qnt is the page length and begin the offset, so qnt 20 with begin 40 asks for the third page
     * of twenty.
     */
    public void sendProcessEx(int qnt, int begin, String searchText, boolean withoutRefunds) {
        ListPaymentsExAsyncTask task = new ListPaymentsExAsyncTask(context, this);
        // The session key is read from Global at send time, so a key stored after login is picked
        // up by the next request.
        task.setSessionKey(Global.getSessionKey(context));
        task.setLen(qnt);
        task.setOffset(begin);
        task.setWithoutRefunds(withoutRefunds);
        // A null search text leaves the task's search field unset rather than setting it to null.
        if (searchText != null) {
            task.setSearchText(searchText);
        }
        task.setTimeZone(Utils.getOffsetTimeZone());
        addOsAndVersionToTask(task);

        // The task must be fully configured before this call, because execution hands it off to
        // run.
        executeTask(task);
    }

    @Override
    protected void onError(Object sender, int errCode, String errorMessage, Object obj) {
        // The error code and extra object are dropped; the listener only gets the message.
        intf.onProcessError(errorMessage);
    }

    @Override
    protected void onSuccess(Object sender, int resultCode, Object result) {
        // The result is cast to PaymentsExJResult, so a result of another type throws
        // ClassCastException here.
        intf.onProcessExReturned(((PaymentsExJResult) result).getPayments());
    }

    @Override
    protected void onAuthError(String errorMessage) {
        intf.onAuthError(errorMessage);
    }

    /**
     * Implemented by the screen that shows the list; exactly one of its methods is called per
     * request.
     */
    public interface TransactionsListRestWrapperIntf {
        void onProcessExReturned(List<TransactionEx> aPayments);
        void onProcessError(String errorMessage);
        void onAuthError(String errorMessage);
    }
}
