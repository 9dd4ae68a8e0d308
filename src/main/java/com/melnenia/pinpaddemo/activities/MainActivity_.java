package com.melnenia.pinpaddemo.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melnenia.pinpaddemo.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that sets activity_main as content, binds its views and clicks; this is the class the
 * manifest and the other screens start.
 */
public final class MainActivity_ extends MainActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_main);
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
        btnRefund = (Button) hasViews.findViewById(R.id.btnRefund);
        View view_btnPay = hasViews.findViewById(R.id.btnPay);
        View view_btnRefund = hasViews.findViewById(R.id.btnRefund);
        View view_btnTransactions = hasViews.findViewById(R.id.btnTransactions);

        if (view_btnPay != null) {
            view_btnPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPayClick();
                }
            });
        }
        if (view_btnRefund != null) {
            view_btnRefund.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRefundClick();
                }
            });
        }
        if (view_btnTransactions != null) {
            view_btnTransactions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTransactionsClick();
                }
            });
        }
    }
}
