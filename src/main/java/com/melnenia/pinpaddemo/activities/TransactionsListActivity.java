package com.melnenia.pinpaddemo.activities;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melnenia.pinpaddemo.R;
import com.melnenia.pinpaddemo.activities.base.BaseFragmentActivity;
import com.melnenia.pinpaddemo.adapter.TransactionListAdapter;
import com.melnenia.pinpaddemo.controller.TransactionsListController;
import com.melnenia.pinpaddemo.utils.ActivityUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * The account's operations by date, newest first; the next page is asked for when the last row
 * comes into sight.
 */
@EActivity(R.layout.activity_transactions_list)
public class TransactionsListActivity extends BaseFragmentActivity implements TransactionsListController.TransactionListModelIntf {

    @ViewById
    protected RecyclerView rvTransactions;

    @ViewById
    protected TextView tvLoading;

    @ViewById
    protected TextView tvError;

    private TransactionsListController controller;
    private TransactionListAdapter adapter;

    @AfterViews
    public void init() {
        controller = new TransactionsListController(this, this);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvTransactions.setLayoutManager(layoutManager);
        // The first read of the empty list starts loading its first page.
        adapter = new TransactionListAdapter(controller.getTransactions(), this);
        rvTransactions.setAdapter(adapter);
        rvTransactions.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                controller.setLastVisiblesItemPosition(layoutManager.findLastVisibleItemPosition());
                if (controller.getLastVisiblesItemPosition() == adapter.getItemCount() - 1) {
                    controller.loadMore();
                }
            }
        });
    }

    @Override
    public void startLoading() {
        tvError.setVisibility(View.GONE);
        tvLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void loaded(boolean successful, String message) {
        tvLoading.setVisibility(View.GONE);
        if (successful) {
            adapter.refreshList(controller.getTransactions());
        } else {
            tvError.setText(message);
            tvError.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void authFailed() {
        // loaded(false, message) has just put the gateway's message there.
        tvError.setText(getString(R.string.transactions_auth_failed, tvError.getText()));
        tvError.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        controller.destroy();
        super.onDestroy();
    }

    /**
     * Main was left in a cleared task, so it is started again rather than returned to.
     */
    @Override
    public void back() {
        ActivityUtils.startActivity(this, MainActivity_.class);
        finish();
    }
}
