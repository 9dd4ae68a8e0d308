package com.melnenia.pinpaddemo.activities.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

/**
 * Base for the app's fragments: keeps the host activity as context and shows or hides the
 * fragment's root view in place.
 */
@EFragment
public abstract class BaseFragment extends Fragment {

    /**
     * The host activity, set when the fragment is attached.
     */
    protected Context context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    /**
     * Does nothing while the fragment has no view.
     */
    @UiThread
    public void show() {
        View view = getView();
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GONE, so a hidden fragment takes no space and others can read it as hidden.
     */
    @UiThread
    public void hide() {
        View view = getView();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
