/*
 * Shows one row per Wi-Fi scan result, with its SSID as the text; the caller's list is kept
 * without a copy, and getSsid and getScanResult let a click handler map a row position back to its
 * network.
 */
package com.selbenix.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbenix.t2.R;

import java.util.ArrayList;

/**
 * Rows of the Wi-Fi networks of a scan, one SSID a row.
 */
public class WifiListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<ScanResult> scanResults;

	public WifiListAdapter(Context context, ArrayList<ScanResult> scanResults) {
		this.context = context;
		this.scanResults = scanResults;
	}

	public String getSsid(int position) {
		return scanResults.get(position).SSID;
	}

	public ScanResult getScanResult(int position) {
		return scanResults.get(position);
	}

	@Override
	public int getCount() {
		return scanResults.size();
	}

	@Override
	public Object getItem(int position) {
		return scanResults.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With no holder, each bind looks up tv_ssid again; a recycled row only skips the inflate.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_wifi, null);
		}
		((TextView) convertView.findViewById(R.id.tv_ssid)).setText(getSsid(position));
		return convertView;
	}
}
