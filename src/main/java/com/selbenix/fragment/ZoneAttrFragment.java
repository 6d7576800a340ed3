/*
 * Shows and edits the settings of one alarm zone, then turns the edited values back into a command
 * line. The host gives it a raw response line through setZoneData before the view is built.
 * initData splits the text after the colon into comma-separated fields and fills the widgets.
 * getAttrLabel and getEventCodeLabel also record which picker row to preselect. buildCommand reads
 * the widgets back and maps the shown labels to codes with labelToCode. It writes the fields in
 * the same order initData reads them, so a parse followed by a build gives the same field layout.
 */
package com.selbenix.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selbenix.activity.MainSetActivity;
import com.selbenix.codec.Dialogs;
import com.selbenix.codec.Logger;
import com.selbenix.codec.ResultCallback;
import com.selbenix.codec.StringUtil;
import com.selbenix.t2.R;
import com.selbenix.widget.datapick.DateTimePicker;

/**
 * setZoneData has to run before onCreateView, because initOptions reads zoneData while the view is
 * being built. A later "+ZONEATTR:" text refills the same widgets through onTextReceived.
 */
public class ZoneAttrFragment extends BaseFragment implements OnClickListener {

	private TextView zoneAttrText, zoneEventCodeText, delayArmText,
			delayAlarmText, alarmTimeText, relayNumText;
	private ToggleButton outsideSirenToggle;
	private RadioGroup zoneRadioGroup;
	private RadioButton bfRadioButton, cfRadioButton;

	/**
	 * These are the preselected rows for the two string pickers. They are only set as a side
	 * effect of getAttrLabel and getEventCodeLabel, so they stay 0 until initData has run.
	 */
	private int attrIndex, eventCodeIndex;
	private final int defaultPos = 0, altPos = 1;

	/**
	 * The position in attrNames equals the attribute code used by getAttrLabel. The position in
	 * eventCodeNames equals the eventCodeIndex set by getEventCodeLabel.
	 */
	private String[] attrNames = new String[8];
	private String[] eventCodeNames = new String[7];

	private MainSetActivity activity;
	/**
	 * buildCommand parses this line again to get the zone number from its first field, so it must
	 * still be set when a command is built.
	 */
	private String zoneData;
	private DateTimePicker datePicker = null;
	// Which field the number picker result is written to (12..15)
	private int pendingFieldId = 0;
	private Dialog dialog;

	public void setZoneData(String data) {
		this.zoneData = data;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast fails unless the host activity is a MainSetActivity.
		activity = (MainSetActivity) getActivity();
		View view = inflater.inflate(R.layout.fragment_zone_attr, null);
		// The views must be bound before initOptions runs, because initOptions may call initData,
		// which writes into them.
		bindViews(view);
		initOptions();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The picker and the last string dialog are dismissed here so they do not stay open over a
		// stopped fragment.
		if (datePicker != null) {
			datePicker.dismiss();
		}
		Dialogs.dismissAll(dialog);
	}

	private void initOptions() {
		// Entry i holds the label for attribute code i, for example entry 3 is emergency, matching
		// getAttrLabel("3").
		attrNames = new String[] {
				getResources().getString(R.string.ordinary),
				getResources().getString(R.string.left_behind),
				getResources().getString(R.string.intelligence),
				getResources().getString(R.string.emergency),
				getResources().getString(R.string.guanbi),
				getResources().getString(R.string.doorbell),
				getResources().getString(R.string.usher),
				getResources().getString(R.string.old_man) };
		// Entry i holds the label for eventCodeIndex i, for example entry 4 is the thief alarm
		// label for code "130".
		eventCodeNames = new String[] {
				getResources().getString(R.string.medical_care),
				getResources().getString(R.string.fire_alarm),
				getResources().getString(R.string.robbery_alarm),
				getResources().getString(R.string.silent),
				getResources().getString(R.string.thief_alarm),
				getResources().getString(R.string.perimeter),
				getResources().getString(R.string.gas) };
		// A null zoneData passes this test, and the null check in initData then stops it.
		if (!"".equals(zoneData))
			initData(zoneData);
	}

	private void bindViews(View view) {
		outsideSirenToggle = (ToggleButton) view
				.findViewById(R.id.tb_outside_siren);
		((RelativeLayout) view.findViewById(R.id.rl_zone_attr)).setOnClickListener(this);
		zoneAttrText = (TextView) view.findViewById(R.id.tv_zone_attr);
		((RelativeLayout) view.findViewById(R.id.rl_zone_event_code)).setOnClickListener(this);
		zoneEventCodeText = (TextView) view
				.findViewById(R.id.tv_zone_event_code);
		((RelativeLayout) view.findViewById(R.id.rl_delay_arm)).setOnClickListener(this);
		delayArmText = (TextView) view.findViewById(R.id.tv_delay_arm);
		((RelativeLayout) view.findViewById(R.id.rl_delay_alarm)).setOnClickListener(this);
		delayAlarmText = (TextView) view.findViewById(R.id.tv_delay_alarm);
		((RelativeLayout) view.findViewById(R.id.rl_alarm_time)).setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.rl_relation)).setOnClickListener(this);
		alarmTimeText = (TextView) view.findViewById(R.id.tv_alarm_time);
		relayNumText = (TextView) view.findViewById(R.id.tv_relay_num);
		zoneRadioGroup = (RadioGroup) view.findViewById(R.id.zone_rg);
		bfRadioButton = (RadioButton) view.findViewById(R.id.zone_rb_bf);
		cfRadioButton = (RadioButton) view.findViewById(R.id.zone_rb_cf);
	}

	private void initData(String data) {
		Logger.debug("ZoneAttr", "initData: " + data);
		if (data != null && data.contains(":")) {
			int start = data.indexOf(":");
			// If the colon is the last character there are no fields, and the widgets keep their
			// current values.
			if (start != data.length() - 1) {
				String temp = data.substring(start + 1).trim();
				String[] arr = temp.split(",");
				String eventCode = "000";
				// Fields 1 to 7 are always read, so the line needs at least eight fields. A
				// missing ninth field leaves "000", which getEventCodeLabel shows as the medical
				// care label.
				if (arr.length >= 9) {
					eventCode = arr[8];
				}
				relayNumText.setText(arr[1]);
				// Only "1" turns the siren toggle on; any other value turns it off.
				if (arr[2].equals("1")) {
					outsideSirenToggle.setChecked(true);
				} else {
					outsideSirenToggle.setChecked(false);
				}
				String attr = arr[3];
				zoneAttrText.setText(getAttrLabel(attr));
				// "0" checks the first radio child and any other value checks the second.
				// buildCommand maps the bf button back to "0" and everything else to "1".
				if (arr[4].equals("0")) {
					((RadioButton) zoneRadioGroup.getChildAt(0)).setChecked(true);
				} else {
					((RadioButton) zoneRadioGroup.getChildAt(1)).setChecked(true);
				}
				delayArmText.setText(arr[5]);
				delayAlarmText.setText(arr[6]);
				alarmTimeText.setText(arr[7]);
				zoneEventCodeText.setText(getEventCodeLabel(eventCode));
			}
		}
	}

	private String getAttrLabel(String attr) {
		// The number is parsed before matching, so a non-numeric field throws
		// NumberFormatException. For example "3" gives attrIndex 3 and the emergency label, which
		// is attrNames[3].
		attrIndex = Integer.parseInt(attr);
		if (attr.equals("1")) {
			return getResources().getString(R.string.left_behind);
		} else if (attr.equals("2")) {
			return getResources().getString(R.string.intelligence);
		} else if (attr.equals("3")) {
			return getResources().getString(R.string.emergency);
		} else if (attr.equals("4")) {
			return getResources().getString(R.string.guanbi);
		} else if (attr.equals("5")) {
			return getResources().getString(R.string.doorbell);
		} else if (attr.equals("6")) {
			return getResources().getString(R.string.usher);
		} else if (attr.equals("7")) {
			return getResources().getString(R.string.old_man);
		}
		// "0" and any value not matched above both show the ordinary label.
		return getResources().getString(R.string.ordinary);
	}

	/**
	 * The label is chosen and eventCodeIndex is set together. For example "151" gives the gas
	 * label and index 6. Any unmatched code, including "100", gives medical care and index 0.
	 */
	private String getEventCodeLabel(String code) {
		String codeName = "";
		if (code.equals("110")) {
			codeName = getResources().getString(R.string.fire_alarm);
			eventCodeIndex = 1;
		} else if (code.equals("121")) {
			codeName = getResources().getString(R.string.robbery_alarm);
			eventCodeIndex = 2;
		} else if (code.equals("122")) {
			codeName = getResources().getString(R.string.silent);
			eventCodeIndex = 3;
		} else if (code.equals("130")) {
			codeName = getResources().getString(R.string.thief_alarm);
			eventCodeIndex = 4;
		} else if (code.equals("131")) {
			codeName = getResources().getString(R.string.perimeter);
			eventCodeIndex = 5;
		} else if (code.equals("151")) {
			codeName = getResources().getString(R.string.gas);
			eventCodeIndex = 6;
		} else {
			codeName = getResources().getString(R.string.medical_care);
			eventCodeIndex = 0;
		}
		return codeName;
	}

	// type 1: event code label, otherwise zone attribute label
	private String labelToCode(String label, int type) {
		// The mapping works by comparing the shown label with each resource string, so it only
		// matches labels taken from the same resources.
		String code = "0";
		if (type == 1) {
			if (label.equals(getResources().getString(R.string.medical_care))) {
				code = "100";
			} else if (label.equals(getResources().getString(
					R.string.fire_alarm))) {
				code = "110";
			} else if (label.equals(getResources().getString(
					R.string.robbery_alarm))) {
				code = "121";
			} else if (label.equals(getResources().getString(R.string.silent))) {
				code = "122";
			} else if (label.equals(getResources().getString(
					R.string.thief_alarm))) {
				code = "130";
			} else if (label.equals(getResources().getString(R.string.perimeter))) {
				code = "131";
			} else if (label.equals(getResources().getString(R.string.gas))) {
				code = "151";
			} else {
				// An unmatched event label becomes "100". A zone that was read with the default
				// "000" is shown as medical care, so it is written back as "100".
				code = "100";
			}
		} else {
			if (label.equals(getResources().getString(R.string.ordinary))) {
				code = "0";
			} else if (label
					.equals(getResources().getString(R.string.left_behind))) {
				code = "1";
			} else if (label.equals(getResources().getString(
					R.string.intelligence))) {
				code = "2";
			} else if (label.equals(getResources().getString(
					R.string.emergency))) {
				code = "3";
			} else if (label.equals(getResources().getString(R.string.guanbi))) {
				code = "4";
			} else if (label
					.equals(getResources().getString(R.string.doorbell))) {
				code = "5";
			} else if (label.equals(getResources().getString(R.string.usher))) {
				code = "6";
			} else if (label.equals(getResources().getString(R.string.old_man))) {
				code = "7";
			}
		}
		return code;
	}

	public String buildCommand() {
		StringBuffer sb = new StringBuffer();
		// Without a colon, indexOf returns -1 and substring(0) keeps the whole line, so field 0 is
		// then the text before the first comma.
		int start = zoneData.indexOf(":");
		String temp = zoneData.substring(start + 1).trim();
		String[] arr = temp.split(",");
		String num = arr[0];
		// An empty zone number falls back to "1".
		if (StringUtil.isEmpty(num)) {
			num = "1";
		}
		// Example output: AT+ZONEATTR=3,0,1,2,0,10,20,5,130 followed by CRLF. The fields are zone,
		// relay, siren, attribute, radio, arm delay, alarm delay, alarm time and event code.
		sb.append("AT+ZONEATTR=").append(num).append(",");
		sb.append(relayNumText.getText().toString()).append(",");
		String siren = "0";
		if (outsideSirenToggle.isChecked()) {
			siren = "1";
		}
		sb.append(siren).append(",");
		String attr = labelToCode(zoneAttrText.getText().toString(), 0);
		sb.append(attr).append(",");
		String radioText = "0";
		// The result is "0" only when bf is checked. With nothing checked the id is -1, which also
		// gives "1".
		int selectedId = zoneRadioGroup.getCheckedRadioButtonId();
		if (selectedId == R.id.zone_rb_bf) {
			radioText = "0";
		} else {
			radioText = "1";
		}
		sb.append(radioText).append(",");
		sb.append(delayArmText.getText().toString()).append(",");
		sb.append(delayAlarmText.getText().toString()).append(",");
		sb.append(alarmTimeText.getText().toString()).append(",");
		String code = labelToCode(zoneEventCodeText.getText().toString(), 1);
		sb.append(code).append("\r\n");
		return sb.toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_zone_attr:
			// Each string picker opens on the row stored by the last label lookup. The dialog
			// field keeps the latest dialog so onStop can dismiss it.
			String zoneAttr = getString(R.string.fangqushuxing);
			dialog = Dialogs.showStringPickerDialog(activity, zoneAttr, attrNames,
					attrIndex, new ResultCallback() {
						@Override
						public void onResult(String result) {
							zoneAttrText.setText(result);
						}
					});
			dialog.show();
			break;
		case R.id.rl_zone_event_code:
			String codeTitle = getString(R.string.fangquleixing);
			dialog = Dialogs.showStringPickerDialog(activity, codeTitle,
					eventCodeNames, eventCodeIndex, new ResultCallback() {
						@Override
						public void onResult(String result) {
							zoneEventCodeText.setText(result);
						}
					});
			dialog.show();
			break;
		case R.id.rl_delay_arm:
			// pendingFieldId is set to the same id that is passed to showDatePicker, so the shared
			// confirm listener knows which text view gets the number.
			pendingFieldId = 12;
			showDatePicker("", 8, 12);
			break;
		case R.id.rl_delay_alarm:
			pendingFieldId = 13;
			showDatePicker("", 8, 13);
			break;
		case R.id.rl_alarm_time:
			pendingFieldId = 14;
			showDatePicker("", 8, 14);
			break;
		case R.id.rl_relation:
			pendingFieldId = 15;
			showDatePicker("", 8, 15);
			break;
		}
	}

	@Override
	public void onTextReceived(String text) {
		// Only texts that are not empty and contain "+ZONEATTR:" are parsed, using the same field
		// layout as setZoneData.
		if (!StringUtil.isEmpty(text) && text.contains("+ZONEATTR:"))
			initData(text);
	}

	private void showDatePicker(String dateValue, int type, int id) {
		// A new picker replaces the previous one on every call. Only the newest one is kept for
		// onStop to dismiss.
		datePicker = new DateTimePicker(activity, dateValue, type);
		// The number ranges are 0 to 255 for both delays, 0 to 20 for alarm time and 0 to 9 for
		// the relay. Other ids keep the picker's own settings.
		if (type == 8 && id == 12) {
			datePicker.setTitle(getResources().getString(R.string.delay_arm_time));
			datePicker.setNumberMin(0);
			datePicker.setNumberMax(255);
		} else if (type == 8 && id == 13) {
			datePicker.setTitle(getResources().getString(R.string.delay_alarm_time));
			datePicker.setNumberMin(0);
			datePicker.setNumberMax(255);
		} else if (type == 8 && id == 14) {
			datePicker.setTitle(getResources().getString(R.string.alarm_time));
			datePicker.setNumberMin(0);
			datePicker.setNumberMax(20);
		} else if (type == 8 && id == 15) {
			datePicker.setTitle(getResources().getString(R.string.relation_relay));
			datePicker.setNumberMin(0);
			datePicker.setNumberMax(9);
		}
		// The listener is attached before show so that a confirm is never missed.
		setDateListener();
		datePicker.show(dateValue);
	}

	private void setDateListener() {
		datePicker.setOnDateSetListener(new DateTimePicker.OnDateSetListener() {
			@Override
			public void onConfirm(String date) {
				// The confirmed text is written as-is. onCancel leaves every field unchanged.
				if (pendingFieldId == 12) {
					delayArmText.setText(date);
				} else if (pendingFieldId == 13) {
					delayAlarmText.setText(date);
				} else if (pendingFieldId == 14) {
					alarmTimeText.setText(date);
				} else if (pendingFieldId == 15) {
					relayNumText.setText(date);
				}
			}

			@Override
			public void onCancel(String date) {
			}
		});
	}

}
