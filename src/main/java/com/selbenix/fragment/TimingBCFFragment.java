/*
 * Lists eight timed arm/disarm slots and lets the user edit, enable or clear each one through
 * AT+AUTOARM commands sent by the hosting MainSetActivity. Slots are loaded together from the
 * activity's command buffer when a status code of '1' arrives. A single slot is replaced when a
 * +AUTOARM: text reply comes in. Both paths fill timingList and notify TimingAdapter. Tapping a
 * row opens an edit dialog, a long press asks to clear the slot, and the row toggle resends the
 * slot with its enable flag changed. Week and zone values are hex strings whose binary forms carry
 * one flag per character.
 */
package com.selbenix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selbenix.activity.MainSetActivity;
import com.selbenix.codec.Dialogs;
import com.selbenix.codec.HexUtils;
import com.selbenix.codec.Logger;
import com.selbenix.entity.TimingEntity;
import com.selbenix.t2.R;
import com.selbenix.widget.datapick.DateTimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class TimingBCFFragment extends BaseFragment {
	private MainSetActivity activity;
	/**
	 * Holds one entity per slot; the slot with pos n sits at index n - 1, which onTextReceived
	 * relies on.
	 */
	private ArrayList<TimingEntity> timingList = new ArrayList<>(8);
	private ProgressDialog loadingDialog;
	private Dialog deleteDialog;
	private Dialog editDialog;
	/**
	 * Only armStatusNames is allocated here; zoneNames and weekNames stay null until onCreateView
	 * assigns them.
	 */
	private String[] zoneNames, weekNames, armStatusNames = new String[2];

	private TimingAdapter adapter;

	enum handler_key{
		GET_PAGE, 
		GET_DATA_SUCCESS,
		DISMISS_DIALOG,
		GET_DATA_FAILED;
	}
	
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			handler_key key=handler_key.values()[msg.what];
			switch (key) {
			case GET_PAGE:
				activity.sendCommand("AT+PAGE=1\r\n");
				break;
			case GET_DATA_SUCCESS:
				handler.removeMessages(handler_key.GET_DATA_FAILED.ordinal());
				handler.removeMessages(handler_key.GET_PAGE.ordinal());
				Dialogs.dismissAll(loadingDialog);
				break;
			case GET_DATA_FAILED:
				Dialogs.dismissAll(loadingDialog);
				if (isAdded()) {
					Toast.makeText(activity, getResources().getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_timing_bcf, null);
		activity = (MainSetActivity) getActivity();

		armStatusNames[0] = getString(R.string.defence);
		armStatusNames[1] = getString(R.string.no_defence);
		// The order runs from Sunday down to Monday so that the adapter's weekNames[6 - i] lines
		// up with characters 1 to 7 of the week binary string; character 0 is kept for the enable
		// flag.
		weekNames = new String[]{activity.getResources().getString(R.string.Sun),
								 activity.getResources().getString(R.string.Sat),
								 activity.getResources().getString(R.string.Fri),
								 activity.getResources().getString(R.string.Thi),
								 activity.getResources().getString(R.string.Wed),
								 activity.getResources().getString(R.string.Tue),
								 activity.getResources().getString(R.string.Mon)};
		// Index i names the zone for character i of the zone binary string, so the first character
		// is zone 8 and the last is zone 1.
		zoneNames = new String[]{"8", "7", "6", "5", "4", "3", "2", "1"};
		
		initViews(view);
		refreshList();

		return view;
	}
	
	/**
	 * Keeps the last time picker opened from an edit dialog, so onStop can dismiss it.
	 */
	private DateTimePicker datePicker=null;
	@Override
	public void onStop() {
		super.onStop();
		Dialogs.dismissAll(loadingDialog, deleteDialog, editDialog);
		if (datePicker!=null) {
			datePicker.dismiss();
		}
	}
	
	private void initViews(View view) {
		loadingDialog=new ProgressDialog(activity);
		loadingDialog.setMessage(getResources().getString(R.string.loading));
		
		ListView listView = (ListView) view.findViewById(R.id.lv_list);

		adapter = new TimingAdapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//编辑
				editDialog = createEditDialog(activity, String.format(Locale.US, getString(R.string.timing_format), (position + 1)),
						timingList.get(position));
				editDialog.show();
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				//删除
				deleteDialog = Dialogs.showConfirmDialog(activity, null, getString(R.string.sure_to_delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Writes the slot back with time FF:FF, which the adapter and the edit
						// dialog both treat as an unset slot. The list changes only when a reply
						// or a new buffer arrives.
						String command = "AT+AUTOARM=" + timingList.get(position).getPos() + ",FF:FF,0,7F,FF\r\n";
						activity.sendCommand(command);
					}
				});
				deleteDialog.show();
				
				return true;
			}
		});
	}

	private void refreshList() {
		// Each slot takes five bytes starting at offset 134, in the order hour, minute, week, arm
		// status, zone. Slot i = 2 reads bytes 144 to 148, so the buffer must reach index 173 for
		// the last slot. Arm status is stored as the raw byte, while the other fields are kept as
		// hex text.
		cachedData = activity.getCommandBuffer();

		if (cachedData != null) {
			timingList.clear();
			for (int i = 0; i < 8; i++) {
				TimingEntity entity = new TimingEntity();

				String hour = HexUtils.byteToHex(cachedData[5 * i + 134]);
				String minute = HexUtils.byteToHex(cachedData[5 * i + 135]);
				String week = HexUtils.byteToHex(cachedData[5 * i + 136]);
				String zone = HexUtils.byteToHex(cachedData[5 * i + 138]);

				entity.setTime(hour + ":" + minute);
				entity.setZone(zone);
				entity.setArmStatus(cachedData[5 * i + 137]);
				entity.setWeek(week);
				entity.setPos(i + 1);

				timingList.add(entity);
			}

			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onTextReceived(String text) {
		// For a reply such as +AUTOARM:3,08:30,0,FF,01, split(":")[1] is "3,08", so pos is 3.
		// split(",") gives time "08:30", status 0, week "FF" and zone "01". Only the first digit
		// is read for pos, and it must be 1 to 8 or set() throws.
		if (text.contains("+AUTOARM:")) {
			String info = text.split(":")[1];
			int pos = Integer.parseInt(info.substring(0, 1));
			String[] values = text.split(",");
			Logger.debug("数据回调", "定时布撤防：" + Arrays.toString(values));

			TimingEntity timingEntity = new TimingEntity();
			timingEntity.setTime(values[1]);
			timingEntity.setArmStatus(Integer.parseInt(values[2]));
			timingEntity.setWeek(values[3]);
			timingEntity.setZone(values[4]);
			timingEntity.setPos(pos);

			timingList.set(pos - 1, timingEntity);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStatusReceived(char code, byte[] buffer) {
		if (code == '1') {
			// Only code '1' is handled. The dismissal is queued to the handler while the list is
			// rebuilt right away.
			handler.sendEmptyMessage(handler_key.GET_DATA_SUCCESS.ordinal());
			
			refreshList();
		}
	}
	
	/**
	 * Builds a dialog pre-filled from entity. On confirm it sends an AUTOARM command for entity's
	 * pos; it does not change timingList itself.
	 */
	private AlertDialog createEditDialog(Activity activity, String title, final TimingEntity entity) {
		View view = View.inflate(activity, R.layout.cmd_timing_item, null);
		LinearLayout zoneLayout = (LinearLayout) view.findViewById(R.id.ll_zone);
		zoneLayout.setVisibility(View.VISIBLE);

		final TextView timeText = (TextView) view.findViewById(R.id.timing_tv_time1);
		final TextView statusText = (TextView) view.findViewById(R.id.timing_tv_bcf1);

		CheckBox mon = (CheckBox) view.findViewById(R.id.cb_mon);
		CheckBox tue = (CheckBox) view.findViewById(R.id.cb_tue);
		CheckBox wed = (CheckBox) view.findViewById(R.id.cb_wed);
		CheckBox thi = (CheckBox) view.findViewById(R.id.cb_thi);
		CheckBox fri = (CheckBox) view.findViewById(R.id.cb_fri);
		CheckBox sat = (CheckBox) view.findViewById(R.id.cb_sat);
		CheckBox sun = (CheckBox) view.findViewById(R.id.cb_sun);
		CheckBox zone1 = (CheckBox) view.findViewById(R.id.cb_zone1);
		CheckBox zone2 = (CheckBox) view.findViewById(R.id.cb_zone2);
		CheckBox zone3 = (CheckBox) view.findViewById(R.id.cb_zone3);
		CheckBox zone4 = (CheckBox) view.findViewById(R.id.cb_zone4);
		CheckBox zone5 = (CheckBox) view.findViewById(R.id.cb_zone5);
		CheckBox zone6 = (CheckBox) view.findViewById(R.id.cb_zone6);
		CheckBox zone7 = (CheckBox) view.findViewById(R.id.cb_zone7);
		CheckBox zone8 = (CheckBox) view.findViewById(R.id.cb_zone8);

		// Box k matches character k + 1 of the week binary string, so the loops skip character 0,
		// the enable flag.
		final ArrayList<CheckBox> weekCheckBoxs = new ArrayList<>();
		weekCheckBoxs.add(sun);
		weekCheckBoxs.add(sat);
		weekCheckBoxs.add(fri);
		weekCheckBoxs.add(thi);
		weekCheckBoxs.add(wed);
		weekCheckBoxs.add(tue);
		weekCheckBoxs.add(mon);

		// Same order as zoneNames, so box i matches character i of the zone binary string.
		final ArrayList<CheckBox> zoneCheckBoxs = new ArrayList<>();
		zoneCheckBoxs.add(zone8);
		zoneCheckBoxs.add(zone7);
		zoneCheckBoxs.add(zone6);
		zoneCheckBoxs.add(zone5);
		zoneCheckBoxs.add(zone4);
		zoneCheckBoxs.add(zone3);
		zoneCheckBoxs.add(zone2);
		zoneCheckBoxs.add(zone1);

		if (entity != null) {
			// An unset slot opens with the current time instead of FF.
			if (entity.getTime().contains("FF")) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
				timeText.setText(simpleDateFormat.format(new Date()));
			} else {
				timeText.setText(entity.getTime());
			}
			// Arm status 0 shows the defence text and any other value shows no_defence; the
			// confirm handler maps the text back to 0 or 1.
			statusText.setText(entity.getArmStatus() == 0 ? getString(R.string.defence) : getString(R.string.no_defence));

			String week = HexUtils.hexToBinary(entity.getWeek());
			for (int i = 1; i < 8; i++) {
				if (week.charAt(i) == '1') {
					weekCheckBoxs.get(i - 1).setChecked(true);
				} else {
					weekCheckBoxs.get(i - 1).setChecked(false);
				}
			}

			String zone = HexUtils.hexToBinary(entity.getZone());
			for (int i = 0; i < zone.length(); i++) {
				if (zone.charAt(i) == '1') {
					zoneCheckBoxs.get(i).setChecked(true);
				} else {
					zoneCheckBoxs.get(i).setChecked(false);
				}
			}
		}
		timeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// A new picker replaces the field on every tap, so onStop closes only the latest
				// one.
				datePicker=new DateTimePicker(TimingBCFFragment.this.activity, entity.getTime(), 6);
				datePicker.setTitle(TimingBCFFragment.this.activity.getResources().getString(R.string.time_set));
				datePicker.setOnDateSetListener(new DateTimePicker.OnDateSetListener() {
					
					@Override
					public void onConfirm(String time) {
						((TextView) v).setText(time);
					}
					
					@Override
					public void onCancel(String date) {
					}
				});
				datePicker.show(entity.getTime());
			}
		});

		statusText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the status text switches it between the two labels; its value is read
				// only on confirm.
				if (((TextView) v).getText().toString().equals(getString(R.string.defence))) {
					((TextView) v).setText(getString(R.string.no_defence));
				} else {
					((TextView) v).setText(getString(R.string.defence));
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title).setView(view).setNegativeButton(activity.getResources().getString(R.string.cancel), null);
		builder.setPositiveButton(activity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The leading "1" is the enable flag, so saving from this dialog always enables
				// the slot.
				String weekbinary = "1";
				for (int i = 0; i < weekCheckBoxs.size(); i++) {
					if (weekCheckBoxs.get(i).isChecked()) {
						weekbinary += "1";
					} else {
						weekbinary += "0";
					}
				}
				
				String week = HexUtils.binaryToHex(weekbinary);
				String time = timeText.getText().toString().trim();
				// Any text other than no_defence is sent as 0.
				int armStatus = statusText.getText().toString().equals(getString(R.string.no_defence)) ? 1 : 0;
				String zonebinary = "";
				for (int i = 0; i < zoneCheckBoxs.size(); i++) {
					if (zoneCheckBoxs.get(i).isChecked()) {
						zonebinary += "1";
					} else {
						zonebinary += "0";
					}
				}
				String zone = HexUtils.binaryToHex(zonebinary);
				// For example, pos 2 at 07:15, armed on every day and only zone 1 gives
				// AT+AUTOARM=2,07:15,0,<week hex>,<zone hex>, with both hex values built from the
				// checkbox strings above.
				String command = "AT+AUTOARM=" + entity.getPos() + "," + time + "," + armStatus + "," + week + "," + zone + "\r\n";
				TimingBCFFragment.this.activity.sendCommand(command);
			}
		});

		AlertDialog alertDialog = builder.create();
		// Only the buttons close the dialog, so a stray touch outside doesn't throw away the
		// edits.
		alertDialog.setCanceledOnTouchOutside(false);

		return alertDialog;
	}

	/**
	 * --------适配器-----------------------------------------------------------------------------------------------
	 */
	private class TimingAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return timingList.size();
		}

		@Override
		public Object getItem(int position) {
			return timingList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled through the ViewHolder stored as the view's tag, so every field
			// set in one branch below has to be reset in the other.
			final TimingEntity entity = timingList.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(activity, R.layout.item_timing_bcf, null);
				holder = new ViewHolder();

				holder.container = (RelativeLayout) convertView.findViewById(R.id.rl_timing1);
				holder.timeText = (TextView) convertView.findViewById(R.id.tv_time1_1);
				holder.statusText = (TextView) convertView.findViewById(R.id.tv_bcf1_1);
				holder.weekText = (TextView) convertView.findViewById(R.id.tv_week1);
				holder.zoneText = (TextView) convertView.findViewById(R.id.tv_timingZone1);
				holder.emptyText = (TextView) convertView.findViewById(R.id.tv_noSet);
				holder.enableToggle = (ToggleButton) convertView.findViewById(R.id.tb_enable);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A time containing FF marks an unset slot: the placeholder is shown and the details
			// are hidden.
			if (entity.getTime().contains("FF")) {
				holder.emptyText.setVisibility(View.VISIBLE);
				holder.container.setVisibility(View.GONE);
			} else {
				holder.emptyText.setVisibility(View.GONE);
				holder.container.setVisibility(View.VISIBLE);

				holder.timeText.setText(entity.getTime());
				holder.statusText.setText(entity.getArmStatus() == 0 ? getString(R.string.defence) : getString(R.string.no_defence));

				StringBuilder weekStringBuilder = new StringBuilder();
				String w = HexUtils.hexToBinary(entity.getWeek());
				// Step i reads character 7 - i and names weekNames[6 - i]. For example, i = 0
				// checks the last character for Monday, and i = 6 checks character 1 for Sunday.
				for (int i = 0; i < 7; i++) {
					if (w.charAt(7 - i) == '1') {
						weekStringBuilder.append(weekNames[6 - i]).append(" ");
					}
				}
				holder.weekText.setText(weekStringBuilder.toString());
				// Character 0 of the week string is the enable flag that drives the row toggle.
				if (w.charAt(0) == '1') {
					holder.enableToggle.setChecked(true);
				} else {
					holder.enableToggle.setChecked(false);
				}

				StringBuilder zoneStringBuilder = new StringBuilder();
				String z = HexUtils.hexToBinary(entity.getZone());
				// The loop walks backwards, so zone 1 is listed first; the string 00000101 shows
				// "1 3".
				for (int i = z.length() - 1; i >= 0; i--) {
					if (z.charAt(i) == '1') {
						zoneStringBuilder.append(zoneNames[i]).append(" ");
					}
				}
				holder.zoneText.setText(zoneStringBuilder.toString().trim());

				// A recycled row still has its old listener attached while setChecked runs above.
				// The isPressed() check means only a real press sends a command.
				holder.enableToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (buttonView.isPressed()) {
							// The change is made on _entity; timingList is updated later through
							// onTextReceived or refreshList.
							TimingEntity _entity = new TimingEntity(entity);
						
							StringBuilder builder = new StringBuilder(HexUtils.hexToBinary(_entity.getWeek()));
							// Only character 0, the enable flag, is replaced; the day flags stay
							// as they were.
							builder.replace(0, 1, isChecked ? "1" : "0");
							_entity.setWeek(HexUtils.binaryToHex(builder.toString()));
							
							activity.sendCommand(_entity.toAutoArmCommand());
						}
					}
				});
			}

			return convertView;
		}

	}

	/**
	 * Caches a row's child views so that getView does not look them up again on reuse.
	 */
	private class ViewHolder {
		private RelativeLayout container;
		private TextView timeText, statusText, weekText, zoneText, emptyText;
		private ToggleButton enableToggle;
	}
}
