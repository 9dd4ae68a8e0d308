/*
 * Binds the payment screen. onCreate registers the activity on its own notifier, then
 * setContentView inflates pinpad_payment_layout and notifies. onViewChanged then fills
 * tvConnectionError and the four fragment fields and calls init() once they are all set.
 */
package com.melnenia.pinpaddemo.activities.pinpad;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnenia.pinpaddemo.R;
import com.melnenia.pinpaddemo.activities.base.FBaseMenuBar;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that sets pinpad_payment_layout as content, then binds tvConnectionError and the four fragments
 * declared in that layout and runs init().
 */
public final class PinpadPaymentActivity_ extends PinpadPaymentActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration goes to the current static notifier, so this activity's own notifier is
        // swapped in around init_ and super.onCreate, and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Comes after super.onCreate and after registration, so the notification it triggers
        // reaches onViewChanged.
        setContentView(R.layout.pinpad_payment_layout);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * HasViews wants the plain View form; Activity's own method is generic since API 26.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView form notifies, so replacing the content binds the fields again and
        // runs init() again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Null if the layout has no tvConnectionError.
        tvConnectionError = (TextView) hasViews.findViewById(R.id.tvConnectionError);
        // The fragments were added by the layout's <fragment> tags while it was inflated.
        fMenuBar = (FBaseMenuBar) getSupportFragmentManager().findFragmentById(R.id.fMenuBar);
        fBluetoothSelect = (FPinpadBluetoothSelect) getSupportFragmentManager().findFragmentById(R.id.fBluetoothSelect);
        fCardPayment = (FBasePinpadPayment) getSupportFragmentManager().findFragmentById(R.id.fCardPayment);
        fSignature = (FBaseCancelableSignature) getSupportFragmentManager().findFragmentById(R.id.fSignature);
        // Runs only after every field is bound; a fragment id missing from the layout leaves its
        // field null.
        init();
    }
}
