/*
 * Payment screen activity that only sets pinpad_payment_layout; all behaviour comes from
 * BasePinpadPaymentActivity.
 */
package com.melnenia.pinpaddemo.activities.pinpad;

import com.melnenia.pinpaddemo.R;

import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.pinpad_payment_layout)
public class PinpadPaymentActivity extends BasePinpadPaymentActivity {

}
