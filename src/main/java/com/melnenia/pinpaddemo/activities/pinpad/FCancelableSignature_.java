/*
 * Concrete FCancelableSignature that inflates f_signature_cancelable, binds its text views and
 * signature layout, and wires the clear, continue and cancel buttons to their handlers. onCreate
 * registers the fragment with its own OnViewChangedNotifier, and onViewCreated fires that
 * notifier. onViewChanged then looks up the views and calls init() last, so init() runs only after
 * binding. hide() and show() are posted to the UI thread, and FragmentBuilder_ creates instances
 * with their arguments set.
 */
package com.melnenia.pinpaddemo.activities.pinpad;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnenia.pinpaddemo.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FCancelableSignature_ extends FCancelableSignature implements HasViews, OnViewChangedListener {

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's own notifier is swapped in only around init_, so registration lands on
        // it; the previous notifier is then restored for whatever code was using it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so any lookup in that window
        // finds nothing.
        return (contentView_ == null)? null : contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // A null from the parent means it supplied no view, so the layout is inflated here without
        // attaching it to container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.f_signature_cancelable, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped so that the destroyed view hierarchy is not held while the
        // fragment object lives on.
        contentView_ = null;
        tvPriceHeader = null;
        tvPrice = null;
        tvDesc = null;
        lSignature = null;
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
        // A lookup returns null when the layout lacks that id, and the field then stays null.
        tvPriceHeader = (TextView) hasViews.findViewById(R.id.tvPriceHeader);
        tvPrice = (TextView) hasViews.findViewById(R.id.tvPrice);
        tvDesc = (TextView) hasViews.findViewById(R.id.tvDesc);
        lSignature = (LinearLayout) hasViews.findViewById(R.id.lSignature);
        View view_btnClear = hasViews.findViewById(R.id.btnClear);
        View view_btnContinue = hasViews.findViewById(R.id.btnContinue);
        View view_btnCancel = hasViews.findViewById(R.id.btnCancel);

        // A button missing from the layout is skipped instead of causing a failure.
        if (view_btnClear!= null) {
            view_btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBtnClearClick();
                }
            });
        }
        if (view_btnContinue!= null) {
            view_btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onContinueClick();
                }
            });
        }
        if (view_btnCancel!= null) {
            view_btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCancelClick();
                }
            });
        }
        // Called last so that init() sees every bound view and listener.
        init();
    }

    @Override
    public void hide() {
        // Runs super.hide() on the UI thread with no delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FCancelableSignature_.super.hide();
            }
        }, 0L);
    }

    @Override
    public void show() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FCancelableSignature_.super.show();
            }
        }, 0L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, FCancelableSignature> {

        @Override
        public FCancelableSignature build() {
            // Builds this subclass so the view binding above is in place, and passes on the
            // builder's arguments.
            FCancelableSignature_ fragment_ = new FCancelableSignature_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
