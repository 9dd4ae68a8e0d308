/*
 * Refund screen activity: it reuses BasePinpadPaymentActivity unchanged and only sets
 * pinpad_refund_layout as its layout.
 */
package com.melnenia.pinpaddemo.activities.pinpad.refund;

import com.melnenia.pinpaddemo.R;
import com.melnenia.pinpaddemo.activities.pinpad.BasePinpadPaymentActivity;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.pinpad_refund_layout)
public class PinpadRefundActivity extends BasePinpadPaymentActivity {

}
