package com.melnenia.pinpaddemo.activities;

import android.text.TextUtils;
import android.widget.TextView;

import com.melnenia.lib.TransactionInfo;
import com.melnenia.pinpaddemo.R;
import com.melnenia.pinpaddemo.TestData;
import com.melnenia.pinpaddemo.activities.base.BaseFragmentActivity;
import com.melnenia.pinpaddemo.utils.ActivityUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Result of the last successful operation. A refund clears TRANSACTION_INFO, so a set
 * TRANSACTION_INFO means the last operation was a payment, otherwise REFUND_INFO is shown.
 */
@EActivity(R.layout.activity_payment_summary)
public class PaymentSummaryActivity extends BaseFragmentActivity {

    @ViewById
    protected TextView tvSummaryTitle;

    @ViewById
    protected TextView tvSummaryAmount;

    @ViewById
    protected TextView tvSummaryInfo;

    @AfterViews
    public void init() {
        boolean isPayment = TestData.TRANSACTION_INFO != null;
        TransactionInfo info = isPayment ? TestData.TRANSACTION_INFO : TestData.REFUND_INFO;

        tvSummaryTitle.setText(isPayment ? R.string.summary_payment : R.string.summary_refund);
        // A refund returns the whole last payment, so both use the same amount.
        tvSummaryAmount.setText(getString(R.string.summary_amount, TestData.LAST_TRANSACTION_AMOUNT));

        if (info == null) {
            tvSummaryInfo.setText(R.string.summary_no_info);
            return;
        }
        StringBuilder sb = new StringBuilder();
        appendLine(sb, R.string.summary_number, info.getMelneniaTransactionNumber());
        appendLine(sb, R.string.summary_created, info.getCreated());
        appendLine(sb, R.string.summary_card, info.getCardLabel());
        appendLine(sb, R.string.summary_pan, info.getPan());
        appendLine(sb, R.string.summary_auth_code, info.getAuthorizationCode());
        appendLine(sb, R.string.summary_rrn, info.getRrn());
        tvSummaryInfo.setText(sb.toString());
    }

    /**
     * Fields the server did not return are left out.
     */
    private void appendLine(StringBuilder sb, int format, Object value) {
        if (value == null || TextUtils.isEmpty(value.toString())) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(getString(format, value));
    }

    @Click(R.id.btnMain)
    public void onMainClick() {
        back();
    }

    /**
     * The payment screen was started in a cleared task, so Main is started again rather than
     * returned to.
     */
    @Override
    public void back() {
        ActivityUtils.startActivity(this, MainActivity_.class);
        finish();
    }
}
