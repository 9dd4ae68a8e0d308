package com.melnenia.pinpaddemo.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnenia.pinpaddemo.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that sets activity_payment_summary as content, binds its views and the button, then
 * runs init().
 */
public final class PaymentSummaryActivity_ extends PaymentSummaryActivity implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_payment_summary);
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
        tvSummaryTitle = (TextView) hasViews.findViewById(R.id.tvSummaryTitle);
        tvSummaryAmount = (TextView) hasViews.findViewById(R.id.tvSummaryAmount);
        tvSummaryInfo = (TextView) hasViews.findViewById(R.id.tvSummaryInfo);
        View view_btnMain = hasViews.findViewById(R.id.btnMain);

        if (view_btnMain != null) {
            view_btnMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMainClick();
                }
            });
        }
        init();
    }
}
