package com.melnenia.pinpaddemo.activities.base;

import com.melnenia.pinpaddemo.R;

import org.androidannotations.annotations.EFragment;

/**
 * Menu bar of the payment screens: only a Back button.
 */
@EFragment(R.layout.f_menu_bar)
public class FMenuBar extends FBaseMenuBar {

    /**
     * Always "FMenuBar", also in FMenuBar_ instances, because it names this class and not the
     * runtime one.
     */
    protected String TAG = FMenuBar.class.getSimpleName();
}
