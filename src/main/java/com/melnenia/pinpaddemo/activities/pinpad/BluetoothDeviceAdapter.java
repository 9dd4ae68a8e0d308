/*
 * ArrayAdapter that shows Bluetooth device names as radio-button rows, with at most one row
 * checked: the one at selectedIndex. It keeps its own reference to the name list for getView
 * alongside the base adapter's rows.
 */
package com.melnenia.pinpaddemo.activities.pinpad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.melnenia.pinpaddemo.R;

import java.util.List;

public class BluetoothDeviceAdapter extends ArrayAdapter<String> {

	private Context context;
	private List<String> list;
	/**
	 * -1 means no row is checked; updateSelectedPosition does not check the range.
	 */
	int selectedIndex = -1;

	public BluetoothDeviceAdapter(Context ctx, List<String> list) {
		super(ctx, 0, list);
		this.list = list;
		this.context = ctx;
	}

	/**
	 * Swaps the list used by getView and refills the base ArrayAdapter's rows from it, which
	 * notifies the list view.
	 */
	public void setDeviceNames(List<String> list) {
		this.list = list;
		clear();
		addAll(list);
	}

	public void updateSelectedPosition(int position) {
		selectedIndex = position;
		notifyDataSetChanged();
	}

	static class ViewHolder {
		public RadioButton rbTitle;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;

		// reuse views Performance
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rows are inflated with a null parent and reused through the ViewHolder tag on later
			// calls.
			rowView = inflater.inflate(R.layout.bluetooth_item_list, null);

			// configure view holder
			holder = new ViewHolder();
			holder.rbTitle = (RadioButton) rowView.findViewById(R.id.rbTitle);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		holder.rbTitle.setText(list.get(position));
		// Both branches are needed because reused rows keep their old checked state. With
		// selectedIndex 2, a row reused from position 2 to show position 5 would otherwise stay
		// checked.
		if (selectedIndex == position)
			holder.rbTitle.setChecked(true);
		else
			holder.rbTitle.setChecked(false);
		return rowView;
	}

}
