/*
 * Extends FPinpadRefund with view handling and main-thread dispatch, just as the payment fragment
 * is handled, and shares its f_pinpad_payment layout. onCreate registers the fragment with its own
 * OnViewChangedNotifier, onViewCreated fires it so onViewChanged binds tvTitle, and onDestroyView
 * drops the view references again. Each UI method is queued onto the main thread through
 * UiThreadExecutor. Instances come from builder(), whose build() creates this subclass and
 * attaches the builder's arguments.
 */
package com.melnenia.pinpaddemo.activities.pinpad.refund;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnenia.lib.TransactionResult;
import com.melnenia.pinpaddemo.R;

import java.util.List;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FPinpadRefund_ extends FPinpadRefund
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view from onCreateView; it stays null before creation and after onDestroyView, and
     * findViewById then returns null.
     */
    private View contentView_;
    /**
     * Notifier owned by this instance: init_ registers the listener on it and onViewCreated fires
     * it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FPinpadRefund_() {
    }

    public void onCreate(Bundle savedInstanceState) {
        // The static notifier points at this instance's one only while init_ and super.onCreate
        // run, so the registration in init_ is recorded here. Restoring the previous notifier
        // afterwards stops later registrations from reaching this fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View findViewById(int id) {
        return contentView_ == null ? null : contentView_.findViewById(id);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view takes priority. f_pinpad_payment is inflated only when that result
        // is null, with attachToRoot false because the fragment manager attaches the view to
        // container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.f_pinpad_payment, container, false);
        }
        return contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // tvTitle is dropped together with the view, so no stale widget survives until the next
        // onViewCreated.
        tvTitle = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after super.onViewCreated, so onViewChanged resolves tvTitle through findViewById
        // on the freshly stored contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static com.melnenia.pinpaddemo.activities.pinpad.refund.FPinpadRefund_.FragmentBuilder_ builder() {
        return new com.melnenia.pinpaddemo.activities.pinpad.refund.FPinpadRefund_.FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // Gives null when the layout lacks R.id.tvTitle; a non-TextView with that id would fail
        // the cast.
        tvTitle = ((TextView) hasViews.findViewById(R.id.tvTitle));
    }

    public void hide() {
        // Each UI method from here on posts its superclass call to the main thread with an empty
        // id and no delay. It may be called from any thread, and the work happens only after the
        // method returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadRefund_.super.hide();
            }

        }
        , 0);
    }

    public void show() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadRefund_.super.show();
            }

        }
        , 0);
    }

    protected void setInstruction(final String text) {
        // The queued Runnable captures text, so the superclass sees the value given at call time.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadRefund_.super.setInstruction(text);
            }

        }
        , 0);
    }

    /**
     * Only the reference to appLabels is captured, so edits made to the list before the task runs
     * are visible to the superclass.
     */
    protected void showApplicationSelection(final List<String> appLabels) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadRefund_.super.showApplicationSelection(appLabels);
            }

        }
        , 0);
    }

    protected void showTransactionError(final TransactionResult result) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadRefund_.super.showTransactionError(result);
            }

        }
        , 0);
    }

    protected void showAuthError() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadRefund_.super.showAuthError();
            }

        }
        , 0);
    }

    protected void next() {
        // Queued like the display methods, so next and exit run in the order they were called
        // relative to them.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadRefund_.super.next();
            }

        }
        , 0);
    }

    protected void exit() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadRefund_.super.exit();
            }

        }
        , 0);
    }

    protected void showError(final String msg) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadRefund_.super.showError(msg);
            }

        }
        , 0);
    }

    /**
     * Builder for the refund fragment; build() attaches the arguments gathered through the
     * inherited FragmentBuilder methods.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<com.melnenia.pinpaddemo.activities.pinpad.refund.FPinpadRefund_.FragmentBuilder_, FPinpadRefund>
    {


        @Override
        public FPinpadRefund build() {
            // Returns this subclass typed as FPinpadRefund, so callers get the view binding and
            // main-thread dispatch above.
            FPinpadRefund_ fragment_ = new FPinpadRefund_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
