/*
 * Keeps an alarm panel's settings screen in step with the device. Taps on toggles, radio buttons,
 * sliders, pickers and option dialogs are turned into command strings. Device state is applied
 * back to the same views, either from parsed replies or from fixed offsets in the activity's
 * command buffer. Several option groups are kept as hex strings whose binary form holds flag bits
 * at positions 4 to 7; the same strings seed the edit dialogs and are rebuilt from checkboxes on
 * confirm. A main-thread Handler, keyed by handler_key ordinals, closes the loading dialog and
 * runs the ten-second record and play countdowns.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selbenix.activity.MainSetActivity;
import com.selbenix.codec.Dialogs;
import com.selbenix.codec.HexUtils;
import com.selbenix.codec.Logger;
import com.selbenix.codec.StringUtil;
import com.selbenix.t2.R;
import com.selbenix.widget.datapick.DateTimePicker;

import java.util.Arrays;

/**
 * Alarm settings page. User actions go out as AT commands ending in "\r\n" through
 * mainActivity.sendCommand. Device state comes back as "+NAME:value" text replies
 * (onTextReceived) and through the command buffer (updateViewsFromDevice).
 */
public class AlarmSetFragment extends BaseFragment implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Labels for the current values; gsmRingText and pstnRingText also give the ring-count pickers
	 * their starting value.
	 */
	private TextView alarmVolText, tipVolText, gsmRingText, pstnRingText,
			cidText;
	/**
	 * Volume sliders; a command goes out only when a user drag ends in onStopTrackingTouch.
	 */
	private SeekBar alarmVolSeekBar, tipVolSeekBar;
	/**
	 * Each toggle sends its new state on click. Replies and buffer refreshes later set the checked
	 * state through setChecked, which does not fire the click listener, so nothing is echoed back
	 * to the device.
	 */
	private ToggleButton alarmSwitch, relaySwitch, hostVolSwitch,
			linkAlarmSwitch, linkArmSwitch, smsReplySwitch,
			illegalArmSwitch;
	/**
	 * Main-page indicator boxes. The code here never checks them; it only shows them or makes them
	 * INVISIBLE, one flag bit each (arm at position 7, disarm 6, stay 5, the "No" box 4).
	 */
	private CheckBox cbArmCid, cbDisarmCid, cbStayCid,
			cbArmSms, cbDisarmSms, cbStaySms,
			cbArmAcOn, cbDisarmAcOn, cbStayAcOn, cbNoAcOn,
			cbArmAcOff, cbDisarmAcOff, cbStayAcOff, cbNoAcOff,
			cbArmPowerLow, cbDisarmPowerLow, cbStayPowerLow, cbNoPowerLow,
			cbArmSensorLow, cbDisarmSensorLow, cbStaySensorLow, cbNoSensorLow;
	/**
	 * Call priority: PSTN maps to CALLPRI 0, GSM to 1.
	 */
	private RadioButton pstnRadio, gsmRadio;
	/**
	 * cidDialog holds whichever of the five option dialogs was opened last, so onStop can close
	 * only that one.
	 */
	private Dialog recordDialog, cidDialog;
	/**
	 * Buttons of the current record dialog; each new dialog replaces them, and the handler updates
	 * whichever instance they point to.
	 */
	private Button startRecordButton, playRecordButton;
	private MainSetActivity mainActivity;

	/**
	 * Hex flag strings filled from replies or the command buffer. They are read back when an
	 * option dialog opens or a link switch is toggled, and stay null until the first device data
	 * arrives.
	 */
	private String cidSetting, bcfSmsSetting, acOnSetting, acOffSetting,
			hostLowPowerSetting, sensorLowPowerSetting, relayActionSetting;
	/**
	 * Four-character CID number, shown in cidText and prefilled in the CID dialog.
	 */
	private String cidNumber;

	/**
	 * Last ring-count picker, kept only so onStop can dismiss it; null until a ring row is tapped.
	 */
	private DateTimePicker pickerDialog = null;

	private ProgressDialog loadingDialog;

	/**
	 * seekFromUser carries the fromUser flag of the latest progress change. recording and playing
	 * change only on +RECORD and +PLAY replies or on completion messages, never directly on a
	 * button press.
	 */
	private boolean seekFromUser, recording, playing;
	/**
	 * Seconds shown on the record or play button label; each is reset to 10 when the device
	 * confirms a start.
	 */
	private int playCountdown = 10, recordCountdown = 10;

	/**
	 * Inflated with a null parent, so no layout params from the container are applied. The host
	 * must be a MainSetActivity or the cast throws. Views are built before updateViewsFromDevice
	 * so its setters have targets; a null command buffer leaves the inflated defaults in place.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_alarmset, null);
		mainActivity = (MainSetActivity) getActivity();
		initViews(view);
		updateViewsFromDevice();
		return view;
	}

	@Override
	public void onStop() {
		// Closes the loading dialog, the last option dialog and the picker when the page stops;
		// the null check on pickerDialog covers the case where no ring row was ever tapped.
		super.onStop();
		Dialogs.dismissAll(loadingDialog, cidDialog);
		if (pickerDialog != null)
			pickerDialog.dismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The record dialog stays open across a stop and closes with the fragment, which also
		// ends its countdown.
		Dialogs.dismissAll(recordDialog);
	}

	/**
	 * Looks up every view and wires the listeners. Sliders report to this fragment's SeekBar
	 * callbacks; toggles, radio buttons and clickable rows all route to onClick, which tells them
	 * apart by view id. The indicator checkboxes get no listener.
	 */
	private void initViews(View view) {
		// Created once per view and reused; only the handler's GET_DATA_SUCCESS and
		// GET_DATA_FAILED cases dismiss it.
		loadingDialog = new ProgressDialog(mainActivity);
		loadingDialog.setMessage(getResources().getString(R.string.loading));
		// 报警声音调节
		alarmVolSeekBar = (SeekBar) view.findViewById(R.id.nsb_alarmvol);
		alarmVolSeekBar.setOnSeekBarChangeListener(this);
		alarmVolText = (TextView) view.findViewById(R.id.tv_alarmvol);

		// 主机提示音调节
		tipVolSeekBar = (SeekBar) view.findViewById(R.id.nsb_tipvol);
		tipVolSeekBar.setOnSeekBarChangeListener(this);
		tipVolText = (TextView) view.findViewById(R.id.tv_tipvol);

		// 报警输出开关
		alarmSwitch = (ToggleButton) view.findViewById(R.id.tb_alarmSwitch);
		alarmSwitch.setOnClickListener(this);
		// 继电器开关
		relaySwitch = (ToggleButton) view.findViewById(R.id.tb_relaySwitch);
		relaySwitch.setOnClickListener(this);

		// 主机音量开关
		hostVolSwitch = (ToggleButton) view.findViewById(R.id.tb_hostvolSwitch);
		hostVolSwitch.setOnClickListener(this);

		// 设防回复开关
		smsReplySwitch = (ToggleButton) view.findViewById(R.id.tb_sms_replySwitch);
		smsReplySwitch.setOnClickListener(this);
		// 非法布防开关
		illegalArmSwitch = (ToggleButton) view.findViewById(R.id.tb_illegal_armSwitch);
		illegalArmSwitch.setOnClickListener(this);

		// 联动报警
		linkAlarmSwitch = (ToggleButton) view.findViewById(R.id.tb_link_alarm);
		linkAlarmSwitch.setOnClickListener(this);

		// 联动布防
		linkArmSwitch = (ToggleButton) view.findViewById(R.id.tb_link_arm);
		linkArmSwitch.setOnClickListener(this);

		// GSM振铃次数
		RelativeLayout gsmRingLayout = (RelativeLayout) view
				.findViewById(R.id.rl_gsm_ringtime);
		// The whole row, not just the value label, opens the ring picker.
		gsmRingLayout.setOnClickListener(this);
		gsmRingText = (TextView) view.findViewById(R.id.tv_gsm_ringtime);

		// PSTN振铃次数
		RelativeLayout pstnRingLayout = (RelativeLayout) view
				.findViewById(R.id.rl_pstn_ringtime);
		pstnRingLayout.setOnClickListener(this);
		pstnRingText = (TextView) view.findViewById(R.id.tv_pstn_ringtime);

		pstnRadio = (RadioButton) view.findViewById(R.id.btn_pstn);
		pstnRadio.setOnClickListener(this);
		gsmRadio = (RadioButton) view.findViewById(R.id.btn_gsm);
		gsmRadio.setOnClickListener(this);

		// Opens the record and play dialog.
		RelativeLayout gsmRecordLayout = (RelativeLayout) view
				.findViewById(R.id.rl_gsm_record);
		gsmRecordLayout.setOnClickListener(this);

		// Opens the CID option dialog; cidText shows the stored number.
		RelativeLayout cidLayout = (RelativeLayout) view.findViewById(R.id.rl_cid_upload);
		cidLayout.setOnClickListener(this);
		cidText = (TextView)view.findViewById(R.id.tv_cid);
		//cid
		cbArmCid = (CheckBox) view.findViewById(R.id.cb_arm_cid);
		cbDisarmCid = (CheckBox) view.findViewById(R.id.cb_disarm_cid);
		cbStayCid = (CheckBox) view.findViewById(R.id.cb_stay_cid);

		RelativeLayout smsLayout = (RelativeLayout) view.findViewById(R.id.rl_arm_disarm_sms_set);
		smsLayout.setOnClickListener(this);
		//bcf_sms
		cbArmSms = (CheckBox) view.findViewById(R.id.cb_arm_sms);
		cbDisarmSms = (CheckBox) view.findViewById(R.id.cb_disarm_sms);
		cbStaySms = (CheckBox) view.findViewById(R.id.cb_stay_sms);

		RelativeLayout rl_ac_on = (RelativeLayout) view.findViewById(R.id.rl_ac_on_set);
		rl_ac_on.setOnClickListener(this);
		//ac_on:ACON
		cbArmAcOn = (CheckBox) view.findViewById(R.id.cb_arm_acon);
		cbDisarmAcOn = (CheckBox) view.findViewById(R.id.cb_disarm_acon);
		cbStayAcOn = (CheckBox) view.findViewById(R.id.cb_stay_acon);
		cbNoAcOn = (CheckBox) view.findViewById(R.id.cb_no_acon);

		RelativeLayout rl_ac_off = (RelativeLayout) view.findViewById(R.id.rl_ac_off_set);
		rl_ac_off.setOnClickListener(this);
		//ac_off:ACOFF
		cbArmAcOff = (CheckBox) view.findViewById(R.id.cb_arm_acoff);
		cbDisarmAcOff = (CheckBox) view.findViewById(R.id.cb_disarm_acoff);
		cbStayAcOff = (CheckBox) view.findViewById(R.id.cb_stay_acoff);
		cbNoAcOff = (CheckBox) view.findViewById(R.id.cb_no_acoff);

		RelativeLayout rl_host_low_power = (RelativeLayout) view.findViewById(R.id.rl_host_low_power_set);
		rl_host_low_power.setOnClickListener(this);
		//host_low_power:LOWBATT
		cbArmPowerLow = (CheckBox) view.findViewById(R.id.cb_arm_powerlow);
		cbDisarmPowerLow = (CheckBox) view.findViewById(R.id.cb_disarm_powerlow);
		cbStayPowerLow = (CheckBox) view.findViewById(R.id.cb_stay_powerlow);
		cbNoPowerLow = (CheckBox) view.findViewById(R.id.cb_no_powerlow);

		RelativeLayout rl_sensor_low_power = (RelativeLayout) view.findViewById(R.id.rl_sensor_low_power_set);
		rl_sensor_low_power.setOnClickListener(this);
		//sensor_low_power:SENSORLOWBATT
		cbArmSensorLow = (CheckBox) view.findViewById(R.id.cb_arm_sensorlow);
		cbDisarmSensorLow = (CheckBox) view.findViewById(R.id.cb_disarm_sensorlow);
		cbStaySensorLow = (CheckBox) view.findViewById(R.id.cb_stay_sensorlow);
		cbNoSensorLow = (CheckBox) view.findViewById(R.id.cb_no_sensorlow);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_gsm_ringtime:
			// The picker is limited to 0 through 20 and starts from the label's current text.
			// onConfirm passes the chosen value through unchanged, for example 5 becomes
			// AT+GSMRING=5, while onCancel sends nothing.
			pickerDialog = new DateTimePicker(mainActivity, "0", 8);
			pickerDialog.setTitle(mainActivity.getResources().getString(
					R.string.gsm_ring_time));
			pickerDialog.setNumberMin(0);
			pickerDialog.setNumberMax(20);
			pickerDialog.setOnDateSetListener(new DateTimePicker.OnDateSetListener() {
				
				@Override
				public void onConfirm(String value) {
					// The label is not updated here; it changes when the device answers with
					// +GSMRING.
					mainActivity.sendCommand("AT+GSMRING=" + value + "\r\n");
				}

				@Override
				public void onCancel(String defaultValue) {
					
				}
			});
			pickerDialog.show(gsmRingText.getText().toString());
			break;
		case R.id.rl_pstn_ringtime:
			// Same picker as the GSM row, sending AT+PSTNRING instead.
			pickerDialog = new DateTimePicker(mainActivity, "0", 8);
			pickerDialog.setTitle(mainActivity.getResources().getString(
					R.string.pstn_ring_time));
			pickerDialog.setNumberMin(0);
			pickerDialog.setNumberMax(20);
			pickerDialog.setOnDateSetListener(new DateTimePicker.OnDateSetListener() {
				
				@Override
				public void onConfirm(String value) {
					mainActivity.sendCommand("AT+PSTNRING=" + value + "\r\n");
				}

				@Override
				public void onCancel(String defaultValue) {
					
				}
			});
			pickerDialog.show(pstnRingText.getText().toString());
			break;
		// A ToggleButton has already flipped when its click listener runs, so isChecked gives the
		// state the user just chose.
		case R.id.tb_alarmSwitch:
			if (alarmSwitch.isChecked()) {
				mainActivity.sendCommand("AT+SIREN=1\r\n");
			} else {
				mainActivity.sendCommand("AT+SIREN=0\r\n");
			}
			break;
		case R.id.tb_relaySwitch:
			if (relaySwitch.isChecked()) {
				// Only relay 9 is addressed; the first argument is fixed.
				mainActivity.sendCommand("AT+RELAY=9,1\r\n");
			} else {
				mainActivity.sendCommand("AT+RELAY=9,0\r\n");
			}
			break;
		case R.id.tb_hostvolSwitch:
			if (hostVolSwitch.isChecked()) {
				mainActivity.sendCommand("AT+KEY=1\r\n");
			} else {
				mainActivity.sendCommand("AT+KEY=0\r\n");
			}
			break;
		case R.id.tb_sms_replySwitch:
			if(smsReplySwitch.isChecked()){
				mainActivity.sendCommand("AT+SMSREPLY=1\r\n");
			}else{
				mainActivity.sendCommand("AT+SMSREPLY=0\r\n");
			}
			break;
		case R.id.tb_illegal_armSwitch:
			if(illegalArmSwitch.isChecked()){
				mainActivity.sendCommand("AT+READYTOARM=1\r\n");
			}else{
				mainActivity.sendCommand("AT+READYTOARM=0\r\n");
			}
			break;
		// Rewrites one flag of relayActionSetting: the hex is expanded to binary, position 7 is
		// set from the switch, and the result is turned back into hex. Position 6 (link arm) keeps
		// the value last reported by the device, so both flags go out in one command.
		// relayActionSetting must already hold device data before this runs.
		case R.id.tb_link_alarm:
			StringBuilder linkAlarmBuilder = new StringBuilder(
					HexUtils.hexToBinary(relayActionSetting));
			linkAlarmBuilder.replace(7, 8, linkAlarmSwitch.isChecked() ? "1"
					: "0");
			String linkAlarmHex = HexUtils.binaryToHex(linkAlarmBuilder
					.toString());
			// substring(1) drops the first character of the converted hex, so a two-character
			// result such as "03" would be sent as "3".
			String linkAlarmContent = linkAlarmHex.substring(1);
			mainActivity.sendCommand("AT+RELAYACTION="
					+ linkAlarmContent + "\r\n");
			break;
		// Same as the link-alarm case but writes position 6. relayActionSetting is updated only by
		// replies and buffer refreshes, so position 7 comes from the last device report.
		case R.id.tb_link_arm:
			StringBuilder linkArmBuilder = new StringBuilder(
					HexUtils.hexToBinary(relayActionSetting));
			linkArmBuilder.replace(6, 7, (linkArmSwitch.isChecked() ? "1" : "0"));
			String linkArmHex = HexUtils.binaryToHex(linkArmBuilder.toString());
			String linkArmContent = linkArmHex.substring(1);
			mainActivity.sendCommand("AT+RELAYACTION="
					+ linkArmContent + "\r\n");
			break;
		// Radio clicks send on every tap, including a tap on the option that is already selected.
		case R.id.btn_pstn:
			mainActivity.sendCommand("AT+CALLPRI=0\r\n");
			break;
		case R.id.btn_gsm:
			mainActivity.sendCommand("AT+CALLPRI=1\r\n");
			break;
		case R.id.rl_gsm_record:
			// A new dialog with new buttons is built on every tap, and startRecordButton and
			// playRecordButton then point at this instance.
			recordDialog = createRecordDialog(mainActivity);
			recordDialog.show();
			break;
		case R.id.rl_cid_upload:
			// Number and flags are joined with a comma, and createUploadDialog splits them apart
			// again. String concatenation turns a field that was never set into the text "null".
			cidDialog = createUploadDialog(mainActivity, uploadTypeCid, getString(R.string.cid_upload_set), cidNumber +
					"," + cidSetting);
			cidDialog.show();
			// The width is set after show() so that it applies to the displayed window: 80% of the
			// default display width, truncated, for example 1080 px gives 864.
			WindowManager.LayoutParams lp = cidDialog.getWindow().getAttributes();
			lp.width = (int) (mainActivity.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
			cidDialog.getWindow().setAttributes(lp);
			break;
		case R.id.rl_arm_disarm_sms_set:
			// The arm/disarm SMS options reuse cidDialog and the same 80% width; only the type and
			// seed string differ.
			cidDialog = createUploadDialog(mainActivity, uploadTypeBcf, getString(R.string.arm_disarm_sms_set), bcfSmsSetting);
			cidDialog.show();
			WindowManager.LayoutParams lp2 = cidDialog.getWindow().getAttributes();
			lp2.width = (int) (mainActivity.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
			cidDialog.getWindow().setAttributes(lp2);
			break;
		case R.id.rl_ac_on_set:
			// All four alarm-option rows share uploadTypeAlarm. The title passed here later
			// decides which command the confirm button sends.
			cidDialog = createUploadDialog(mainActivity, uploadTypeAlarm, getResources().getString(R.string.ac_on_alarm_set), acOnSetting);
			cidDialog.show();
			WindowManager.LayoutParams lp3 = cidDialog.getWindow().getAttributes();
			lp3.width = (int) (mainActivity.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
			cidDialog.getWindow().setAttributes(lp3);
			break;
		case R.id.rl_ac_off_set:
			cidDialog = createUploadDialog(mainActivity, uploadTypeAlarm, getResources().getString(R.string.ac_off_alarm_set), acOffSetting);
			cidDialog.show();
			WindowManager.LayoutParams lp4 = cidDialog.getWindow().getAttributes();
			lp4.width = (int) (mainActivity.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
			cidDialog.getWindow().setAttributes(lp4);
			break;
		case R.id.rl_host_low_power_set:
			cidDialog = createUploadDialog(mainActivity, uploadTypeAlarm, getResources().getString(R.string.host_low_power_alarm_set), hostLowPowerSetting);
			cidDialog.show();
			WindowManager.LayoutParams lp5 = cidDialog.getWindow().getAttributes();
			lp5.width = (int) (mainActivity.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
			cidDialog.getWindow().setAttributes(lp5);
			break;
		case R.id.rl_sensor_low_power_set:
			cidDialog = createUploadDialog(mainActivity, uploadTypeAlarm, getResources().getString(R.string.sensor_low_power_alarm_set), sensorLowPowerSetting);
			cidDialog.show();
			WindowManager.LayoutParams lp6 = cidDialog.getWindow().getAttributes();
			lp6.width = (int) (mainActivity.getWindowManager().getDefaultDisplay().getWidth() * 0.8);
			cidDialog.getWindow().setAttributes(lp6);
			break;
		}
	}

	/**
	 * Message codes for the handler. A message's what is an ordinal, so reordering or inserting
	 * constants changes the meaning of messages already queued, and a what outside this range
	 * makes values()[] throw.
	 */
	private enum handler_key {
		GET_PAGE, GET_DATA_SUCCESS, DISMISS_DIALOG, GET_DATA_FAILED, RECORD_COMPLETE, PLAY_COMPLETE, COUNT_DOWN, ENABLE_PLAY, ENABLE_RECORD
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, normally
	 * the main thread, so the view updates here run on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handler_key key = handler_key.values()[msg.what];
			switch (key) {
			case GET_PAGE:
				mainActivity.sendCommand("AT+PAGE=1\r\n");
				break;
			case GET_DATA_SUCCESS:
				// Pending GET_DATA_FAILED and GET_PAGE messages are removed so a queued failure or
				// page request cannot run after data has arrived.
				handler.removeMessages(handler_key.GET_DATA_FAILED.ordinal());
				handler.removeMessages(handler_key.GET_PAGE.ordinal());
				Dialogs.dismissAll(loadingDialog);
				break;
			case GET_DATA_FAILED: {
				Dialogs.dismissAll(loadingDialog);
				// isAdded guards getResources, which needs an attached fragment; the loading
				// dialog is dismissed either way.
				if (isAdded())
					Toast.makeText(
							mainActivity,
							getResources().getString(
									R.string.load_failed),
							Toast.LENGTH_SHORT).show();
			}
				break;
			case RECORD_COMPLETE: {
				// Removes any pending ten-second completion, since this can arrive early from a
				// +RECORD:0 reply or a play-button press, and stops the countdown. recording is
				// always cleared, but the label is reset only while the dialog is showing.
				handler.removeMessages(handler_key.RECORD_COMPLETE.ordinal());
				handler.removeMessages(handler_key.COUNT_DOWN.ordinal());

				recording = false;
				if (recordDialog != null && recordDialog.isShowing())
					startRecordButton.setText(R.string.start_record);
			}
				break;
			case PLAY_COMPLETE: {
				// Playback counterpart of RECORD_COMPLETE. The record button posts it first, so
				// the play state and countdown are cleared before a record command goes out.
				handler.removeMessages(handler_key.PLAY_COMPLETE.ordinal());
				handler.removeMessages(handler_key.COUNT_DOWN.ordinal());

				playing = false;
				if (recordDialog != null && recordDialog.isShowing())
					playRecordButton.setText(R.string.start_play);
			}
				break;
			case COUNT_DOWN:
				// Ticks once a second while the dialog is showing. From 10 the label shows 9 at
				// once and reaches 0 nine seconds later; the next tick finds 0 and stops the
				// chain. The completion posted for ten seconds then resets the label. Recording
				// wins if both flags are set, and closing the dialog also ends the chain.
				if (recordDialog != null && recordDialog.isShowing()) {
					if (recording && recordCountdown > 0) {
						startRecordButton.setText(String.format(
								getString(R.string.tip_start_record),
								--recordCountdown));
						handler.sendEmptyMessageDelayed(
								handler_key.COUNT_DOWN.ordinal(), 1000);
					} else if (playing && playCountdown > 0) {
						playRecordButton.setText(String.format(
								getString(R.string.tip_start_play),
								--playCountdown));
						handler.sendEmptyMessageDelayed(
								handler_key.COUNT_DOWN.ordinal(), 1000);
					}
				}
				break;
			case ENABLE_PLAY:
				// Re-enables the button three seconds after it was pressed, so a command cannot be
				// repeated faster than that.
				playRecordButton.setEnabled(true);
				break;

			case ENABLE_RECORD:
				startRecordButton.setEnabled(true);
				break;
			}
		}
	};

	/**
	 * Stores whether the latest change came from the user; setProgress calls made in code report
	 * false.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		seekFromUser = fromUser;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Sends only when the last progress change was a drag, using the slider's final position;
		// for example, releasing the alarm slider at 6 sends AT+ALARMV=6.
		if (seekFromUser) {
			switch (seekBar.getId()) {
			case R.id.nsb_alarmvol:
				mainActivity.sendCommand("AT+ALARMV="
						+ alarmVolSeekBar.getProgress() + "\r\n");
				break;
			case R.id.nsb_tipvol:
				mainActivity.sendCommand("AT+VOICEV="
						+ tipVolSeekBar.getProgress() + "\r\n");
				break;
			}
		}
	}

	/**
	 * Builds the record and play dialog and points the two button fields at its buttons. Each
	 * button first posts the other mode's completion so only one countdown runs, then disables
	 * itself for three seconds and sends stop or start depending on its flag. The flag itself
	 * changes only once the device answers with +RECORD or +PLAY.
	 */
	private Dialog createRecordDialog(Activity context) {
		final Dialog dialog = new Dialog(context,
				R.style.pickerDialog);
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_record, null);
		ImageView cancelView = (ImageView) view.findViewById(R.id.iv_cancel);
		startRecordButton = (Button) view
				.findViewById(R.id.btn_start_record);
		playRecordButton = (Button) view.findViewById(R.id.btn_play_record);
		startRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(handler_key.PLAY_COMPLETE.ordinal());
				startRecordButton.setEnabled(false);
				handler.sendEmptyMessageDelayed(
						handler_key.ENABLE_RECORD.ordinal(), 3000);
				if (recording)
					mainActivity
							.sendCommand("AT+RECORD=0\r\n");
				else
					mainActivity
							.sendCommand("AT+RECORD=1\r\n");
			}
		});

		playRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(handler_key.RECORD_COMPLETE.ordinal());
				playRecordButton.setEnabled(false);
				handler.sendEmptyMessageDelayed(
						handler_key.ENABLE_PLAY.ordinal(), 3000);
				if (playing)
					mainActivity
							.sendCommand("AT+PLAY=0\r\n");
				else
					mainActivity
							.sendCommand("AT+PLAY=1\r\n");
			}
		});

		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// No title bar and no dismissal on an outside touch; the close icon or the back key closes
		// it.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(view);
		return dialog;
	}

	/**
	 * Dialog kinds understood by createUploadDialog.
	 */
	private final int uploadTypeCid = 0, uploadTypeBcf = 1, uploadTypeAlarm = 2;

	/**
	 * Builds one of three AlertDialogs by type: CID (number plus three flags), arm/disarm SMS
	 * (three flags) or alarm action (four options). settings is a hex string whose binary form
	 * seeds the checkboxes. Confirm rebuilds an eight-bit string from the boxes, converts it to
	 * hex and sends the matching command. Any other type yields a dialog with only a title.
	 */
	private Dialog createUploadDialog(final Activity context, int type,
									  final String title, String settings) {
		AlertDialog dialog;
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				mainActivity);
		builder.setTitle(title);
		if (type == uploadTypeCid) {
			// settings must hold the number and the flags separated by a comma; for example
			// "1234,7" gives "1234" and "7".
			String[] cidSettings = settings.split(",");
			View view = View.inflate(context,
					R.layout.dialog_upload_type_cid_item, null);
			RelativeLayout cidLayout = (RelativeLayout) view
					.findViewById(R.id.rl_cid);
			final EditText cidEdit = (EditText) view.findViewById(R.id.et_cid);
			cidLayout.setVisibility(View.VISIBLE);
			final CheckBox cidArmCb = (CheckBox) view
					.findViewById(R.id.cb_arm_upload);
			final CheckBox cidDisarmCb = (CheckBox) view
					.findViewById(R.id.cb_disarm_upload);
			final CheckBox cidStayCb = (CheckBox) view
					.findViewById(R.id.stay_upload);

			cidEdit.setText(cidSettings[0]);
			// Puts the cursor after the prefilled number.
			cidEdit.setSelection(cidEdit.getText().toString().length());

			if (cidSettings[1] != null && !cidSettings[1].equals("")) {
				// Position 7 drives arm, 6 disarm and 5 stay; confirm writes the same positions
				// back.
				String binary = HexUtils.hexToBinary(cidSettings[1]);
				if (binary.charAt(7) == '0') {
					cidArmCb.setChecked(false);
				} else {
					cidArmCb.setChecked(true);
				}

				if (binary.charAt(6) == '0') {
					cidDisarmCb.setChecked(false);
				} else {
					cidDisarmCb.setChecked(true);
				}

				if (binary.charAt(5) == '0') {
					cidStayCb.setChecked(false);
				} else {
					cidStayCb.setChecked(true);
				}
			}
			builder.setView(view);
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only a number of exactly four characters is sent. Otherwise nothing
							// goes out, although the AlertDialog button still closes the dialog.
							if (cidEdit.getText().toString().length() == 4) {
								StringBuilder stringBuilder = new StringBuilder();
								// Bits are built as five zeros, then stay, disarm and arm; for
								// example stay off, disarm on and arm on gives "00000011".
								if (cidStayCb.isChecked()) {
									stringBuilder.append("00000")
											.append(1);
								} else
									stringBuilder.append("00000")
											.append(0);
								if (cidDisarmCb.isChecked()) {
									stringBuilder.append(1);
								} else
									stringBuilder.append(0);
								if (cidArmCb.isChecked()) {
									stringBuilder.append(1);

								} else {
									stringBuilder.append(0);
								}
								String hex = HexUtils.binaryToHex(stringBuilder.toString());
								// A two-character hex with a leading '0' is cut to one character,
								// for example "03" becomes "3".
								if (hex.length() == 2) {
									if (hex.charAt(0) == '0') {
										hex = hex.substring(1);
									}
								}
								mainActivity.sendCommand("AT+CID="
										+ cidEdit.getText().toString() + "," + hex + "\r\n");
								dialog.dismiss();
							}
						}
					});

		} else if (type == uploadTypeBcf) {
			View view = View.inflate(context,
					R.layout.dialog_upload_type_bcf_item, null);
			final CheckBox cidArmCb = (CheckBox) view
					.findViewById(R.id.cb_arm_upload);
			final CheckBox cidDisarmCb = (CheckBox) view
					.findViewById(R.id.cb_disarm_upload);
			final CheckBox cidStayCb = (CheckBox) view
					.findViewById(R.id.stay_upload);

			// Null or empty settings leave all three boxes unchecked.
			if (settings != null && !settings.equals("")) {
				String binary = HexUtils.hexToBinary(settings);
				if (binary.charAt(7) == '0') {
					cidArmCb.setChecked(false);
				} else {
					cidArmCb.setChecked(true);
				}

				if (binary.charAt(6) == '0') {
					cidDisarmCb.setChecked(false);
				} else {
					cidDisarmCb.setChecked(true);
				}

				if (binary.charAt(5) == '0') {
					cidStayCb.setChecked(false);
				} else {
					cidStayCb.setChecked(true);
				}
			}
			builder.setView(view);
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Same bit layout as the CID confirm, sent as AT+BCFSMS with no
							// number.
							StringBuilder stringBuilder = new StringBuilder();
							if (cidStayCb.isChecked()) {
								stringBuilder.append("00000")
										.append(1);
							} else
								stringBuilder.append("00000").append(0);
							if (cidDisarmCb.isChecked()) {
								stringBuilder.append(1);
							} else
								stringBuilder.append(0);
							if (cidArmCb.isChecked()) {
								stringBuilder.append(1);

							} else {
								stringBuilder.append(0);
							}
							String hex = HexUtils.binaryToHex(stringBuilder.toString());
							if (hex.length() == 2) {
								if (hex.charAt(0) == '0') {
									hex = hex.substring(1);
								}
							}
							mainActivity.sendCommand("AT+BCFSMS=" + hex + "\r\n");
							dialog.dismiss();
						}
					});
		} else if (type == uploadTypeAlarm) {
			View view = View.inflate(context,
					R.layout.dialog_upload_type_alarm_item, null);
			final CheckBox cbVoice = (CheckBox) view.findViewById(R.id.cb_voice);
			final CheckBox cbSiren = (CheckBox) view.findViewById(R.id.cb_siren);
			final CheckBox cbSms = (CheckBox) view.findViewById(R.id.cb_sms);
			final CheckBox cbTel = (CheckBox) view.findViewById(R.id.cb_tel);

			if (settings != null && !settings.equals("")) {
				// When position 4 is set, all four boxes are checked and positions 5 to 7 are not
				// read. Otherwise position 7 is voice, 6 siren and 5 sms, and tel stays unchecked.
				String binary = HexUtils.hexToBinary(settings);
				if (binary.charAt(4) == '1') {
					cbVoice.setChecked(true);
					cbSiren.setChecked(true);
					cbSms.setChecked(true);
					cbTel.setChecked(true);
				} else {
					if (binary.charAt(7) == '0') {
						cbVoice.setChecked(false);
					} else {
						cbVoice.setChecked(true);
					}

					if (binary.charAt(6) == '0') {
						cbSiren.setChecked(false);
					} else {
						cbSiren.setChecked(true);
					}

					if (binary.charAt(5) == '0') {
						cbSms.setChecked(false);
					} else {
						cbSms.setChecked(true);
					}
				}
			}

			// Keeps the boxes consistent: checking tel also checks the other three, and unchecking
			// any of those unchecks tel. Unchecking tel itself leaves the others as they are.
			cbTel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cbTel.isChecked()) {
						cbVoice.setChecked(true);
						cbSiren.setChecked(true);
						cbSms.setChecked(true);
					}
				}
			});

			cbVoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!cbVoice.isChecked()) {
						if (cbTel.isChecked()) {
							cbTel.setChecked(false);
						}
					}
				}
			});

			cbSiren.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!cbSiren.isChecked()) {
						if (cbTel.isChecked()) {
							cbTel.setChecked(false);
						}
					}
				}
			});

			cbSms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!cbSms.isChecked()) {
						if (cbTel.isChecked()) {
							cbTel.setChecked(false);
						}
					}
				}
			});

			builder.setView(view);
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							StringBuilder stringBuilder = new StringBuilder();
							String hex;
							// With tel checked, all four low bits are sent as "00001111".
							// Otherwise bit 4 is zero and positions 5 to 7 carry sms, siren and
							// voice; for example sms and voice only gives "00000101".
							if(cbTel.isChecked()){
								stringBuilder.append("00001111");
								hex = HexUtils.binaryToHex(stringBuilder.toString());
							}else {
								stringBuilder.append("0000").append(0);
								if (cbSms.isChecked()) {
									stringBuilder.append(1);
								} else
									stringBuilder.append(0);
								if (cbSiren.isChecked()) {
									stringBuilder.append(1);
								} else
									stringBuilder.append(0);
								if (cbVoice.isChecked()) {
									stringBuilder.append(1);
								} else
									stringBuilder.append(0);
								hex = HexUtils.binaryToHex(stringBuilder.toString());
							}
							if (hex.length() == 2) {
								if (hex.charAt(0) == '0') {
									hex = hex.substring(1);
								}
							}

							// The command is chosen by comparing the title with the four resource
							// strings, so those strings must stay distinct; a title that matches
							// none sends nothing.
							if(title.equals(getResources().getString(R.string.ac_on_alarm_set))){
								mainActivity.sendCommand("AT+POWERON=" + hex + "\r\n");
							}
							else if(title.equals(getResources().getString(R.string.ac_off_alarm_set))){
								mainActivity.sendCommand("AT+POWEROFF=" + hex + "\r\n");
							}
							else if(title.equals(getResources().getString(R.string.host_low_power_alarm_set))){
								mainActivity.sendCommand("AT+LOWBATT=" + hex + "\r\n");
							}
							else if(title.equals(getResources().getString(R.string.sensor_low_power_alarm_set))){
								mainActivity.sendCommand("AT+SENSORLOWBATT=" + hex + "\r\n");
							}
							dialog.dismiss();
						}
					});
		}
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * Matches the reply against an ordered else-if chain with contains, so only the first matching
	 * key in a message is applied and the order of the tests matters. Most values are the text
	 * after the first ':', taken as split(":")[1]. Nothing here sends a command back.
	 */
	@Override
	public void onTextReceived(String msg) {
		if (!StringUtil.isEmpty(msg)) {
			if (msg.contains("+SIREN:1")) {
				alarmSwitch.setChecked(true);
			} else if (msg.contains("+SIREN:0")) {
				alarmSwitch.setChecked(false);
			} else if (msg.contains("+RELAY:9,1")) {
				relaySwitch.setChecked(true);
			} else if (msg.contains("+RELAY:9,0")) {
				relaySwitch.setChecked(false);
			} else if (msg.contains("+KEY:1")) {
				hostVolSwitch.setChecked(true);
			} else if (msg.contains("+KEY:0")) {
				hostVolSwitch.setChecked(false);
			} else if (msg.contains("+VOICEV:")) {
				// AT+VOICEV<数值>
				String[] split = msg.split(":");
				Logger.debug("数据回调", "提示音音量：" + Arrays.toString(split));
				tipVolText.setText(split[1]);
				// Cleared before setProgress so the change is not treated as a drag; split[1] must
				// be plain digits or parseInt throws.
				seekFromUser = false;
				tipVolSeekBar.setProgress(Integer.parseInt(split[1]));
			} else if (msg.contains("+ALARMV:")) {
				// AT+ALARMV<数值>
				String[] split = msg.split(":");
				Logger.debug("数据回调", "报警声音量：" + Arrays.toString(split));
				alarmVolText.setText(split[1]);
				seekFromUser = false;
				alarmVolSeekBar.setProgress(Integer.parseInt(split[1]));
			} else if (msg.contains("+GSMRING:")) {
				// AT+GSMRING=?
				String[] split = msg.split(":");
				Logger.debug("数据回调", "GSM振铃次数：" + Arrays.toString(split));
				gsmRingText.setText(split[1]);
			} else if (msg.contains("+PSTNRING:")) {
				// AT+PSTNRING=?
				String[] split = msg.split(":");
				Logger.debug("数据回调", "PSTN振铃次数：" + Arrays.toString(split));
				pstnRingText.setText(split[1]);
			} else if (msg.contains("+CID:")) {
				// Everything after the first ':' holds the number and flags; for example
				// "+CID:1234,7" gives cidNumber "1234" and cidSetting "7".
				String substring = msg.substring(msg.indexOf(":") + 1);
				String[] split = substring.split(",");
				Logger.debug("数据回调", "CID上传选项：" + Arrays.toString(split));
				cidNumber = split[0];
				cidText.setText(cidNumber);
				cidSetting = split[1];
				// Each flag bit shows or hides one indicator box; INVISIBLE keeps the box's space
				// in the layout.
				String b = HexUtils.hexToBinary(cidSetting);
				if (b.charAt(7) == '1'){
					cbArmCid.setVisibility(View.VISIBLE);
				}else{
					cbArmCid.setVisibility(View.INVISIBLE);
				}
				if (b.charAt(6) == '1'){
					cbDisarmCid.setVisibility(View.VISIBLE);
				}else{
					cbDisarmCid.setVisibility(View.INVISIBLE);
				}
				if (b.charAt(5) == '1'){
					cbStayCid.setVisibility(View.VISIBLE);
				}else{
					cbStayCid.setVisibility(View.INVISIBLE);
				}
			} else if (msg.contains("+BCFSMS:")) {
				String [] split = msg.split(":");
				Logger.debug("数据回调", "BCF上传选项：" + Arrays.toString(split));
				bcfSmsSetting = split[1];
				String b = HexUtils.hexToBinary(bcfSmsSetting);
				if (b.charAt(7) == '1'){
					cbArmSms.setVisibility(View.VISIBLE);
				}else{
					cbArmSms.setVisibility(View.INVISIBLE);
				}
				if (b.charAt(6) == '1'){
					cbDisarmSms.setVisibility(View.VISIBLE);
				}else{
					cbDisarmSms.setVisibility(View.INVISIBLE);
				}
				if (b.charAt(5) == '1'){
					cbStaySms.setVisibility(View.VISIBLE);
				}else{
					cbStaySms.setVisibility(View.INVISIBLE);
				}
			}
			else if (msg.contains("+POWERON:")) {
				String [] split = msg.split(":");
				Logger.debug("数据回调", "ACON上传选项：" + Arrays.toString(split));
				acOnSetting = split[1];
				String b = HexUtils.hexToBinary(acOnSetting);
				if (b.charAt(7) == '1'){
					cbArmAcOn.setVisibility(View.VISIBLE);
				}else{
					cbArmAcOn.setVisibility(View.INVISIBLE);
				}
				if (b.charAt(6) == '1'){
					cbDisarmAcOn.setVisibility(View.VISIBLE);
				}else{
					cbDisarmAcOn.setVisibility(View.INVISIBLE);
				}
				if (b.charAt(5) == '1'){
					cbStayAcOn.setVisibility(View.VISIBLE);
				}else{
					cbStayAcOn.setVisibility(View.INVISIBLE);
				}
				// The fourth indicator follows position 4, the bit the alarm dialog treats as all
				// options.
				if (b.charAt(4) == '1'){
					cbNoAcOn.setVisibility(View.VISIBLE);
				}else{
					cbNoAcOn.setVisibility(View.INVISIBLE);
				}
			}
			else if (msg.contains("+POWEROFF:")) {
				String [] split = msg.split(":");
				Logger.debug("数据回调", "ACOFF上传选项：" + Arrays.toString(split));
				acOffSetting = split[1];
				String b = HexUtils.hexToBinary(acOffSetting);
				if (b.charAt(7) == '1'){
					cbArmAcOff.setVisibility(View.VISIBLE);
				}else{
					cbArmAcOff.setVisibility(View.INVISIBLE);
				}
				if (b.charAt(6) == '1'){
					cbDisarmAcOff.setVisibility(View.VISIBLE);
				}else{
					cbDisarmAcOff.setVisibility(View.INVISIBLE);
				}
				if (b.charAt(5) == '1'){
					cbStayAcOff.setVisibility(View.VISIBLE);
				}else{
					cbStayAcOff.setVisibility(View.INVISIBLE);
				}
				if (b.charAt(4) == '1'){
					cbNoAcOff.setVisibility(View.VISIBLE);
				}else{
					cbNoAcOff.setVisibility(View.INVISIBLE);
				}
			}
			else if (msg.contains("+LOWBATT:")){
				String [] split = msg.split(":");
				Logger.debug("数据回调", "主机低电选项：" + Arrays.toString(split));
				hostLowPowerSetting = split[1];
				String b = HexUtils.hexToBinary(hostLowPowerSetting);
				if (b.charAt(7) == '1'){
					cbArmPowerLow.setVisibility(View.VISIBLE);
				}else{
					cbArmPowerLow.setVisibility(View.INVISIBLE);
				}
				if (b.charAt(6) == '1'){
					cbDisarmPowerLow.setVisibility(View.VISIBLE);
				}else{
					cbDisarmPowerLow.setVisibility(View.INVISIBLE);
				}
				if (b.charAt(5) == '1'){
					cbStayPowerLow.setVisibility(View.VISIBLE);
				}else{
					cbStayPowerLow.setVisibility(View.INVISIBLE);
				}
				if (b.charAt(4) == '1'){
					cbNoPowerLow.setVisibility(View.VISIBLE);
				}else{
					cbNoPowerLow.setVisibility(View.INVISIBLE);
				}

			}
			else if (msg.contains("+SENSORLOWBATT:")){
				String [] split = msg.split(":");
				Logger.debug("数据回调", "探测器低电选项：" + Arrays.toString(split));
				sensorLowPowerSetting = split[1];
				String b = HexUtils.hexToBinary(sensorLowPowerSetting);
				if (b.charAt(7) == '1'){
					cbArmSensorLow.setVisibility(View.VISIBLE);
				}else{
					cbArmSensorLow.setVisibility(View.INVISIBLE);
				}
				if (b.charAt(6) == '1'){
					cbDisarmSensorLow.setVisibility(View.VISIBLE);
				}else{
					cbDisarmSensorLow.setVisibility(View.INVISIBLE);
				}
				if (b.charAt(5) == '1'){
					cbStaySensorLow.setVisibility(View.VISIBLE);
				}else{
					cbStaySensorLow.setVisibility(View.INVISIBLE);
				}
				if (b.charAt(4) == '1'){
					cbNoSensorLow.setVisibility(View.VISIBLE);
				}else{
					cbNoSensorLow.setVisibility(View.INVISIBLE);
				}
			}
			else if (msg.contains("+SMSREPLY:")){
				String [] split = msg.split(":");
				Logger.debug("数据回调", "sms回复开关：" + Arrays.toString(split));
				// Only exactly "1" turns the switch on; any other text turns it off.
				smsReplySwitch.setChecked(split[1].equals("1"));
			}
			else if (msg.contains("+READYTOARM:")){
				String [] split = msg.split(":");
				Logger.debug("数据回调", "非法布防开关：" + Arrays.toString(split));
				illegalArmSwitch.setChecked(split[1].equals("1"));
			}
			else if (msg.contains("+CALLPRI:0")) {
				// Only the matching radio button is set here; the other is not explicitly cleared.
				pstnRadio.setChecked(true);
			} else if (msg.contains("+CALLPRI:1")) {
				gsmRadio.setChecked(true);
			} else if (msg.contains("+RECORD:")) {
				// trim lets a trailing line break or space follow the value. A start resets the
				// countdown to 10, clears playing, starts the ticks, shows a toast and schedules
				// RECORD_COMPLETE ten seconds later; any other value completes at once.
				if (msg.split(":")[1].trim().equals("1")) {
					recordCountdown = 10;
					recording = true;
					playing = false;
					handler.sendEmptyMessage(handler_key.COUNT_DOWN.ordinal());
					Toast.makeText(mainActivity, R.string.tip_record,
							Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessageDelayed(
							handler_key.RECORD_COMPLETE.ordinal(), 10 * 1000);
				} else {
					handler.sendEmptyMessage(handler_key.RECORD_COMPLETE
							.ordinal());
				}
			} else if (msg.contains("+PLAY:")) {
				// Playback counterpart of +RECORD, without the toast.
				if (msg.split(":")[1].trim().equals("1")) {
					playCountdown = 10;
					playing = true;
					recording = false;
					handler.sendEmptyMessage(handler_key.COUNT_DOWN.ordinal());
					handler.sendEmptyMessageDelayed(
							handler_key.PLAY_COMPLETE.ordinal(), 10 * 1000);
				} else {
					handler.sendEmptyMessage(handler_key.PLAY_COMPLETE.ordinal());
				}
			} else if (msg.contains("+RELAYACTION:")) {
				// Stored for the next link-switch toggle; position 7 drives link alarm and 6 link
				// arm.
				relayActionSetting = msg.split(":")[1];
				String b = HexUtils.hexToBinary(relayActionSetting);
				linkAlarmSwitch.setChecked((b.charAt(7) == '1'));
				linkArmSwitch	.setChecked((b.charAt(6) == '1'));
			}
		}
	}

    /**
     * Status index '1' counts as data having arrived: the loading dialog is closed and every view
     * is refreshed from the command buffer. Other indexes are ignored.
     */
    @Override
    public void onStatusReceived(char index, byte[] data) {
        if (index == '1') {
            handler.sendEmptyMessage(handler_key.GET_DATA_SUCCESS.ordinal());
            updateViewsFromDevice();
			Logger.debug("alex", "???: ");
        }
    }

    /**
     * Reads the command buffer at fixed offsets and pushes each value into the views and setting
     * strings. Offset 379 is the highest read, so the buffer must have at least 380 entries. A
     * null buffer returns without touching anything.
     */
    private void updateViewsFromDevice() {
		cachedData = mainActivity.getCommandBuffer();
        if (cachedData == null)
            return;
        // Offsets 2, 4 and 5 treat any non-zero value as on.
        if (cachedData[2] == 0)
            alarmSwitch.setChecked(false);
        else
            alarmSwitch.setChecked(true);

        if (cachedData[4] == 0)
            relaySwitch.setChecked(false);
        else
            relaySwitch.setChecked(true);

        if (cachedData[5] == 0) {
            hostVolSwitch.setChecked(false);
        } else {
            hostVolSwitch.setChecked(true);
        }

        // Offsets 302 and 303 are shown as numbers and used as slider progress; seekFromUser is
        // cleared before each setProgress.
        tipVolText.setText(cachedData[302] + "");
        seekFromUser = false;
        tipVolSeekBar.setProgress(cachedData[302]);

        alarmVolText.setText(cachedData[303] + "");
        seekFromUser = false;
        alarmVolSeekBar.setProgress(cachedData[303]);

        gsmRingText.setText(cachedData[360] + "");

        pstnRingText.setText(cachedData[361] + "");
		// The CID flag byte becomes its decimal digits through + "" (for example 7 gives "7"), and
		// that text goes to hexToBinary.
		cidSetting = cachedData[362] + "";
		String b = HexUtils.hexToBinary(cidSetting);
		if (b.charAt(7) == '1'){
			cbArmCid.setVisibility(View.VISIBLE);
		}else{
			cbArmCid.setVisibility(View.INVISIBLE);
		}
		if (b.charAt(6) == '1'){
			cbDisarmCid.setVisibility(View.VISIBLE);
		}else{
			cbDisarmCid.setVisibility(View.INVISIBLE);
		}
		if (b.charAt(5) == '1'){
			cbStayCid.setVisibility(View.VISIBLE);
		}else{
			cbStayCid.setVisibility(View.INVISIBLE);
		}
		bcfSmsSetting = cachedData[363] + "";
		String b2 = HexUtils.hexToBinary(bcfSmsSetting);
		if (b2.charAt(7) == '1'){
			cbArmSms.setVisibility(View.VISIBLE);
		}else{
			cbArmSms.setVisibility(View.INVISIBLE);
		}
		if (b2.charAt(6) == '1'){
			cbDisarmSms.setVisibility(View.VISIBLE);
		}else{
			cbDisarmSms.setVisibility(View.INVISIBLE);
		}
		if (b2.charAt(5) == '1'){
			cbStaySms.setVisibility(View.VISIBLE);
		}else{
			cbStaySms.setVisibility(View.INVISIBLE);
		}

		// These two switches are on only for exactly 1.
		smsReplySwitch.setChecked(cachedData[364] == 1);
		illegalArmSwitch.setChecked(cachedData[365] == 1);

		// Integer.toHexString gives lowercase hex without padding, for example 15 gives "f" and 16
		// gives "10".
		acOnSetting = Integer.toHexString(cachedData[366]);
		String b3 = HexUtils.hexToBinary(acOnSetting);
		if (b3.charAt(7) == '1'){
			cbArmAcOn.setVisibility(View.VISIBLE);
		}else{
			cbArmAcOn.setVisibility(View.INVISIBLE);
		}
		if (b3.charAt(6) == '1'){
			cbDisarmAcOn.setVisibility(View.VISIBLE);
		}else{
			cbDisarmAcOn.setVisibility(View.INVISIBLE);
		}
		if (b3.charAt(5) == '1'){
			cbStayAcOn.setVisibility(View.VISIBLE);
		}else{
			cbStayAcOn.setVisibility(View.INVISIBLE);
		}
		if (b3.charAt(4) == '1'){
			cbNoAcOn.setVisibility(View.VISIBLE);
		}else{
			cbNoAcOn.setVisibility(View.INVISIBLE);
		}

		acOffSetting = Integer.toHexString(cachedData[367]);
		String b4 = HexUtils.hexToBinary(acOffSetting);
		if (b4.charAt(7) == '1'){
			cbArmAcOff.setVisibility(View.VISIBLE);
		}else{
			cbArmAcOff.setVisibility(View.INVISIBLE);
		}
		if (b4.charAt(6) == '1'){
			cbDisarmAcOff.setVisibility(View.VISIBLE);
		}else{
			cbDisarmAcOff.setVisibility(View.INVISIBLE);
		}
		if (b4.charAt(5) == '1'){
			cbStayAcOff.setVisibility(View.VISIBLE);
		}else{
			cbStayAcOff.setVisibility(View.INVISIBLE);
		}
		if (b4.charAt(4) == '1'){
			cbNoAcOff.setVisibility(View.VISIBLE);
		}else{
			cbNoAcOff.setVisibility(View.INVISIBLE);
		}

		// Host low-power flags use the same hex form and bit positions as the AC-on flags.
		hostLowPowerSetting = Integer.toHexString(cachedData[368]);
		String b5 = HexUtils.hexToBinary(hostLowPowerSetting);
		if (b5.charAt(7) == '1'){
			cbArmPowerLow.setVisibility(View.VISIBLE);
		}else{
			cbArmPowerLow.setVisibility(View.INVISIBLE);
		}
		if (b5.charAt(6) == '1'){
			cbDisarmPowerLow.setVisibility(View.VISIBLE);
		}else{
			cbDisarmPowerLow.setVisibility(View.INVISIBLE);
		}
		if (b5.charAt(5) == '1'){
			cbStayPowerLow.setVisibility(View.VISIBLE);
		}else{
			cbStayPowerLow.setVisibility(View.INVISIBLE);
		}
		if (b5.charAt(4) == '1'){
			cbNoPowerLow.setVisibility(View.VISIBLE);
		}else{
			cbNoPowerLow.setVisibility(View.INVISIBLE);
		}

		// Sensor low-power flags, same layout as the host low-power flags.
		sensorLowPowerSetting = Integer.toHexString(cachedData[369]);
		String b6 = HexUtils.hexToBinary(sensorLowPowerSetting);
		if (b6.charAt(7) == '1'){
			cbArmSensorLow.setVisibility(View.VISIBLE);
		}else{
			cbArmSensorLow.setVisibility(View.INVISIBLE);
		}
		if (b6.charAt(6) == '1'){
			cbDisarmSensorLow.setVisibility(View.VISIBLE);
		}else{
			cbDisarmSensorLow.setVisibility(View.INVISIBLE);
		}
		if (b6.charAt(5) == '1'){
			cbStaySensorLow.setVisibility(View.VISIBLE);
		}else{
			cbStaySensorLow.setVisibility(View.INVISIBLE);
		}
		if (b6.charAt(4) == '1'){
			cbNoSensorLow.setVisibility(View.VISIBLE);
		}else{
			cbNoSensorLow.setVisibility(View.INVISIBLE);
		}

		// Zero selects PSTN, anything else GSM.
		if (cachedData[371] == 0) {
            pstnRadio.setChecked(true);
        } else {
            gsmRadio.setChecked(true);
        }

        // Four consecutive bytes, each cast to a character, form the CID number; for example bytes
        // 49, 50, 51 and 52 give "1234".
        cidNumber = (char) cachedData[375] + "" + (char) cachedData[376]
                + "" + (char) cachedData[377] + "" + (char) cachedData[378];
		cidText.setText(cidNumber);

		// Seeds relayActionSetting so the link switches can be toggled before any +RELAYACTION
		// reply arrives.
		relayActionSetting =  Integer.toHexString(cachedData[379]);
		String b7 = HexUtils.hexToBinary(relayActionSetting);
		linkAlarmSwitch.setChecked((b7.charAt(7) == '1'));
		linkArmSwitch.setChecked((b7.charAt(6) == '1'));
	}
}
