/*
 * Backs the list of discovered hosts, one row per APDevice filled from its getApSSID and getApIP
 * values. Rows are recycled through a ViewHolder stored in the view's tag, and setData swaps in
 * the caller's list and redraws.
 */
package com.selbenix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbenix.entity.APDevice;
import com.selbenix.t2.R;

import java.util.ArrayList;

/**
 * Rows of the hosts found on the network: the name built from the MAC, and the IP.
 */
public class ApDeviceAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<APDevice> devices;

	public ApDeviceAdapter(Context context, ArrayList<APDevice> devices) {
		this.context = context;
		this.devices = devices;
	}

	/**
	 * Shows the given list; the adapter keeps the list itself, not a copy.
	 */
	public void setData(ArrayList<APDevice> devices) {
		// Because the list is shared, later edits by the caller show only after another setData or
		// notifyDataSetChanged.
		this.devices = devices;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it does not follow a device when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh row is inflated once and its views cached in the tag, so recycled rows skip
		// findViewById.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_device, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_device_name);
			holder.ipText = (TextView) convertView.findViewById(R.id.tv_device_ip);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		APDevice device = devices.get(position);
		holder.nameText.setText(device.getApSSID());
		holder.ipText.setText(device.getApIP());
		return convertView;
	}

	private static class ViewHolder {
		TextView nameText;
		TextView ipText;
	}
}
