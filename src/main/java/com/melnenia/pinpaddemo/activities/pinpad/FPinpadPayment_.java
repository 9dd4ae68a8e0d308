/*
 * Extends FPinpadPayment with view handling and main-thread dispatch. It inflates f_pinpad_payment
 * when the superclass supplies no view, binds tvTitle once the view exists, and sends each UI
 * method through UiThreadExecutor to the main thread. Lifecycle order matters: onCreate registers
 * this fragment with its own OnViewChangedNotifier, onViewCreated fires that notifier so
 * onViewChanged fills tvTitle, and onDestroyView clears the view references. Instances come from
 * builder(), whose build() creates this subclass and attaches the builder's arguments.
 */
package com.melnenia.pinpaddemo.activities.pinpad;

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

public final class FPinpadPayment_ extends FPinpadPayment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view from onCreateView. It is null before onCreateView runs and after onDestroyView,
     * and findViewById returns null in both periods.
     */
    private View contentView_;
    /**
     * Per-instance notifier: it holds the listener registered in init_ and is fired by
     * onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FPinpadPayment_() {
    }

    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's one only while init_ and
        // super.onCreate run, so registerOnViewChangedListener in init_ lands on this fragment's
        // notifier. The previous notifier is restored afterwards, so registrations made after
        // onCreate no longer go here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View findViewById(int id) {
        return contentView_ == null ? null : contentView_.findViewById(id);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass takes priority. Only a null result leads to inflating
        // f_pinpad_payment, with attachToRoot false because the fragment manager adds the view to
        // container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.f_pinpad_payment, container, false);
        }
        return contentView_;
    }

    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // tvTitle is cleared along with the view, so no stale widget is held between onDestroyView
        // and the next onViewCreated.
        tvTitle = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated and triggers onViewChanged with this fragment as the
        // HasViews, so tvTitle is looked up through findViewById on contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static com.melnenia.pinpaddemo.activities.pinpad.FPinpadPayment_.FragmentBuilder_ builder() {
        return new com.melnenia.pinpaddemo.activities.pinpad.FPinpadPayment_.FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        // Yields null if the layout has no R.id.tvTitle; a view of another type would fail the
        // cast.
        tvTitle = ((TextView) hasViews.findViewById(R.id.tvTitle));
    }

    public void hide() {
        // Every UI method below queues its superclass call on the main thread with an empty task
        // id and zero delay. Callers on any thread can use them, and the effect happens after the
        // method has returned.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadPayment_.super.hide();
            }

        }
        , 0);
    }

    public void show() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadPayment_.super.show();
            }

        }
        , 0);
    }

    protected void setInstruction(final String text) {
        // text is captured by the queued Runnable, so the superclass receives the value passed at
        // call time.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadPayment_.super.setInstruction(text);
            }

        }
        , 0);
    }

    /**
     * The list reference itself is captured, so changes made to it before the task runs are seen
     * by the superclass.
     */
    protected void showApplicationSelection(final List<String> appLabels) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadPayment_.super.showApplicationSelection(appLabels);
            }

        }
        , 0);
    }

    protected void showTransactionError(final TransactionResult result) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadPayment_.super.showTransactionError(result);
            }

        }
        , 0);
    }

    protected void showAuthError() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadPayment_.super.showAuthError();
            }

        }
        , 0);
    }

    /**
     * next and exit are queued the same way as the display methods, so they run in call order
     * relative to them.
     */
    protected void next() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadPayment_.super.next();
            }

        }
        , 0);
    }

    protected void exit() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadPayment_.super.exit();
            }

        }
        , 0);
    }

    protected void showError(final String msg) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                FPinpadPayment_.super.showError(msg);
            }

        }
        , 0);
    }

    /**
     * Builder for this fragment; arguments collected through the inherited FragmentBuilder methods
     * are attached in build().
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<com.melnenia.pinpaddemo.activities.pinpad.FPinpadPayment_.FragmentBuilder_, FPinpadPayment>
    {


        @Override
        public FPinpadPayment build() {
            // Returns this subclass, typed as FPinpadPayment, so callers get the view binding and
            // main-thread dispatch above.
            FPinpadPayment_ fragment_ = new FPinpadPayment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
