/*
 * Shows and edits host settings of the connected device: its password and zone list, clock,
 * language and firmware version, plus a factory reset. Values arrive by two routes. loadDeviceInfo
 * reads fixed offsets of the activity's command buffer when the view is created and again whenever
 * onStatusReceived gets status '1'. onTextReceived parses single text replies beginning "+ADMIN:",
 * "+CCLK:" or "+LANGUAGE:". Taps open dialogs whose callbacks send AT commands through
 * MainSetActivity.sendCommand, and the language and password fields carry the last values read
 * into those dialogs. onStop dismisses every dialog this class may have opened.
 */
package com.selbenix.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbenix.activity.MainSetActivity;
import com.selbenix.storage.ConfigStore;
import com.selbenix.codec.Dialogs;
import com.selbenix.codec.HexUtils;
import com.selbenix.codec.ResultCallback;
import com.selbenix.t2.R;
import com.selbenix.widget.datapick.DateTimePicker;

public class HostSetFragment extends BaseFragment implements View.OnClickListener {
    private MainSetActivity activity;
    private TextView passwordText;
    private TextView zoneText;
    private TextView timeText;
    private TextView languageText;
    private TextView versionText;
    private ConfigStore passwordStore;
    private ProgressDialog loadingDialog;
    private Dialog passwordDialog;
    private Dialog languageDialog;
    /**
     * Language code as read from the device; 1 shows the first option and any other value shows
     * the second. The picker preselects index language - 1, so the index is -1 before any data
     * arrives.
     */
    private int language;
    /**
     * Holds the password text, a comma, then the zone mask byte in hex, and is handed to the
     * password dialog as its current value. It stays null until loadDeviceInfo or an "+ADMIN:"
     * reply fills it.
     */
    private String password;
    private String[] languageOptions = new String[2];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_hostset, null);
        activity = (MainSetActivity) getActivity();
        passwordStore=new ConfigStore(activity);
        languageOptions[0] = activity.getResources().getString(R.string.language_ch);
        languageOptions[1] = activity.getResources().getString(R.string.language_en);
        bindViews(view);
        loadDeviceInfo();

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissed on stop so no dialog window outlives the visible fragment. dateTimePicker is
        // checked separately because it is only created on the first clock tap.
        Dialogs.dismissAll(loadingDialog, passwordDialog,languageDialog);
        if (dateTimePicker != null) {
            dateTimePicker.dismiss();
        }
    }

    private void bindViews(View convertView) {
        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage(getResources().getString(R.string.loading));

        //设置界面
        RelativeLayout rl_userpwd = (RelativeLayout) convertView.findViewById(R.id.rl_userPwd);
        rl_userpwd.setOnClickListener(this);
        RelativeLayout rl_hostpwd = (RelativeLayout) convertView.findViewById(R.id.rl_hostpwd);
        rl_hostpwd.setOnClickListener(this);
        passwordText = (TextView) convertView.findViewById(R.id.tv_hostpwd);
        zoneText = (TextView) convertView.findViewById(R.id.tv_hostZone);
        RelativeLayout rl_hosttime = (RelativeLayout) convertView.findViewById(R.id.rl_hosttime);
        rl_hosttime.setOnClickListener(this);
        timeText = (TextView) convertView.findViewById(R.id.tv_hosttime);
        RelativeLayout rl_hostlanguage = (RelativeLayout) convertView.findViewById(R.id.rl_hostlanguage);
        rl_hostlanguage.setOnClickListener(this);
        languageText = (TextView) convertView.findViewById(R.id.tv_hostlanguage);
        versionText = (TextView) convertView.findViewById(R.id.tv_hostVersion);

        TextView appVersion = (TextView) convertView.findViewById(R.id.tv_appVersion);
        appVersion.setText("1.20.170821");

        RelativeLayout rl_factory = (RelativeLayout) convertView.findViewById(R.id.rl_factory);
        rl_factory.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_userPwd:
                activity.showPage(12, 0, null);
                break;
            case R.id.rl_hostpwd:
                // The dialog receives the current password string and the value 6. Its result is
                // sent unchanged after "AT+ADMIN=", and this callback changes no field here.
                passwordDialog = Dialogs.showZoneSelectDialog(activity, getResources()
                                .getString(R.string.devicepassword), 6, password,
                        new ResultCallback() {

                            @Override
                            public void onResult(String result) {
                                activity.sendCommand("AT+ADMIN=" + result + "\r\n");
                            }
                        });
                passwordDialog.show();
                break;
            case R.id.rl_hosttime:
                // Starts from the displayed time text, so the picker opens on the last value read
                // from the device.
                dateTimePicker = new DateTimePicker(activity,timeText.getText().toString(),4);
                dateTimePicker.setTitle(activity.getResources().getString(R.string.RTC));
                dateTimePicker.setOnDateSetListener(new DateTimePicker.OnDateSetListener() {
                    @Override
                    public void onConfirm(String date) {
                        // Drops the first two characters of the chosen date before sending,
                        // matching the "20" that the display adds in front of the year; a date
                        // beginning "2017" would go out beginning "17".
                        String str = date.substring(2);
                        activity.sendCommand("AT+CCLK=" + str + "\r\n");
                    }

                    @Override
                    public void onCancel(String date) {
                    }
                });
                dateTimePicker.show(timeText.getText().toString());

                break;
            case R.id.rl_hostlanguage:
                // The preselected index is language - 1, so code 1 selects the first option and
                // code 2 the second.
                languageDialog = Dialogs.showStringPickerDialog(activity, getString(
                        R.string.deviceLanguage), languageOptions, (language - 1), new
                        ResultCallback() {

                    @Override
                    public void onResult(String result) {
                        // The choice is compared with the English label: a match sends 2 and
                        // anything else sends 1.
                        activity.sendCommand("AT+LANGUAGE=" + (result.equals
                                                (getString(R.string.language_en)) ? 2 : 1) + "\r\n");
                    }
                });
                languageDialog.show();
                break;

            case R.id.rl_factory:
                // Reuses the passwordDialog field, so onStop also dismisses this confirmation.
                // "AT+FACTORY" goes out only when the listener passed here fires.
                passwordDialog = Dialogs.showConfirmDialog(activity, getString(R.string.warm), getString(R.string.factory_warm),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.sendCommand("AT+FACTORY\r\n");
                            }
                        });
                passwordDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTextReceived(String value) {
    	// The checks use contains, so a prefix anywhere in the text matches. The branches are
    	// tried in order, and at most one runs per call.
    	if (value.contains("+ADMIN:")) {
            // Expects "+ADMIN:password,mask" with no further colon. parts[1] keeps the whole
            // "password,mask" string for the password dialog, and a reply without a comma makes
            // adminFields[1] throw.
            String[] parts = value.split(":");
            password=parts[1];
            String[] adminFields = parts[1].split(",");
            passwordText.setText(adminFields[0]);
            StringBuilder builder = new StringBuilder();
            String binaryString = HexUtils.hexToBinary(adminFields[1]);
           
            // Reads the binary string from its right end: a '1' at position j from the right adds
            // zone j + 1, so a string ending in 0101 lists "1 3 ". The string needs at least eight
            // characters.
            for (int j = 0; j < 8; j++) {
                if (binaryString.charAt(7 - j) == '1') {
                    builder.append(j + 1).append(" ");
                }
            }
            zoneText.setText(builder.toString());
            
            // Stores the device password under the device MAC; MainControlFragment.checkPassword
            // compares against this stored value.
            passwordStore.setAdminPassword(activity.getDeviceMac(), adminFields[0]);
        }else if(value.contains("+CCLK:")){
        	// substring(6) skips exactly the six characters of "+CCLK:" only when the reply starts
        	// with that prefix. The "20" in front makes a four-digit year.
        	timeText.setText("20"+value.substring(6));
        }else if(value.contains("+LANGUAGE:")){
        	String []data=value.split(":");
        	// Throws NumberFormatException if the text after the colon is not an integer, and only
        	// "1" selects the first language label.
        	language = Integer.parseInt(data[1].trim());
        	if(data[1].trim().equals("1")){
        		languageText.setText(getResources().getString(R.string.language_ch));
        	}else{
        		languageText.setText(getResources().getString(R.string.language_en));
        	}
        }

    }

    @Override
    public void onStatusReceived(char cmd, byte[] data) {
        // On status '1' the success message is queued, and loadDeviceInfo re-reads the buffer at
        // once. The handler then cancels pending page requests and the time-out and closes the
        // loading dialog.
        if (cmd == '1') {
        	handler.sendEmptyMessage(HandlerKey.GET_DATA_SUCCESS.ordinal());
            loadDeviceInfo();
        } 

    }

    private void loadDeviceInfo() {
        // Also stores the buffer in cachedData. A null buffer draws nothing, and the fields keep
        // their old text.
        byte[] buffer = cachedData = activity.getCommandBuffer();
        if (buffer != null) {
        	 StringBuilder builder = new StringBuilder();
             // Bytes 344 to 349 are read as the six password characters. Byte 350 is the zone
             // mask, decoded as in onTextReceived. Bytes 351 to 356 are each shown in hex form in
             // a 20YY/MM/DD,hh:mm:ss pattern.
             for (int i = 0; i < 6; i++) {
                 builder.append((char) buffer[i + 344]);
             }
             password=builder.toString()+","+HexUtils.byteToHex(buffer[350]);
            passwordText.setText(builder.toString());
            StringBuilder sb = new StringBuilder();
            String binaryString = HexUtils.hexToBinary(HexUtils.byteToHex(buffer[350]));
           
            for (int j = 0; j < 8; j++) {
                if (binaryString.charAt(7 - j) == '1') {
                    sb.append(j + 1).append(" ");
                }
            }
            zoneText.setText(sb.toString());
            timeText.setText("20" + HexUtils.byteToHex(buffer[351]) + "/" + HexUtils.byteToHex(buffer[352]) + "/" + HexUtils.byteToHex(buffer[353]) + "," +
                    HexUtils.byteToHex(buffer[354]) + ":" + HexUtils.byteToHex(buffer[355]) + ":" + HexUtils.byteToHex(buffer[356]));
           
            // Byte 357 is the language code, and only 1 shows the first label.
            language = buffer[357];
            languageText.setText(language == 1 ? getString(R.string.language_ch) : getString(R
                    .string.language_en));

            // Decimal value of one byte, read unsigned: 7 gives "V 0.7", 12 gives "V 1.2", 130
            // gives "V 1.30".
            String version = HexUtils.unsignedByte(buffer[370])+"";
            if(version.length()==1){
            	version="V 0."+version;
            }else{
            	version="V "+version.substring(0,1)+"."+version.substring(1);
            }
            
            versionText.setText(version);
            
        } 
    }

    private enum HandlerKey {
        GET_PAGE, GET_DATA_SUCCESS, DISMISS_DIALOG, GET_DATA_FAILED
    }

    private DateTimePicker dateTimePicker = null;
    /**
     * msg.what indexes HandlerKey.values(), so only ordinals 0 to 3 are valid here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (HandlerKey.values()[msg.what]) {
				case GET_PAGE:
				    activity.sendCommand("AT+PAGE=1\r\n");
				    break;
				case GET_DATA_SUCCESS:
					// Success cancels the time-out and any queued page requests before closing the
					// loading dialog, so a late time-out cannot show the failure toast.
					handler.removeMessages(HandlerKey.GET_DATA_FAILED.ordinal());
					handler.removeMessages(HandlerKey.GET_PAGE.ordinal());
					Dialogs.dismissAll(loadingDialog);
				    break;
				case GET_DATA_FAILED:
					Dialogs.dismissAll(loadingDialog);
					// getResources() throws IllegalStateException when the fragment is not
					// attached, so the toast is skipped after detachment.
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
