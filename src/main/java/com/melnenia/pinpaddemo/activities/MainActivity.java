package com.melnenia.pinpaddemo.activities;

import android.view.View;
import android.widget.Button;

import com.melnenia.pinpaddemo.R;
import com.melnenia.pinpaddemo.TestData;
import com.melnenia.pinpaddemo.activities.base.BaseFragmentActivity;
import com.melnenia.pinpaddemo.activities.pinpad.PinpadPaymentActivity_;
import com.melnenia.pinpaddemo.activities.pinpad.refund.PinpadRefundActivity_;
import com.melnenia.pinpaddemo.utils.ActivityUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Home screen: starts a test payment, or a refund of the last payment while there is one, and opens
 * the list of operations.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends BaseFragmentActivity {

    @ViewById
    protected Button btnRefund;

    @Override
    protected void onResume() {
        super.onResume();
        // A refund needs the transaction number of a payment made in this process that has not
        // been refunded yet.
        btnRefund.setVisibility(TestData.TRANSACTION_INFO != null ? View.VISIBLE : View.GONE);
    }

    @Click(R.id.btnPay)
    public void onPayClick() {
        ActivityUtils.startActivity(this, PinpadPaymentActivity_.class);
    }

    @Click(R.id.btnRefund)
    public void onRefundClick() {
        ActivityUtils.startActivity(this, PinpadRefundActivity_.class);
    }

    @Click(R.id.btnTransactions)
    public void onTransactionsClick() {
        ActivityUtils.startActivity(this, TransactionsListActivity_.class);
    }

    @Override
    public void back() {
        finish();
    }
}
