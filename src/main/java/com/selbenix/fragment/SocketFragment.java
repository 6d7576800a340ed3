/*
 * Shows eight relay toggles and keeps them in step with the device through the hosting
 * MainSetActivity. A click on a toggle sends an AT+RELAY command with the relay number and the
 * toggle's new state. A text reply of the form +RELAY:n,s sets the matching toggle, and a status
 * code of '1' reloads all eight from the activity's command buffer. onCreateView must run first,
 * because it assigns activity and the toggles that every callback relies on.
 */
package com.selbenix.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selbenix.activity.MainSetActivity;
import com.selbenix.codec.Dialogs;
import com.selbenix.codec.HexUtils;
import com.selbenix.codec.StringUtil;
import com.selbenix.t2.R;

public class SocketFragment extends BaseFragment implements View.OnClickListener {
	private MainSetActivity activity;
	private ToggleButton switch1, switch2, switch3, switch4, switch5, switch6, switch7, switch8;
	private ProgressDialog loadingDialog;
	
	
	enum handler_key{
		GET_PAGE, 
		GET_DATA_SUCCESS,
		DISMISS_DIALOG,
		GET_DATA_FAILED
	}
	
	/**
	 * Messages are decoded by ordinal, so msg.what must be 0 to 3; any other value throws from
	 * values()[...]. DISMISS_DIALOG has no case of its own and falls to default.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			handler_key key=handler_key.values()[msg.what];
			switch (key) {
			case GET_PAGE:
				activity.sendCommand("AT+PAGE=1\r\n");
				break;
			case GET_DATA_SUCCESS:
				// Cancelling queued GET_DATA_FAILED and GET_PAGE messages stops a later timeout
				// from showing the failure toast, or asking for the page again, once data has
				// already arrived.
				handler.removeMessages(handler_key.GET_DATA_FAILED.ordinal());
				handler.removeMessages(handler_key.GET_PAGE.ordinal());
				Dialogs.dismissAll(loadingDialog);
				break;
			case GET_DATA_FAILED:
				Dialogs.dismissAll(loadingDialog);
				// A queued message can run after the fragment is detached, and getResources()
				// would then throw, so the toast is skipped in that case.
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
		View view = inflater.inflate(R.layout.fragment_socket, null);
		activity = (MainSetActivity) getActivity();

		initViews(view);
		// Fills the toggles at once from whatever buffer the activity already holds, so they don't
		// wait for the next status reply.
		refreshSwitches();

		return view;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Closes the progress dialog when the fragment stops, so it is not left showing after the
		// screen is gone.
		Dialogs.dismissAll(loadingDialog);
	}
	
	
	private void initViews(View view) {
		loadingDialog=new ProgressDialog(activity);
		loadingDialog.setMessage(getResources().getString(R.string.loading));
		
		switch1 = (ToggleButton) view.findViewById(R.id.tb_switch1);
		switch1.setOnClickListener(this);
		switch2 = (ToggleButton) view.findViewById(R.id.tb_switch2);
		switch2.setOnClickListener(this);
		switch3 = (ToggleButton) view.findViewById(R.id.tb_switch3);
		switch3.setOnClickListener(this);
		switch4 = (ToggleButton) view.findViewById(R.id.tb_switch4);
		switch4.setOnClickListener(this);
		switch5 = (ToggleButton) view.findViewById(R.id.tb_switch5);
		switch5.setOnClickListener(this);
		switch6 = (ToggleButton) view.findViewById(R.id.tb_switch6);
		switch6.setOnClickListener(this);
		switch7 = (ToggleButton) view.findViewById(R.id.tb_switch7);
		switch7.setOnClickListener(this);
		switch8 = (ToggleButton) view.findViewById(R.id.tb_switch8);
		switch8.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// A ToggleButton flips its checked state before the click listener runs, so isChecked() is
		// the new state. Checking switch3 sends AT+RELAY=3,1 and unchecking it sends AT+RELAY=3,0.
		// The toggle keeps its new state whether or not the device answers.
		switch (view.getId()) {
		case R.id.tb_switch1:
			if (switch1.isChecked()) {
				activity.sendCommand("AT+RELAY=1,1\r\n");
			} else {
				activity.sendCommand("AT+RELAY=1,0\r\n");
			}
			break;
		case R.id.tb_switch2:
			if (switch2.isChecked()) {
				activity.sendCommand("AT+RELAY=2,1\r\n");
			} else {
				activity.sendCommand("AT+RELAY=2,0\r\n");
			}
			break;
		case R.id.tb_switch3:
			if (switch3.isChecked()) {
				activity.sendCommand("AT+RELAY=3,1\r\n");
			} else {
				activity.sendCommand("AT+RELAY=3,0\r\n");
			}
			break;
		case R.id.tb_switch4:
			if (switch4.isChecked()) {
				activity.sendCommand("AT+RELAY=4,1\r\n");
			} else {
				activity.sendCommand("AT+RELAY=4,0\r\n");
			}
			break;
		case R.id.tb_switch5:
			if (switch5.isChecked()) {
				activity.sendCommand("AT+RELAY=5,1\r\n");
			} else {
				activity.sendCommand("AT+RELAY=5,0\r\n");
			}
			break;
		case R.id.tb_switch6:
			if (switch6.isChecked()) {
				activity.sendCommand("AT+RELAY=6,1\r\n");
			} else {
				activity.sendCommand("AT+RELAY=6,0\r\n");
			}
			break;
		case R.id.tb_switch7:
			if (switch7.isChecked()) {
				activity.sendCommand("AT+RELAY=7,1\r\n");
			} else {
				activity.sendCommand("AT+RELAY=7,0\r\n");
			}
			break;
		case R.id.tb_switch8:
			if (switch8.isChecked()) {
				activity.sendCommand("AT+RELAY=8,1\r\n");
			} else {
				activity.sendCommand("AT+RELAY=8,0\r\n");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onTextReceived(final String text) {
		// Only exact matches count, so text with extra spaces or a line ending is ignored.
		// setChecked does not fire the OnClickListener, so updating a toggle here sends no command
		// back.
		if (!StringUtil.isEmpty(text)) {
			if (text.equals("+RELAY:1,1")) {
				switch1.setChecked(true);
			} else if (text.equals("+RELAY:1,0")) {
				switch1.setChecked(false);
			} else if (text.equals("+RELAY:2,1")) {
				switch2.setChecked(true);
			} else if (text.equals("+RELAY:2,0")) {
				switch2.setChecked(false);
			} else if (text.equals("+RELAY:3,1")) {
				switch3.setChecked(true);
			} else if (text.equals("+RELAY:3,0")) {
				switch3.setChecked(false);
			} else if (text.equals("+RELAY:4,1")) {
				switch4.setChecked(true);
			} else if (text.equals("+RELAY:4,0")) {
				switch4.setChecked(false);
			} else if (text.equals("+RELAY:5,1")) {
				switch5.setChecked(true);
			} else if (text.equals("+RELAY:5,0")) {
				switch5.setChecked(false);
			} else if (text.equals("+RELAY:6,1")) {
				switch6.setChecked(true);
			} else if (text.equals("+RELAY:6,0")) {
				switch6.setChecked(false);
			} else if (text.equals("+RELAY:7,1")) {
				switch7.setChecked(true);
			} else if (text.equals("+RELAY:7,0")) {
				switch7.setChecked(false);
			} else if (text.equals("+RELAY:8,1")) {
				switch8.setChecked(true);
			} else if (text.equals("+RELAY:8,0")) {
				switch8.setChecked(false);
			}
		}
	}

	@Override
	public void onStatusReceived(char code, byte[] buffer) {
		// Only code '1' is handled. The dialog dismissal is queued to the handler, while the
		// refresh below runs directly on the calling thread.
		if (code == '1') {
			handler.sendEmptyMessage(handler_key.GET_DATA_SUCCESS.ordinal());
			
			refreshSwitches();
		}
	}

	private void refreshSwitches() {
		// Byte index 3 of the buffer holds one flag per relay. Its binary string is read from the
		// last character for switch1 back to the first for switch8. For example, if the string
		// were 00000101, switches 1 and 3 would turn on and the rest off. The buffer needs at
		// least four bytes and the string at least eight characters, or indexing throws.
		cachedData = activity.getCommandBuffer();

		if (cachedData != null) {
			String hex_byte4 = HexUtils.byteToHex(cachedData[3]);
			String binary_byte4 = HexUtils.hexToBinary(hex_byte4);

			switch1.setChecked(binary_byte4.charAt(7) == '1' ? true : false);
			switch2.setChecked(binary_byte4.charAt(6) == '1' ? true : false);
			switch3.setChecked(binary_byte4.charAt(5) == '1' ? true : false);
			switch4.setChecked(binary_byte4.charAt(4) == '1' ? true : false);
			switch5.setChecked(binary_byte4.charAt(3) == '1' ? true : false);
			switch6.setChecked(binary_byte4.charAt(2) == '1' ? true : false);
			switch7.setChecked(binary_byte4.charAt(1) == '1' ? true : false);
			switch8.setChecked(binary_byte4.charAt(0) == '1' ? true : false);
		}
	}
}
