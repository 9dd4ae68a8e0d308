/*
 * Subclass of FBaseCancelableSignature that fills its annotated view fields and click handlers
 * once the fragment's view exists, then calls init(). The order is: onCreate registers this
 * fragment with its own notifier, onCreateView stores the root view, and onViewCreated fires the
 * notifier, which runs onViewChanged to look up views and attach listeners. onDestroyView clears
 * those references again. show and hide are handed to UiThreadExecutor so callers on any thread
 * can use them.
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

public final class FBaseCancelableSignature_ extends FBaseCancelableSignature implements HasViews, OnViewChangedListener {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only while init_ registers this fragment, then the previous
        // one is restored so other components keep theirs.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, which is why the button
        // lookups below are checked for null.
        return (contentView_ == null)?null:contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references lets the destroyed view tree be released; the next
        // onViewCreated sets them again.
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
        tvPriceHeader = ((TextView) hasViews.findViewById(R.id.tvPriceHeader));
        tvPrice = ((TextView) hasViews.findViewById(R.id.tvPrice));
        tvDesc = ((TextView) hasViews.findViewById(R.id.tvDesc));
        lSignature = ((LinearLayout) hasViews.findViewById(R.id.lSignature));
        // Each button found in the layout gets a click listener that calls the matching handler; a
        // button missing from the layout is skipped.
        View view_btnClear = hasViews.findViewById(R.id.btnClear);
        View view_btnContinue = hasViews.findViewById(R.id.btnContinue);
        View view_btnCancel = hasViews.findViewById(R.id.btnCancel);
        if (view_btnClear!= null) {
            view_btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View view) {
                    FBaseCancelableSignature_.this.onBtnClearClick();
                }
            }
            );
        }
        if (view_btnContinue!= null) {
            view_btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View view) {
                    FBaseCancelableSignature_.this.onContinueClick();
                }
            }
            );
        }
        if (view_btnCancel!= null) {
            view_btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View view) {
                    FBaseCancelableSignature_.this.onCancelClick();
                }
            }
            );
        }
        // init runs only after every field above is set, so it can rely on them.
        init();
    }

    /**
     * Builds this subclass rather than the base class, so the view binding above always applies,
     * and passes the collected arguments on.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, FBaseCancelableSignature> {

        @Override
        public FBaseCancelableSignature build() {
            FBaseCancelableSignature_ fragment_ = new FBaseCancelableSignature_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
    
    @Override
    public void hide() {
        // Runs the base hide through UiThreadExecutor with zero delay, so callbacks on other
        // threads, such as the pinpad ones, can call it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FBaseCancelableSignature_.super.hide();
            }
        }
        , 0L);
    }

    @Override
    public void show() {
        // Same hand-off as hide, for showing the view.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FBaseCancelableSignature_.super.show();
            }
        }
        , 0L);
    }

}
