/*
 * Binds the menu bar's Back button and moves show and hide onto the UI thread. onCreate registers
 * the fragment on its own OnViewChangedNotifier, onCreateView keeps the root view, and
 * onViewCreated fires that notifier. onViewChanged then looks up btnBack in the root and wires its
 * click to onBtnBackClick.
 */
package com.melnenia.pinpaddemo.activities.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melnenia.pinpaddemo.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that binds btnBack and its click, and posts show/hide to the UI thread. This is the
 * class the activity layouts name.
 */
public final class FMenuBar_ extends FMenuBar implements HasViews, OnViewChangedListener {

    /**
     * Root view kept from onCreateView; findViewById searches only it, so lookups return null
     * before onCreateView and after onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FMenuBar_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes init_ register on it; the previous notifier
        // is put back so other components keep theirs.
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
            // Fallback when the superclass builds no view; attachToRoot is false because the
            // fragment manager adds the view to container.
            contentView_ = inflater.inflate(R.layout.f_menu_bar, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Cleared so no view outlives the view's life; the next onViewCreated binds it again.
        btnBack = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // By now onCreateView has set contentView_, so onViewChanged can find btnBack.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        btnBack = (Button) hasViews.findViewById(R.id.btnBack);
        View view_btnBack = hasViews.findViewById(R.id.btnBack);

        // Without btnBack in the layout the field stays null and no click is wired.
        if (view_btnBack != null) {
            view_btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBtnBackClick();
                }
            });
        }
    }

    @Override
    public void hide() {
        // Posted with zero delay, so the superclass hide runs on the UI thread whichever thread
        // calls this.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FMenuBar_.super.hide();
            }
        }, 0L);
    }

    @Override
    public void show() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                FMenuBar_.super.show();
            }
        }, 0L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, FMenuBar> {

        @Override
        public FMenuBar build() {
            // Creating the subclass, not FMenuBar, is what brings the binding above; args is the
            // bundle the builder filled.
            FMenuBar_ fragment_ = new FMenuBar_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
