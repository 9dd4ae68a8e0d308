/*
 * Base payment screen that hosts four fragments: a menu bar, a Bluetooth device picker, a
 * card-payment view and a signature view. init connects them to each other and to the pinpad API.
 * Payment events open the signature or device picker, finish the screen, or lead to the summary
 * screen. A connectivity receiver, registered in onCreate and unregistered in onDestroy, shows or
 * hides a connection-error label. Pressing back only asks the pinpad to stop; the screen closes
 * through forceBack when the payment fragment reports an error or a stop.
 */
package com.melnenia.pinpaddemo.activities.pinpad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melnenia.lib.MelneNiaApi;
import com.melnenia.lib.MelneNiaException;
import com.melnenia.pinpaddemo.R;
import com.melnenia.pinpaddemo.activities.MainActivity_;
import com.melnenia.pinpaddemo.activities.PaymentSummaryActivity_;
import com.melnenia.pinpaddemo.activities.base.BaseFragmentActivity;
import com.melnenia.pinpaddemo.activities.base.FBaseMenuBar;
import com.melnenia.pinpaddemo.utils.ActivityUtils;
import com.melnenia.pinpaddemo.utils.UIUtilsHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.ViewById;

@EActivity

public abstract class BasePinpadPaymentActivity extends BaseFragmentActivity {

    @ViewById
    protected TextView tvConnectionError;

    @FragmentById
    protected FBaseMenuBar fMenuBar;

    @FragmentById
    protected FPinpadBluetoothSelect fBluetoothSelect;

    @FragmentById
    protected FBasePinpadPayment fCardPayment;

    @FragmentById
    protected FBaseCancelableSignature fSignature;

    protected BroadcastReceiver networkReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A CONNECTED state hides the error label and an EXTRA_NO_CONNECTIVITY flag of true shows
        // it; other states leave the label unchanged.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                        onNetworkConnected();
                    }
                }
                if (intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    onNetworkDisconnected();
                }
            }
        };
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        if (networkReceiver != null)
            unregisterReceiver(networkReceiver);
    }

    protected void onNetworkConnected() {
        tvConnectionError.setVisibility(View.GONE);
    }

    protected void onNetworkDisconnected() {
        tvConnectionError.setVisibility(View.VISIBLE);
    }


    @AfterViews
    public void init() {

        // The payment fragment drives the flow: success opens the summary, and both error and stop
        // close the screen through forceBack.
        fCardPayment.setIntf(new FBasePinpadPayment.PinpadPaymentIntf() {

            @Override
            public void onSuccess() {
                onPaymentSuccess();
            }

            @Override
            public void onError() {
                forceBack();
            }

            @Override
            public void onStop() {
                forceBack();
            }



            @Override
            public void onShowSignature() {
                fSignature.show();
            }

            @Override
            public void onShowBluetoothSelect(boolean needPairing) {
                // The picker is shown, told whether the device needs pairing, and filled with the
                // devices the pinpad has found so far.
                fBluetoothSelect.show();
                fBluetoothSelect.setNeedParing(needPairing);
                fBluetoothSelect.updateDevicesList(MelneNiaApi.getInstance().pinPad().getFoundDevices());
            }
        });

        // The signature fragment's setIntf calls updateTexts, which reads the three getters below,
        // so fCardPayment's payment params must be available at this point.
        fSignature.setIntf(new FBaseCancelableSignature.FBaseCancelableSignatureIntf() {

            @Override
            public void signature(byte[] signature) {
                // If saving the signature fails, its message is shown and the signature screen
                // stays open for another try.
                try {
                    // If this throws, hide is skipped and the signature view stays open for
                    // another try.
                    MelneNiaApi.getInstance().pinPad().setSignature(signature, context);
                    fSignature.hide();
                } catch (MelneNiaException e) {
                    UIUtilsHelper.showAlert(context, e.getMessage());
                }
            }

            @Override
            public void cancel() {
                MelneNiaApi.getInstance().pinPad().cancelSignature();
                fSignature.hide();
            }

            @Override
            public String getDescription() {
                return fCardPayment.getPaymentParams().getDescription();
            }

            @Override
            public String getAmount() {
                // Two decimals with a fixed ruble suffix: an amount of 150.5 gives "150.50 руб.".
                // String.format uses the default locale, so the separator may be a comma, as in
                // "150,50".
                return String.format("%.2f", fCardPayment.getPaymentParams().getAmount()) + " руб.";
            }

            @Override
            public String getAmountTitle() {
                // PAYMENT gets the amount-to-pay title; every other operation type gets the refund
                // title.
                return fCardPayment.getPaymentParams().getOperationType() == MelneNiaApi.OperationType.PAYMENT ? "Сумма к оплате:" : "Сумма к возврату:";
            }

        });
        // Kept hidden until the payment fragment calls onShowSignature.
        fSignature.hide();

        fBluetoothSelect.setIntf(new FPinpadBluetoothSelect.FP750xBluetoothSelectIntf() {
            @Override
            public void select(int index) {
                fBluetoothSelect.hide();
                fCardPayment.show();
                MelneNiaApi.getInstance().pinPad().selectDevice(index);
            }

            @Override
            public void update() {
                // Refetches the found devices on request, so the list reflects the pinpad's
                // current scan results.
                fBluetoothSelect.updateDevicesList(MelneNiaApi.getInstance().pinPad().getFoundDevices());
            }

        });
        fBluetoothSelect.hide();


        // The menu bar's back button leads to the same back() as the hardware back key.
        fMenuBar.setIntf(new FBaseMenuBar.FBaseMenuBarInterface() {
            @Override
            public void onButtonClick(int buttonId) {
                switch (buttonId) {
                    case R.id.btnBack:
                        back();
                        break;
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // The payment view is shown again on each resume, including the first one after init.
        fCardPayment.show();
    }

    protected void onPaymentSuccess() {
        ActivityUtils.startActivity(this, PaymentSummaryActivity_.class);
    }

    @Override
    public void back() {
        // This does not leave the screen; leaving is left to forceBack, which the payment
        // fragment's onStop or onError callbacks trigger.
        MelneNiaApi.getInstance().pinPad().stopTransaction();
    }

    protected void forceBack() {
        // Hides the payment view, opens the main screen and finishes this one, so back does not
        // return here.
        fCardPayment.hide();
        ActivityUtils.startActivity(this,MainActivity_.class);
        finish();
    }
}
