/*
 * Shows the live state of the alarm host and sends its basic controls: arm, disarm and stay, the
 * GPRS and Wi-Fi switches, plus shortcuts to three other pages. Each resume requests page data at
 * 0, 3 and 6 seconds and shows a loading dialog, which a 10-second time-out closes with a failure
 * toast. When onStatusReceived gets status '1', updateStatus decodes the command buffer into the
 * widgets, and the queued success message cancels the remaining retries and the time-out. Single
 * text replies in onTextReceived update one widget each, and both routes call checkPassword when
 * they carry the device password.
 */
package com.selbenix.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selbenix.activity.MainSetActivity;
import com.selbenix.storage.ConfigStore;
import com.selbenix.codec.Dialogs;
import com.selbenix.codec.HexUtils;
import com.selbenix.codec.ResultCallback;
import com.selbenix.codec.StringUtil;
import com.selbenix.t2.R;

public class MainControlFragment extends BaseFragment implements View.OnClickListener {
    private MainSetActivity activity;
    private RadioButton armRadio, disarmRadio, stayRadio;
    private ToggleButton gprsSwitch, wifiSwitch;
    private TextView serverStatusText, wifiStatusText, gsmStatusText;
    private ImageView pstnStatusImage, gsmStatusImage, powerStatusImage;
    private ProgressDialog loadingDialog;
    private Dialog passwordDialog;
    private ConfigStore passwordStore;
    /**
     * Defaults to "123456", the value for which checkPassword shows no prompt.
     */
    private String password = "123456";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main_control, null);
        activity = (MainSetActivity) getActivity();
        passwordStore = new ConfigStore(activity);
        bindViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.sendEmptyMessage(HandlerKey.GET_PAGE.ordinal());
        // The retries at 3 and 6 seconds cover a lost first request, and GET_DATA_SUCCESS removes
        // whichever are still pending.
        handler.sendEmptyMessageDelayed(HandlerKey.GET_PAGE.ordinal(), 3000);
        handler.sendEmptyMessageDelayed(HandlerKey.GET_PAGE.ordinal(), 6000);
        handler.sendEmptyMessageDelayed(HandlerKey.GET_DATA_FAILED.ordinal(),10000);
        // Avoids a second show while the dialog is still open from an earlier resume.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The requests and time-out that onResume queued stop with the page; onResume queues
        // them again.
        handler.removeCallbacksAndMessages(null);
        Dialogs.dismissAll(loadingDialog);
    }

    /**
     * Creates the loading dialog here, and onResume relies on it being non-null.
     */
    private void bindViews(View convertView) {

        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage(getResources().getString(R.string.loading));

        gprsSwitch = (ToggleButton) convertView.findViewById(R.id.tb_gprsSwitch);
        gprsSwitch.setOnClickListener(this);
        wifiSwitch = (ToggleButton) convertView.findViewById(R.id.tb_wifiSwitch);
        wifiSwitch.setOnClickListener(this);
        pstnStatusImage = (ImageView) convertView.findViewById(R.id.iv_pstn_status);
        powerStatusImage = (ImageView) convertView.findViewById(R.id.iv_powerStatus);
        gsmStatusImage = (ImageView) convertView.findViewById(R.id.iv_gsm_status);
        armRadio = (RadioButton) convertView.findViewById(R.id.rb_arm);
        armRadio.setOnClickListener(this);
        disarmRadio = (RadioButton) convertView.findViewById(R.id.rb_disarm);
        disarmRadio.setOnClickListener(this);
        stayRadio = (RadioButton) convertView.findViewById(R.id.rb_stay);
        stayRadio.setOnClickListener(this);
        RadioButton phoneRadio = (RadioButton) convertView.findViewById(R.id.rb_phone);
        phoneRadio.setOnClickListener(this);
        RadioButton sensorRadio = (RadioButton) convertView.findViewById(R.id.rb_sensor);
        sensorRadio.setOnClickListener(this);
        RadioButton remoteRadio = (RadioButton) convertView.findViewById(R.id.rb_remote);
        remoteRadio.setOnClickListener(this);
        serverStatusText = (TextView) convertView.findViewById(R.id.tv_serverStatus);
        gsmStatusText = (TextView) convertView.findViewById(R.id.tv_gsm_status);
        wifiStatusText = (TextView) convertView.findViewById(R.id.tv_wifiStatus);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.rb_phone:
                activity.showPage(5, 0, null);
                break;
                
            case R.id.rb_sensor:
        	    activity.showPage(9, 0, null);
        	break;
            case R.id.rb_remote:
                activity.showPage(13, 0, null);
                break;
            case R.id.tb_gprsSwitch:
                // isChecked already reflects the tap, so a switch turned on sends "AT+GPRS=1" and
                // one turned off sends "AT+GPRS=0".
                activity.sendCommand(gprsSwitch.isChecked() ? "AT+GPRS=1\r\n" : 
                    "AT+GPRS=0\r\n");
                break;
            case R.id.tb_wifiSwitch:
                activity.sendCommand(wifiSwitch.isChecked() ? "AT+WIFI=1\r\n" :
                                "AT+WIFI=0\r\n");
                break;
            case R.id.rb_arm:
                // The three mode buttons send ATS with codes 0, 1 and 2 and the same second value
                // 30. These codes match the 0, 1 and 2 read from buffer[1] in updateStatus and
                // from "+ATS:" replies.
                activity.sendCommand("ATS=0,30\r\n");
                break;
            case R.id.rb_disarm:
                activity.sendCommand("ATS=1,30\r\n");
                break;
            case R.id.rb_stay:
                activity.sendCommand("ATS=2,30\r\n");
                break;
        }
    }

    @Override
    public void onTextReceived(String value) {
        // Branches are tested in order with contains, so only the first matching prefix in a reply
        // is handled. Empty input is ignored.
        if (!StringUtil.isEmpty(value)) {
            if (value.contains("+ATS:0")) {
                armRadio.setChecked(true);
            } else if (value.contains("+ATS:1")) {
                disarmRadio.setChecked(true);

            } else if (value.contains("+ATS:2")) {
                stayRadio.setChecked(true);

            } else if (value.contains("+GPRS:1")) {
                gprsSwitch.setChecked(true);

            } else if (value.contains("+GPRS:0")) {
                gprsSwitch.setChecked(false);

            } else if (value.contains("+WIFI:1")) {
                wifiSwitch.setChecked(true);

            } else if (value.contains("+WIFI:0")) {
                wifiSwitch.setChecked(false);

            } else if (value.contains("+ADMIN:")) {
                String[] parts = value.split(":");
                // Keeps only the text before the first comma, so "+ADMIN:654321,xx" yields
                // "654321".
                password = parts[1].split(",")[0];
                checkPassword();
            } else if (value.contains("+SERVERLINK:")) {
                String[] parts = value.split(":");
                // parts[1] must be a bare integer, or parseInt throws NumberFormatException. 2 means
                // GPRS, 1 means Wi-Fi, and anything else means none, the same codes as buffer[0].
                int mode = Integer.parseInt(parts[1]);
                if (mode == 2) {
                    serverStatusText.setText(getResources().getString(R.string
                                    .server_connect_status_gprs));
                } else if (mode == 1) {
                    serverStatusText.setText(getResources().getString(R.string
                            .server_connect_status_wifi));
                } else {
                    serverStatusText.setText(getResources().getString(R.string
                                    .server_connect_status_none));
                }

            } else if (value.contains("+WIFISTATUS:")) {
                String[] parts = value.split(":");
                // Throws NumberFormatException on a non-integer, and only 1 counts as a working
                // module.
                int wifiStatus = Integer.parseInt(parts[1]);
                if (wifiStatus == 1) {
                    wifiStatusText.setText(getResources().getString(R.string
                            .wifi_module_ok));
                } else {
                    wifiStatusText.setText(getResources().getString(R.string
                            .wifi_module_no));
                }

            }
        }
    }

    @Override
    public void onStatusReceived(char cmd, byte[] data) {
        if (cmd == '1') {
            // The success message is only queued, so updateStatus below draws first and the
            // handler cancels the retries and time-out afterwards.
            handler.sendEmptyMessage(HandlerKey.GET_DATA_SUCCESS.ordinal());
            updateStatus();
        }
    }

    private void updateStatus() {
        // Also stores the buffer in cachedData. A null buffer leaves every widget unchanged.
        byte[] buffer = cachedData = activity.getCommandBuffer();
        if (buffer != null) {
            //在线模式
            if (buffer[0] == 2) {
                serverStatusText.setText(getResources().getString(R.string.server_connect_status_gprs));
            } else if (buffer[0] == 1) {
                serverStatusText.setText(getResources().getString(R.string.server_connect_status_wifi));
            } else {
                serverStatusText.setText(getResources().getString(R.string.server_connect_status_none));
            }
            //wifi模块状态
            if (buffer[380] == 1) {
                wifiStatusText.setText(getResources().getString(R.string.wifi_module_ok));
            } else {
                wifiStatusText.setText(getResources().getString(R.string.wifi_module_no));
            }
            //0:ARM,1:DISARM,2:HOME
            if (buffer[1] == 0) {
                armRadio.setChecked(true);
            } else if (buffer[1] == 1) {
                disarmRadio.setChecked(true);
            } else {
                // Any value other than 0 or 1 checks the stay button.
                stayRadio.setChecked(true);
            }
           
            // Bytes 358 and 359 hold the GPRS and Wi-Fi switch states, and only 1 counts as on.
            gprsSwitch.setChecked(buffer[358] == 1 ? true : false);
            wifiSwitch.setChecked(buffer[359] == 1 ? true : false);
            // The signal byte is split into its hex digits: the first picks the module text and
            // the second the bar level, so "13" shows the 2G text at level 3. Both substring calls
            // need at least two characters.
            String signalValue = HexUtils.byteToHex(buffer[372]);
            String mode = signalValue.substring(0, 1);
            String rssi = signalValue.substring(1);
            gsmStatusImage.setImageResource(R.drawable.gsm_signal_level);
            // Mode "0" sets level 6 first, but the rssi checks below run afterwards and override
            // it whenever the second digit is 0 to 5, so "04" ends at level 4. Any other mode
            // leaves the module text unchanged.
            if (mode.equals("0")) {
                gsmStatusText.setText(getString(R.string.gsm_no_module));
                gsmStatusImage.setImageLevel(6);
            } else if (mode.equals("1")) {
                gsmStatusText.setText(getString(R.string.gsm_module_2g));
            } else if (mode.equals("2")) {
                gsmStatusText.setText(getString(R.string.gsm_module_3g));
            }

            // A digit outside 0 to 5 leaves the level as already set.
            if (rssi.equals("0")) {
                gsmStatusImage.setImageLevel(0);
            } else if (rssi.equals("1")) {
                gsmStatusImage.setImageLevel(1);
            } else if (rssi.equals("2")) {
                gsmStatusImage.setImageLevel(2);
            } else if (rssi.equals("3")) {
                gsmStatusImage.setImageLevel(3);
            } else if (rssi.equals("4")) {
                gsmStatusImage.setImageLevel(4);
            } else if (rssi.equals("5")) {
                gsmStatusImage.setImageLevel(5);
            }
            //PSTN
            pstnStatusImage.setImageResource(buffer[373] == 1 ? R.drawable.pstn_on : R.drawable
                .pstn_off);
            //电源电量
            powerStatusImage.setImageResource(R.drawable.battery_level);
            // Java bytes are signed, so -128 is its own case, and every other value up to 10,
            // negatives included, gives level 1. The rest step in tens: 45 gives level 5, and 91
            // to 127 give level 10.
            if (buffer[374] == -128) {
                powerStatusImage.setImageLevel(0);
            } else if (buffer[374] <= 10) {
                powerStatusImage.setImageLevel(1);
            } else if (buffer[374] <= 20) {
                powerStatusImage.setImageLevel(2);
            } else if (buffer[374] <= 30) {
                powerStatusImage.setImageLevel(3);
            } else if (buffer[374] <= 40) {
                powerStatusImage.setImageLevel(4);
            } else if (buffer[374] <= 50) {
                powerStatusImage.setImageLevel(5);
            } else if (buffer[374] <= 60) {
                powerStatusImage.setImageLevel(6);
            } else if (buffer[374] <= 70) {
                powerStatusImage.setImageLevel(7);
            } else if (buffer[374] <= 80) {
                powerStatusImage.setImageLevel(8);
            } else if (buffer[374] <= 90) {
                powerStatusImage.setImageLevel(9);
            } else {
                powerStatusImage.setImageLevel(10);
            }
            StringBuilder builder = new StringBuilder();
            // Bytes 344 to 349 are the six password characters, the same offsets HostSetFragment
            // reads.
            for (int i = 0; i < 6; i++) {
                builder.append((char) buffer[i + 344]);
            }
            password=builder.toString();
            checkPassword();
        }

    }

    /**
     * Prompts only when the device password is not "123456", differs from the one stored for this
     * device's MAC, and no prompt is already showing. The dialog's result is saved under the MAC,
     * and a later check stays silent once that saved value equals the device password.
     */
    private void checkPassword() {
        String savePassword = passwordStore.getAdminPassword(activity
                .getDeviceMac());

        if (!password.equals("123456") && !password.equals(savePassword) && (
               passwordDialog == null || !passwordDialog
                .isShowing())) {
            passwordDialog = Dialogs.showAdminPwdDialog(activity, password,
                            new ResultCallback() {

                                @Override
                                public void onResult(String result) {
                                    passwordStore.setAdminPassword(
                                            activity.getDeviceMac(), result);
                                }
                            }, 6);
            passwordDialog.show();
        }
    }

    private enum HandlerKey {
        GET_PAGE, GET_DATA_SUCCESS, DISMISS_DIALOG, GET_DATA_FAILED
    }

    /**
     * msg.what indexes HandlerKey.values(), and the retries and time-out that onResume queues
     * arrive here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (HandlerKey.values()[msg.what]) {
				case GET_PAGE:
				    activity.sendCommand("AT+PAGE=1\r\n");
				    break;
				case GET_DATA_SUCCESS:
					// Removing GET_DATA_FAILED and GET_PAGE stops both the failure toast and
					// further requests once data has arrived.
					handler.removeMessages(HandlerKey.GET_DATA_FAILED.ordinal());
					handler.removeMessages(HandlerKey.GET_PAGE.ordinal());
					Dialogs.dismissAll(loadingDialog);
				    break;
				case GET_DATA_FAILED:
					Dialogs.dismissAll(loadingDialog);
					// Skips the toast when the fragment is detached, since getResources() would
					// throw IllegalStateException.
					if(isAdded()){
					  Toast.makeText(activity, getResources().getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
					}
				    break;
				default:
				    break;
			
            }
        }
    };
}
