/*
 * Keeps a paged list of transactions fetched from the remote API and inserts a header entry each
 * time the date changes. loadMore asks for the next page at the current offset with page size len.
 * The callback appends the results, advances offset and marks the end when a page comes back
 * shorter than len. isLoading stops requests from overlapping, and the listener receives start,
 * finish and auth-failure events. getTransactions starts the first load itself when the list is
 * empty.
 */
package com.melnenia.pinpaddemo.controller;

import android.content.Context;

import com.melnenia.lib.MelneNiaApi;
import com.melnenia.lib.MelneNiaException;
import com.melnenia.lib.beans.TransactionEx;
import com.melnenia.lib.models.TransactionsListModel;
import com.melnenia.lib.rest.params.GetTransactionsListExParams;
import com.melnenia.pinpaddemo.TestData;

import java.util.ArrayList;
import java.util.List;

public class TransactionsListController {

	/**
	 * Listener the owner implements; on auth errors, loaded(false, message) is called first and
	 * authFailed right after.
	 */
	public interface TransactionListModelIntf {
		void startLoading();

		void loaded(boolean successful, String message);
                
                void authFailed();
	}

	/**
	 * Holds real transactions and synthetic date headers (group "dateinfo", title set to the
	 * date), so its size can exceed offset.
	 */
	protected ArrayList<TransactionEx> transactionsList = new ArrayList<TransactionEx>();
	/**
	 * Count of real transactions received so far, sent as the start of the next page request.
	 */
	private int offset = 0;
	/**
	 * Page size; a reply shorter than this marks the end of the data.
	 */
	private int len = 30;
	int lastVisiblesItemPosition = -1;
	long timeLastUpdate = 0;

	private boolean isLoading = false;
	private boolean isNoMoreTransactions = false;

	private TransactionListModelIntf intf;

	protected Context context;

	public TransactionsListController(Context context, TransactionListModelIntf intf) {
		this.context = context;
		this.intf = intf;
	}

	public int getOffset() {
		return offset;
	}

	public int getLastVisiblesItemPosition() {
		// Returns the stored position only while it is below the list size; e.g. position 40 with
		// 35 entries gives -1.
		if (transactionsList.size() > lastVisiblesItemPosition) {
			return lastVisiblesItemPosition;
		}
		return -1;
	}

	public void setLastVisiblesItemPosition(int indx) {
		lastVisiblesItemPosition = indx;
	}

	public ArrayList<TransactionEx> getTransactions() {
		// An empty list triggers loadMore at most once per 1000 ms, because getTransactions may be
		// called many times while the first page is pending.
		if (transactionsList.size() == 0 && System.currentTimeMillis() - timeLastUpdate > 1000) {
			timeLastUpdate = System.currentTimeMillis();
			loadMore();
		}
		return transactionsList;
	}

	public void refreshTransations() {
		// Ignored while a request is in flight; otherwise resets paging and fetches the first page
		// again.
		if (!isLoading) {
			clear();
			loadMore();
		}
	}

	public void destroy() {
		// The listener is detached first, so callbacks that arrive later still update the list but
		// notify nobody.
		intf = null;
		clear();
	}

	public void loadMore() {
		if (!isLoading) {
			if (isNoMoreTransactions) {
				// After the final short page no request is sent; the listener is still told that
				// loading finished successfully.
				onFinishLoading(true, "");
			} else {
			    // Set before the call, so a second loadMore during the request does nothing.
			    isLoading = true;
	            try {
	                    MelneNiaApi.getInstance().getTransactionsEx(context, getArgs(), getCallback());
	            } catch (MelneNiaException e) {
	                    // A failure thrown at once clears isLoading and reports the exception
	                    // message.
	                    onFinishLoading(false, e.getMessage());
	            }
			}
		}
	}

	private void clear() {
		isLoading = false;
		isNoMoreTransactions = false;
		offset = 0;
		lastVisiblesItemPosition = 0;
		transactionsList.clear();
	}

	private void onFinishLoading(boolean successful, String errormsg) {
		isLoading = false;
		if (intf != null) {
			intf.loaded(successful, errormsg);
		}
	}

	private void onStartLoading() {
		isLoading = true;
		if (intf != null) {
			intf.startLoading();
		}
	}

	private GetTransactionsListExParams getArgs() {
		return new GetTransactionsListExParams(TestData.LOGIN, TestData.PASSWORD, offset, len, false, null);
	}

	private TransactionsListModel.TransactionsListExCallback getCallback() {
		return new TransactionsListModel.TransactionsListExCallback() {
			@Override
			public void transactionError(String error) {
				onFinishLoading(false, error);
			}

			@Override
			public void onSuccess(List<TransactionEx> trList) {
				// With len 30, a reply of 12 ends paging; a full 30 keeps the flag false, so the
				// next loadMore still sends a request.
				if (trList.size() < len) {
					isNoMoreTransactions = true;
				}
				offset += trList.size();
				String lastDate = "";
				// Walks back past header entries (those with a title) to the last real
				// transaction, so a page that continues the same date adds no second header.
				if (transactionsList.size() != 0) {
					int index = transactionsList.size() - 1;
					while (transactionsList.get(index).getTitle() != null) {
						index--;
					}
					lastDate = transactionsList.get(index).getDate();
				}
				for (TransactionEx op : trList) {
					// Only ungrouped transactions get headers; dates A, A, B produce header A, t,
					// t, header B, t.
					if (op.getGroup() == null) {
						if (!op.getDate().equals(lastDate)) {
							TransactionEx t = new TransactionEx();
							t.setGroup("dateinfo");
							t.setTitle(op.getDate());
							transactionsList.add(t);
							lastDate = op.getDate();
						}
					}
					transactionsList.add(op);
				}
				onFinishLoading(true, "");
			}

			@Override
			public void onAuthError(String error) {
				onFinishLoading(false, error);
				if (intf != null) {
					intf.authFailed();
				}
			}

			@Override
			public void onTransactionSended() {
				// The library signals that the request went out; this sets isLoading and notifies
				// startLoading.
				onStartLoading();
			}
		};
	}
}
