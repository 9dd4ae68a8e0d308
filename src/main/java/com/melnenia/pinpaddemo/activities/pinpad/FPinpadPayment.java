/*
 * Concrete payment screen that inflates f_pinpad_payment and keeps all transaction handling from
 * FBasePinpadPayment.
 */
package com.melnenia.pinpaddemo.activities.pinpad;

import com.melnenia.pinpaddemo.R;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.f_pinpad_payment)
public class FPinpadPayment extends FBasePinpadPayment
{
    protected String TAG =  FPinpadPayment.class.getSimpleName();
}
