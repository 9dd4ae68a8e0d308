/*
 * Cancelable signature screen that inflates f_signature_cancelable, with its behavior left to
 * FBaseCancelableSignature.
 */
package com.melnenia.pinpaddemo.activities.pinpad;

import com.melnenia.pinpaddemo.R;

import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.f_signature_cancelable)
public class FCancelableSignature extends FBaseCancelableSignature
{
    protected String TAG = FCancelableSignature.class.getSimpleName();
}
