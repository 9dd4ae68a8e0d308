/*
 * Lets the user pick a pinpad from a list of Bluetooth device names supplied by the caller. The
 * caller fills the list through updateDevicesList and picks the help texts with setNeedParing. A
 * tap marks the row in the adapter and passes its position to the listener's select. The settings
 * button opens the system Bluetooth settings, and onResume asks the listener to refresh while the
 * view is GONE. Both update methods run on the UI thread and do nothing until the views are bound.
 */
package com.melnenia.pinpaddemo.activities.pinpad;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melnenia.pinpaddemo.R;
import com.melnenia.pinpaddemo.activities.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.f_pinpad_bluetooth_select)
public class FPinpadBluetoothSelect extends BaseFragment
{
    protected String TAG = FPinpadBluetoothSelect.class.getSimpleName();

    @ViewById
    protected TextView tvTerminalsEmpty;

    @ViewById
    protected LinearLayout llPaired;

    @ViewById
    protected ListView lwPaired;

    @ViewById
    protected TextView tvInfo;

    @ViewById
    protected Button btnSettings;

    /**
     * Set by the host through setIntf; the item click handler uses it without a null check.
     */
    private FP750xBluetoothSelectIntf intf;

    /**
     * Info and empty-list texts come in pairs: the paired ones apply when pairing is needed, and
     * the connect ones apply otherwise.
     */
    private String pinpad_paired_info = "Если терминал отсутствует, произведите сопряжение. Для этого нажмите на «Настройки Bluetooth», после чего вернитесь обратно в Melnenia. При возникновении трудностей, обратитесь к инструкции.";
    private String pinpad_connect_info = "Если терминал отсутствует в списке, то включите его. Если терминал уже включен, попробуйте выключить и включить его.";

    private String pinpad_paired_empty_list = "Сопряженные устройства отсутствуют. Для того, чтобы выполнить сопряжение, нажмите на «Настройки Bluetooth», после чего вернитесь обратно в Melnenia. При возникновении трудностей, обратитесь к инструкции.";
    private String pinpad_connect_empty_list = "Найденные устройства отсутствуют. Нужно включить ваш терминал. Если терминал уже включен, попробуйте выключить и включить его.";

    public interface FP750xBluetoothSelectIntf
    {
        void select(int index);

        void update();
    }

    public void setIntf(FP750xBluetoothSelectIntf intf)
    {
        this.intf = intf;
    }

    BluetoothDeviceAdapter adapter;

    @AfterViews
    protected void init()
    {
        lwPaired.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {

                // The adapter's selection mark is updated before the host is told, using the same
                // position; for example, the third row gives 2 to both.
                adapter.updateSelectedPosition(position);
                intf.select(position);
            }
        });

        adapter = new BluetoothDeviceAdapter(context, new ArrayList<>());
        lwPaired.setAdapter(adapter);
    }


    @Click(R.id.btnSettings)
    public void onSettingsClick()
    {
        Intent intentOpenBluetoothSettings = new Intent();
        intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intentOpenBluetoothSettings);
    }

    @UiThread
    public void setNeedParing(boolean needParing)
    {
        // A null tvTerminalsEmpty means the views are not bound yet, and the call is dropped
        // rather than kept for later.
        if (tvTerminalsEmpty != null)
        {
            // The settings button is shown only when pairing is needed, since it opens the system
            // screen where pairing is done.
            btnSettings.setVisibility(needParing ? View.VISIBLE : View.GONE);
            tvInfo.setText(needParing ? pinpad_paired_info : pinpad_connect_info);
            tvTerminalsEmpty.setText(needParing ? pinpad_paired_empty_list : pinpad_connect_empty_list);
        }
    }

    @UiThread
    public void updateDevicesList(List<String> pinpads)
    {
        if (tvTerminalsEmpty != null)
        {
            // An empty list keeps the old adapter rows but hides them behind the empty-list text.
            if (pinpads.size() > 0)
            {
                // Rows are rebuilt in list order; for ["A", "B"], A goes to position 0 and B to
                // position 1, matching the positions later passed to select().
                adapter.clear();
                for (String pinpad : pinpads)
                {
                    adapter.insert(pinpad, adapter.getCount());
                }
                adapter.setDeviceNames(pinpads);
                adapter.notifyDataSetChanged();
                tvTerminalsEmpty.setVisibility(View.GONE);
                llPaired.setVisibility(View.VISIBLE);
            }
            else
            {
                tvTerminalsEmpty.setVisibility(View.VISIBLE);
                llPaired.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The refresh runs only when a listener is set, the view exists and the view is GONE; a
        // visible list is left as it is.
        if (intf != null && getView() != null && getView().getVisibility() == View.GONE)
        {
            intf.update();
        }
    }

}
