/*
 * Lists the eight alarm zones with their attribute and armed state, and opens a zone's settings
 * when the user taps it. refreshZones rebuilds the whole list from fixed offsets in the activity's
 * command buffer. Incoming text then updates it: a "+ZONEATTR:" line replaces a single zone, and
 * an "+ATS:" line updates the state bits of all eight zones. A status of '1' posts a handler
 * message that closes the loading dialog, then reloads from the buffer. The handler and the list
 * are touched on the thread that runs these callbacks.
 */
package com.selbenix.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbenix.activity.MainSetActivity;
import com.selbenix.codec.Dialogs;
import com.selbenix.codec.HexUtils;
import com.selbenix.codec.Logger;
import com.selbenix.entity.ZoneAttrEntity;
import com.selbenix.t2.R;

import java.util.ArrayList;
import java.util.Locale;

public class ZoneTitleFragment extends BaseFragment {

	/**
	 * Each constant's ordinal is used as Message.what, and handleMessage converts it back with
	 * values().
	 */
	private enum handler_key {
		GET_PAGE, GET_DATA_SUCCESS, DISMISS_DIALOG, GET_DATA_FAILED
	}

	/**
	 * The list is empty until refreshZones finds a buffer. The two text updates in onTextReceived
	 * only change entries that already exist.
	 */
	private ArrayList<ZoneAttrEntity> zoneList = new ArrayList<ZoneAttrEntity>(8);
	private ZoneAdapter adapter;
	private MainSetActivity activity;
	private ProgressDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_zone_title, null);
		activity = (MainSetActivity) getActivity();
		initListView(root);
		refreshZones();
		return root;
	}

	private void initListView(View root) {
		loadingDialog = new ProgressDialog(activity);
		loadingDialog.setMessage(getResources().getString(R.string.loading));
		ListView listView = (ListView) root.findViewById(R.id.lv_list);
		adapter = new ZoneAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes page 3, the 1-based zone number and the entity's command text to the
				// activity.
				activity.showPage(3, position + 1,
						zoneList.get(position).toAttrCommand());
				Logger.debug("attr", zoneList.get(position).toAttrCommand());
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		Dialogs.dismissAll(loadingDialog);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A what value that is not an ordinal of handler_key throws
			// ArrayIndexOutOfBoundsException. DISMISS_DIALOG has no case, so it does nothing.
			handler_key key = handler_key.values()[msg.what];
			switch (key) {
			case GET_PAGE:
				activity.sendCommand("AT+PAGE=1\r\n");
				break;
			case GET_DATA_SUCCESS:
				// Any pending failure and page-request messages are cancelled so that they cannot
				// fire after the data arrived.
				handler.removeMessages(handler_key.GET_DATA_FAILED.ordinal());
				handler.removeMessages(handler_key.GET_PAGE.ordinal());
				Dialogs.dismissAll(loadingDialog);
				break;
			case GET_DATA_FAILED:
				Dialogs.dismissAll(loadingDialog);
				// The toast is shown only while the fragment is attached, because getResources
				// needs an attached fragment.
				if (isAdded())
					Toast.makeText(activity,
							getResources().getString(R.string.load_failed),
							Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public void onTextReceived(String text) {
		if (text.contains("+ZONEATTR:")) {
			String result = text.substring(text.indexOf(":") + 1);
			String[] arr = result.split(",");
			// The line needs nine fields. Zone n replaces list entry n-1, so "3,..." replaces the
			// third entry.
			int zonePos = Integer.parseInt(arr[0]);
			ZoneAttrEntity entity = new ZoneAttrEntity();
			entity.setZonePos(zonePos);
			entity.setRelayNum(arr[1]);
			entity.setSiren(arr[2]);
			entity.setAttr(arr[3]);
			entity.setStatus(arr[4]);
			entity.setDelayArmTime(arr[5]);
			entity.setDelayAlarmTime(arr[6]);
			entity.setAlarmTime(arr[7]);
			entity.setCode(arr[8]);
			zoneList.set(zonePos - 1, entity);
			adapter.notifyDataSetChanged();
		} else if (text.contains("+ATS:")) {
			String result = text.substring(text.indexOf(":") + 1);
			String[] arr = result.split(",");
			if (arr.length >= 3) {
				String defenceStatus = arr[2];
				defenceStatus = HexUtils.hexToBinary(defenceStatus);
				// one bit per zone, zone 1 is the last character
				for (int i = 0; i < 8; i++) {
					zoneList.get(i).setStatus(defenceStatus.charAt(7 - i) + "");
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onStatusReceived(char status, byte[] arr) {
		// Other status characters and the byte array are ignored.
		if (status == '1') {
			handler.sendEmptyMessage(handler_key.GET_DATA_SUCCESS.ordinal());
			refreshZones();
		}
	}

	private void refreshZones() {
		// When the buffer is null, the current list is left as it is.
		cachedData = activity.getCommandBuffer();
		if (cachedData != null) {
			zoneList.clear();
			// each zone takes 11 bytes starting at offset 215
			for (int i = 0; i < 8; i++) {
				ZoneAttrEntity entity = new ZoneAttrEntity();
				entity.setZonePos(i + 1);
				// For example, zone 3 (i = 2) starts at 215 + 22 = 237, and its three code bytes
				// are 244 to 246.
				entity.setRelayNum("" + cachedData[215 + i * 11]);
				entity.setSiren("" + cachedData[216 + i * 11]);
				entity.setAttr("" + cachedData[217 + i * 11]);
				entity.setStatus("" + cachedData[218 + i * 11]);
				// The delays are read as unsigned, so a stored -1 shows as 255. The other numeric
				// bytes are printed as signed values.
				entity.setDelayArmTime(""
						+ HexUtils.unsignedByte(cachedData[219 + i * 11]));
				entity.setDelayAlarmTime(""
						+ HexUtils.unsignedByte(cachedData[220 + i * 11]));
				entity.setAlarmTime("" + cachedData[221 + i * 11]);
				// The event code is three bytes taken as characters, matching the three-digit
				// codes ZoneAttrFragment expects.
				entity.setCode("" + (char) cachedData[222 + i * 11]
						+ (char) cachedData[223 + i * 11]
						+ (char) cachedData[224 + i * 11]);
				zoneList.add(entity);
			}
			adapter.notifyDataSetChanged();
		}
	}

	private class ZoneAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return zoneList.size();
		}

		@Override
		public Object getItem(int position) {
			return zoneList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are reused through the ViewHolder tag, so every field is set again on each
			// call.
			ViewHolder holder = null;
			ZoneAttrEntity entity = zoneList.get(position);
			if (convertView == null) {
				convertView = View.inflate(activity,
						R.layout.item_zone_title, null);
				holder = new ViewHolder();
				holder.zoneNameText = (TextView) convertView
						.findViewById(R.id.tv_zoneName);
				holder.zoneAttrText = (TextView) convertView
						.findViewById(R.id.tv_zoneattr);
				holder.zoneStatusText = (TextView) convertView
						.findViewById(R.id.tv_zonestatus);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.zoneNameText
					.setText(String.format(
							Locale.US,
							getString(R.string.zone_format),
							(position + 1)));
			// A status of "0" shows the defence label; any other value shows no defence.
			holder.zoneStatusText.setText(entity.getStatus().equals("0") ? getString(R.string.defence)
					: getString(R.string.no_defence));
			String attr = entity.getAttr();
			holder.zoneAttrText.setText(attrLabel(attr));
			return convertView;
		}

	}

	private class ViewHolder {
		private TextView zoneNameText, zoneAttrText, zoneStatusText;
	}

	/**
	 * This uses the same code-to-label mapping as getAttrLabel in ZoneAttrFragment, but does not
	 * parse the value. Unknown or non-numeric values show the ordinary label.
	 */
	private String attrLabel(String attr) {
		String attrLabel;
		if (attr.equals("1")) {
			attrLabel = getResources().getString(R.string.left_behind);
		} else if (attr.equals("2")) {
			attrLabel = getResources().getString(R.string.intelligence);
		} else if (attr.equals("3")) {
			attrLabel = getResources().getString(R.string.emergency);
		} else if (attr.equals("4")) {
			attrLabel = getResources().getString(R.string.guanbi);
		} else if (attr.equals("5")) {
			attrLabel = getResources().getString(R.string.doorbell);
		} else if (attr.equals("6")) {
			attrLabel = getResources().getString(R.string.usher);
		} else if (attr.equals("7")) {
			attrLabel = getResources().getString(R.string.old_man);
		} else {
			attrLabel = getResources().getString(R.string.ordinary);
		}
		return attrLabel;
	}

}
