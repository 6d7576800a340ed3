/*
 * Shows one page of eight sensor rows for a device, each with an editable name, an add or delete
 * state and a QR pairing button. Each of the eight pages has a status string of digits, and
 * statusList holds all eight. It is filled first from the activity's command buffer in
 * refreshSensorStatus, then rebuilt from each +ADDSENSOR, +DELSENSOR or +QRCODE reply in
 * onTextReceived. SensorAdapter reads the string for the current page and, for row position p, its
 * character p: '0' draws the delete state and anything else the add state. Pairing by QR takes two
 * steps: the row's QR icon records selectedSensor and opens the scanner, and onActivityResult
 * later sends that number with the scanned code.
 */
package com.selbenix.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbenix.activity.MainSetActivity;
import com.selbenix.activity.MipcaActivityCapture;
import com.selbenix.codec.Dialogs;
import com.selbenix.codec.HexUtils;
import com.selbenix.codec.ResultCallback;
import com.selbenix.codec.StringUtil;
import com.selbenix.storage.ConfigStore;
import com.selbenix.t2.R;

import java.util.ArrayList;

/**
 * 该类是一个用来对射频进行各种设置的类
 * 
 */
public class SensorsFragment extends BaseFragment {
	/**
	 * Page numbers start at 1. getView reads statusList.get(page - 1), so page must be 1 to 8
	 * before rows are drawn; it also keys the stored names and the sensor number sent to the
	 * device.
	 */
	public void setPage(int page) {
		this.page = page;
	}

	private MainSetActivity activity;

	private ListView lv_sensor;
	private ProgressDialog progressDialog;
	private ConfigStore sensorNames;
	private int page;
	private final int initialValue = 0;
	/**
	 * Holds one digit string per page, in page order; until a command buffer or a sensor reply is
	 * parsed it is empty and the list shows no rows.
	 */
	private ArrayList<String> statusList = new ArrayList<String>(8);
	/**
	 * Sensor number set by the last tap on a row's delete or QR icon; onActivityResult sends this
	 * number with the scanned code, so it refers to the row tapped before the scanner opened.
	 */
	private int selectedSensor;

	private enum handler_key {
		GET_PAGE, GET_DATA_SUCCESS, GET_DATA_FAILED
	}

	/**
	 * msg.what carries a handler_key ordinal that is turned back into the enum, so a value outside
	 * 0 to 2 would throw. GET_DATA_SUCCESS drops queued failure and query messages before closing
	 * the dialog, so a late time-out cannot show the failure toast after data arrived. The failure
	 * toast checks isAdded because getResources throws on a detached fragment.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handler_key what = handler_key.values()[msg.what];
			switch (what) {
			case GET_PAGE:
				activity.sendCommand("AT+SENSORS?\r\n");
				break;
			case GET_DATA_SUCCESS:
				handler.removeMessages(handler_key.GET_DATA_FAILED.ordinal());
				handler.removeMessages(handler_key.GET_PAGE.ordinal());
				Dialogs.dismissAll(progressDialog);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			case GET_DATA_FAILED:
				Dialogs.dismissAll(progressDialog);
				if (isAdded()) {
					Toast.makeText(activity, getResources().getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	private SensorAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sensor, null);
		// The host is cast to MainSetActivity, so this fragment can only run inside that activity.
		activity = (MainSetActivity) getActivity();
		sensorNames = new ConfigStore(getActivity());
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(getResources().getString(R.string.loading));
		lv_sensor = (ListView) view.findViewById(R.id.lv_sensor);
		// The adapter must exist before refreshSensorStatus runs, because that method calls
		// adapter.notifyDataSetChanged.
		adapter = new SensorAdapter();
		lv_sensor.setAdapter(adapter);
		refreshSensorStatus();
		return view;
	}

	/**
	 * Snapshot taken from the activity by the last refreshSensorStatus call; only that method
	 * reads it.
	 */
	private byte[] commandBuffer;

	@Override
	public void onStop() {
		super.onStop();
		// Closes the loading dialog so it does not outlive the stopped page's window.
		Dialogs.dismissAll(progressDialog);
	}

	/**
	 * The row count follows statusList.size(): 8 once data is loaded and 0 before. Each row's
	 * position is the character index within the current page's status string.
	 */
	private class SensorAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return statusList.size();
		}

		@Override
		public Object getItem(int position) {
			return statusList.get(position);

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are reused. The holder keeps the four child views so a recycled row skips
			// findViewById, and every listener below is set again on each bind.
			if (convertView == null) {
				convertView = View.inflate(activity, R.layout.item_sensor, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
				holder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_status);
				holder.qrIcon = (ImageView) convertView.findViewById(R.id.iv_addQr);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Names are stored per page and 1-based slot, so row 0 on page 2 reads the name for
			// (2, 1).
			holder.nameView.setText(sensorNames.getSensorName(page, position + 1));
			holder.nameView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					Dialogs.showEditDialog(activity, activity.getString(R.string.sensor_name),
							activity.getString(R.string.sensor_name), ((TextView) v).getText().toString(),
							new ResultCallback() {

						@Override
						public void onResult(String data) {
							// An empty name is refused with a toast and nothing is stored.
							// Otherwise the name is saved for this page and slot, and the tapped
							// text view is updated in place without redrawing the list.
							if (StringUtil.isEmpty(data)) {
								Toast.makeText(activity, activity.getString(R.string.qsrsbmc), Toast.LENGTH_SHORT)
								.show();
							} else {
								sensorNames.setSensorName(page, position + 1, data);
								((TextView) v).setText(data);
							}
						}
					}, 15).show();
				}
			});

			// status is captured as a final local, so the delete icon's listener tests the same
			// string this row was drawn from, even if statusList is rebuilt before the tap.
			final String status = statusList.get(page - 1);
			if (status.charAt(position) == '0') {
				holder.deleteIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_add_sensor_ok));
				holder.statusView.setTextColor(Color.parseColor("#ee0000"));
				holder.statusView.setText(activity.getString(R.string.sensor_del));
				holder.qrIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_add_qr_press));
				// The listener is cleared because a recycled row may still hold the QR listener
				// from an earlier bind in the add state.
				holder.qrIcon.setOnClickListener(null);
			} else {
				holder.deleteIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_add_sensor));
				holder.statusView.setTextColor(Color.parseColor("#000000"));
				holder.statusView.setText(activity.getString(R.string.sensor_add));
				holder.qrIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_add_qr_unpress));
				holder.qrIcon.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The sensor number is (page + 1) * 8 + position + 1; for page 2, row 3
						// that gives 3 * 8 + 3 + 1 = 28. Request code 0 is the one
						// onActivityResult handles.
						selectedSensor = (page + 1) * 8 + position + 1;

						Intent i = new Intent();
						i.setClass(activity, MipcaActivityCapture.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(i, 0);
					}
				});
			}
			holder.deleteIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A row whose digit is '0' sends a delete and any other row an add, using the
					// same number formula as the QR icon. The row's look changes only when the
					// device's reply reaches onTextReceived.
					selectedSensor = (page + 1) * 8 + position + 1;
					if (status.charAt(position) == '0') {
						activity.sendCommand("AT+DELSENSOR=" + selectedSensor + "\r\n");
					} else {
						activity.sendCommand("AT+ADDSENSOR=" + selectedSensor + "\r\n");
						Toast.makeText(activity, activity.getString(R.string.please_trigger_the_sensor),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			return convertView;
		}

	}

	/**
	 * Caches a row's four child views on the row itself through setTag.
	 */
	class ViewHolder {
		private TextView nameView;
		private TextView statusView;
		private ImageView deleteIcon;
		private ImageView qrIcon;
	}

	/**
	 * Reads one byte per page from the activity's command buffer at offsets 214, 225 and so on up
	 * to 291 (stride 11). Each byte is turned into a binary digit string through its hex form,
	 * then reversed, so the string's first character is the last character of that binary text. A
	 * null buffer leaves statusList and the list unchanged.
	 */
	private void refreshSensorStatus() {
		commandBuffer = activity.getCommandBuffer();
		if (commandBuffer != null) {
			statusList.clear();
			for (int i = 0; i < 8; i++) {
				byte b = commandBuffer[214 + i * 11];
				String hex = HexUtils.byteToHex(b);
				String b2 = HexUtils.hexToBinary(hex);
				String reverse = new StringBuilder(b2).reverse().toString();
				statusList.add(reverse);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			// Only a successful scan is handled; a cancelled scan sends nothing and shows no
			// toast.
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				String result = bundle.getString("result");
				// Only a scan result of six hex digits gets past this check.
				if (result == null || "".equals(result) || result.length() != 6 || !HexUtils.isHexString(result)) {
					Toast.makeText(activity, getResources().getString(R.string.add_sensor_error), Toast.LENGTH_SHORT)
					.show();
					return;
				}
				// Inserts a comma after each odd index except the last, so A1B2C3 becomes
				// A1,B2,C3, and for sensor 28 the command sent is AT+QRCODE=28,A1,B2,C3.
				String codePairs = "";
				for (int i = 0; i < result.length(); i++) {
					codePairs += result.charAt(i);
					if (i != 0 && i % 2 != 0 && i < result.length() - 1) {
						codePairs += ",";
					}
				}
				activity.sendCommand("AT+QRCODE=" + selectedSensor + "," + codePairs + "\r\n");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onTextReceived(String text) {
		// Field 0 after the colon is skipped, and fields 1 to 8 are the 8 pages' hex values. A
		// reply with fewer than 9 comma fields leaves the list as it was.
		if (text.contains("+DELSENSOR:") || text.contains("+QRCODE:") || text.contains("+ADDSENSOR:")) {
			// The payload starts after the first colon. Each value is reversed the same way as in
			// refreshSensorStatus, so both sources index rows alike.
			String payload = text.substring(text.indexOf(":") + 1);
			String[] sensors = payload.split(",");
			if (sensors.length < 9) {
				return;
			}
			statusList.clear();
			for (int i = 0; i < 8; i++) {
				String hex = sensors[i + 1];
				String b2 = HexUtils.hexToBinary(hex);
				String reverse = new StringBuilder(b2).reverse().toString();
				statusList.add(reverse);
			}
			adapter.notifyDataSetChanged();
		}
	}
}
