/*
 * Binds the terminal list fragment's views and settings button, and routes its list and visibility
 * updates through the UI thread. onCreate registers the fragment on its own notifier. After
 * onCreateView stores the root, onViewCreated triggers onViewChanged, which fills the five view
 * fields, wires btnSettings to onSettingsClick and only then calls init(), so init() sees bound
 * views. setNeedParing, updateDevicesList, show and hide each post the superclass call, so callers
 * on background threads can use them.
 */
package com.melnenia.pinpaddemo.activities.pinpad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melnenia.pinpaddemo.R;

import java.util.List;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that binds the terminal list views and the settings click, then runs init(); the list
 * updates are posted to the UI thread.
 */
public final class FPinpadBluetoothSelect_ extends FPinpadBluetoothSelect implements HasViews, OnViewChangedListener {

    /**
     * Root from onCreateView; findViewById returns null whenever it is unset.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FPinpadBluetoothSelect_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers on whichever notifier is current, so this fragment's own notifier is
        // swapped in for that call and the old one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        return (contentView_ == null)? null : contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Only used when the superclass returns no view; it is not attached here, as the
            // fragment manager adds it to container.
            contentView_ = inflater.inflate(R.layout.f_pinpad_bluetooth_select, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All bound views are dropped with the view; onViewChanged sets them again when a new view
        // is created.
        contentView_ = null;
        tvTerminalsEmpty = null;
        llPaired = null;
        lwPaired = null;
        tvInfo = null;
        btnSettings = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tvTerminalsEmpty = (TextView) hasViews.findViewById(R.id.tvTerminalsEmpty);
        llPaired = (LinearLayout) hasViews.findViewById(R.id.llPaired);
        lwPaired = (ListView) hasViews.findViewById(R.id.lwPaired);
        tvInfo = (TextView) hasViews.findViewById(R.id.tvInfo);
        btnSettings = (Button) hasViews.findViewById(R.id.btnSettings);
        // Looked up a second time only to attach the listener; if the layout has no btnSettings,
        // no click is wired.
        View view_btnSettings = hasViews.findViewById(R.id.btnSettings);

        if (view_btnSettings != null) {
            view_btnSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSettingsClick();
                }
            });
        }
        // Last step, after every field is bound; if a view is missing from the layout, init()
        // finds that field null.
        init();
    }

    @Override
    public void setNeedParing(final boolean needParing) {
        // needParing is final so the posted runnable can capture it; the superclass method runs
        // later on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FPinpadBluetoothSelect_.super.setNeedParing(needParing);
            }
        }, 0L);
    }

    @Override
    public void updateDevicesList(final List<String> pinpads) {
        // The same pinpads list object is handed over, so changes made to it before the UI thread
        // runs the task are what the superclass sees.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FPinpadBluetoothSelect_.super.updateDevicesList(pinpads);
            }
        }, 0L);
    }

    @Override
    public void hide() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FPinpadBluetoothSelect_.super.hide();
            }
        }, 0L);
    }

    @Override
    public void show() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FPinpadBluetoothSelect_.super.show();
            }
        }, 0L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, FPinpadBluetoothSelect> {

        @Override
        public FPinpadBluetoothSelect build() {
            // Returns this subclass, so the binding and UI-thread forwarding apply to fragments
            // made through builder().
            FPinpadBluetoothSelect_ fragment_ = new FPinpadBluetoothSelect_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
