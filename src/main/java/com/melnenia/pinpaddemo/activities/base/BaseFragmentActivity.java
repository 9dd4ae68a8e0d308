/*
 * Abstract base activity that stores itself as `context` in onCreate and gives subclasses one
 * reusable progress dialog to show and hide. It sends the back key to the abstract back() and
 * passes `<fragment>` layout tags to the support fragment inflation path. It also hides or shows
 * the soft keyboard and ignores any error raised while doing so. showWaitingDialog does nothing
 * until onCreate has set `context`.
 */
package com.melnenia.pinpaddemo.activities.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.androidannotations.annotations.EActivity;

@EActivity
public abstract class BaseFragmentActivity extends FragmentActivity {

    public abstract void back();

    protected String TAG = BaseFragmentActivity.class.getSimpleName();
    protected Context context;
    private ProgressDialog progressDialog;

    protected void showWaitingDialog(String text, boolean isCancelable) {
        if (context != null && !((Activity)context).isFinishing()) {
            // The dialog is built only once, so later calls keep the first message and cancel
            // setting; only the owner activity is set again before showing.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(isCancelable);
                progressDialog.setMessage(text);
                progressDialog.setOwnerActivity((Activity)context);
            } else {
                progressDialog.setOwnerActivity((Activity)context);
            }

            progressDialog.show();
        }
    }

    protected void hideWaitingDialog() {
        // Hiding with no dialog yet, or with the dialog already closed, does nothing; an exception
        // from dismiss is printed and then ignored.
        if (context != null && progressDialog != null && progressDialog.isShowing()) {
            try{
                progressDialog.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until this runs, `context` is null and both dialog methods do nothing.
        context = this;
    }

    /**
     * support-v4 r7 reads <fragment> tags only in the three-argument onCreateView; the platform
     * Activity would otherwise create them as framework fragments.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            return onCreateView(name, context, attrs);
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so the activity closes on the back key only if the subclass's
        // back() does it.
        back();
    }

    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus is null when no view has focus; the resulting exception is caught
            // below, so the call then does nothing.
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (Throwable e) {
        }
    }

    public void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // toggleSoftInput switches the keyboard's state, so this can hide a keyboard that is
            // already showing.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Throwable e) {
        }
    }
}
