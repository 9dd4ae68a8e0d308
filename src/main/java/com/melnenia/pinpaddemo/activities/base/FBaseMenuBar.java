/*
 * Abstract menu-bar fragment whose back button sends its own id to the listener set through
 * setIntf; a click before any listener is set is dropped. hideBackBtn uses INVISIBLE, so the
 * button keeps its layout space. enableBtns has an empty body here, and onResume calls it with
 * true on each resume.
 */
package com.melnenia.pinpaddemo.activities.base;

import android.view.View;
import android.widget.Button;

import com.melnenia.pinpaddemo.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment

public abstract class FBaseMenuBar extends BaseFragment {

    protected String TAG = FBaseMenuBar.class.getSimpleName();

    @ViewById
    protected Button btnBack;

    protected FBaseMenuBarInterface intf;

    public interface FBaseMenuBarInterface {
        public void onButtonClick(int buttonId);
    }

    @Click(R.id.btnBack)
    public void onBtnBackClick() {
        if (intf != null) {
            intf.onButtonClick(R.id.btnBack);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void setIntf(FBaseMenuBarInterface intf) {
        this.intf = intf;
    }

    public void hideBackBtn() {
        btnBack.setVisibility(View.INVISIBLE);
    }

    public void showBackBtn() {
        btnBack.setVisibility(View.VISIBLE);
    }

    public void enableBtns(boolean isEnable) {

    }

    @Override
    public void onResume() {
        super.onResume();
        enableBtns(true);
    }
}
