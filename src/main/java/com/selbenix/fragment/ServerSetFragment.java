/*
 * Shows and edits a device's server, APN and static WAN settings through text commands sent by the
 * host activity. onResume asks for page 2 at once and again after 3 and 6 seconds, sets a failure
 * time-out at 10 seconds and shows a progress dialog. When the page-2 status record arrives,
 * onStatusReceived fills every field and posts a success message that cancels the pending retries
 * and time-out. Tapping a row opens an edit dialog prefilled from the shown values, and its result
 * is sent as an AT command. Single-value replies such as +IP: or +WANN: update the matching fields
 * through onTextReceived.
 */
package com.selbenix.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selbenix.activity.MainSetActivity;
import com.selbenix.codec.Dialogs;
import com.selbenix.codec.ResultCallback;
import com.selbenix.t2.R;

public class ServerSetFragment extends BaseFragment implements OnClickListener {

	private TextView hostIpView;
	private TextView hostPortView;
	private TextView hostCidView;
	private TextView apnView;
	private TextView apnNameView;
	private TextView apnPwdView;
	private TextView staticIpView;
	private TextView staticMaskView;
	private TextView staticGatewayView;
	private ToggleButton staticInfoToggle;
	private MainSetActivity activity;
	private LinearLayout wanLayout;
	/**
	 * The most recently opened edit dialog. onStop dismisses only this one, which is why the
	 * static toggle closes any earlier dialog before replacing it.
	 */
	private Dialog dialog;

	private ProgressDialog progressDialog;

	private enum handler_key {
		GET_PAGE, GET_DATA_SUCCESS, DISMISS_DIALOG, GET_DATA_FAILED
	}

	/**
	 * msg.what must be a handler_key ordinal from 0 to 3. GET_DATA_SUCCESS clears pending GET_PAGE
	 * retries and the GET_DATA_FAILED time-out, so after data arrives no more queries go out and
	 * no failure toast shows. DISMISS_DIALOG has no case of its own and falls to default.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handler_key what = handler_key.values()[msg.what];
			switch (what) {
			case GET_PAGE:
				activity.sendCommand("AT+PAGE=2\r\n");
				break;
			case GET_DATA_SUCCESS:
				handler.removeMessages(handler_key.GET_DATA_FAILED.ordinal());
				handler.removeMessages(handler_key.GET_PAGE.ordinal());
				Dialogs.dismissAll(progressDialog);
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_server_set, null);
		activity = (MainSetActivity) getActivity();
		initViews(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Timeline: a query at 0 s, 3 s and 6 s and a failure at 10 s. GET_DATA_SUCCESS drops
		// whichever of these are still pending.
		handler.sendEmptyMessage(handler_key.GET_PAGE.ordinal());
		handler.sendEmptyMessageDelayed(handler_key.GET_PAGE.ordinal(), 3000);
		handler.sendEmptyMessageDelayed(handler_key.GET_PAGE.ordinal(), 6000);
		handler.sendEmptyMessageDelayed(handler_key.GET_DATA_FAILED.ordinal(), 10000);
		// The isShowing check keeps a second onResume from calling show again while the dialog is
		// already up.
		if (!progressDialog.isShowing()) {

			progressDialog.show();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Both dialogs are closed so neither stays attached to a stopped window. The queries and
		// time-out that onResume queued stop with the page; onResume queues them again.
		handler.removeCallbacksAndMessages(null);
		Dialogs.dismissAll(progressDialog, dialog);
	}

	private void initViews(View view) {
		// The progress dialog is built here because onResume, which runs after onCreateView, calls
		// isShowing on it.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(getResources().getString(R.string.loading));
		LinearLayout serverLayout = (LinearLayout) view.findViewById(R.id.ll_server);
		serverLayout.setOnClickListener(this);
		hostIpView = (TextView) view.findViewById(R.id.tv_hostIP);
		hostPortView = (TextView) view.findViewById(R.id.tv_hostPort);
		hostCidView = (TextView) view.findViewById(R.id.tv_hostCID);
		RelativeLayout apnLayout = (RelativeLayout) view.findViewById(R.id.rl_APN);
		apnLayout.setOnClickListener(this);
		apnView = (TextView) view.findViewById(R.id.tv_APN);
		RelativeLayout apnNameLayout = (RelativeLayout) view.findViewById(R.id.rl_apnName);
		apnNameLayout.setOnClickListener(this);
		apnNameView = (TextView) view.findViewById(R.id.tv_apnName);
		RelativeLayout apnPwdLayout = (RelativeLayout) view.findViewById(R.id.rl_apnPwd);
		apnPwdLayout.setOnClickListener(this);
		apnPwdView = (TextView) view.findViewById(R.id.tv_apnPwd);
		staticInfoToggle = (ToggleButton) view.findViewById(R.id.tb_static_info);
		staticInfoToggle.setOnClickListener(this);
		wanLayout = (LinearLayout) view.findViewById(R.id.ll_wan);
		wanLayout.setOnClickListener(this);
		staticIpView = (TextView) view.findViewById(R.id.tv_staticIP);
		staticMaskView = (TextView) view.findViewById(R.id.tv_staticMask);
		staticGatewayView = (TextView) view.findViewById(R.id.tv_staticGateway);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_APN:
			// The edited text is sent after AT+APN= as it is. The shown APN changes only when the
			// device answers with +APN: or a page-2 record.
			dialog = Dialogs.showEditDialog(activity, "APN", "APN", apnView.getText().toString(), new ResultCallback() {

				@Override
				public void onResult(String data) {
					activity.sendCommand("AT+APN=" + data + "\r\n");
				}
			}, 30);
			dialog.show();
			break;
		case R.id.ll_server:
			// The dialog is prefilled with IP, port and CID joined by commas, the same order a
			// +SERVER: reply uses. Its result is sent as AT+SERVER=.
			dialog = Dialogs.showServerDialog(activity, getString(R.string.server_info),
					hostIpView.getText().toString() + "," + hostPortView.getText().toString() + ","
							+ hostCidView.getText().toString(),
					new ResultCallback() {

						@Override
						public void onResult(String data) {
							activity.sendCommand("AT+SERVER=" + data + "\r\n");
						}
					});
			dialog.show();
			break;
		case R.id.ll_wan:
			// Edits the static IP, mask and gateway, prefilled as one comma-joined string.
			dialog = Dialogs.showStaticServerDialog(activity, getString(R.string.static_info), staticIpView.getText()
					.toString() + "," + staticMaskView.getText().toString() + "," + staticGatewayView.getText(),
					new ResultCallback() {

						@Override
						public void onResult(String data) {
							// Static mode is on while these rows show, and a cancelled edit
							// keeps it on. Only the second callback sends AT+WANN.
							wanLayout.setVisibility(View.VISIBLE);
							staticInfoToggle.setChecked(true);
						}
					}, new ResultCallback() {

						@Override
						public void onResult(String data) {
							activity.sendCommand("AT+WANN=" + data + "\r\n");
						}
					});
			dialog.show();
			break;
		case R.id.tb_static_info:
			// The toggle has already changed state when this runs. Turning it on shows the rows
			// and opens the static dialog. That dialog's first callback turns the toggle off and
			// hides the rows again, so a cancel leaves static mode off; the second callback sends
			// AT+WANN=. Turning it off hides the rows and sends AT+WANN=0 with the current IP,
			// mask and gateway.
			if (staticInfoToggle.isChecked()) {
				// Closing the previous dialog first keeps only one open, since the field holds
				// only the newest.
				Dialogs.dismissAll(dialog);
				dialog = Dialogs.showStaticServerDialog(activity, getString(R.string.static_info), staticIpView.getText()
						.toString() + "," + staticMaskView.getText().toString() + "," + staticGatewayView.getText(),
						new ResultCallback() {

					@Override
					public void onResult(String data) {
						wanLayout.setVisibility(View.GONE);
						staticInfoToggle.setChecked(false);
					}
				}, new ResultCallback() {

					@Override
					public void onResult(String data) {
						activity.sendCommand("AT+WANN=" + data + "\r\n");
					}
				});
				dialog.show();
				wanLayout.setVisibility(View.VISIBLE);
			} else {
				wanLayout.setVisibility(View.GONE);
				activity.sendCommand("AT+WANN=0," + staticIpView.getText().toString() + "," + staticMaskView.getText()
						+ "," + staticGatewayView.getText() + "\r\n");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onTextReceived(String cmd) {
		// Each split(":") keeps only the text between the first and second colon, so a value that
		// itself holds a colon is cut short there.
		if (cmd.contains("+IP:")) {
			String[] split = cmd.split(":");
			hostIpView.setText(split[1]);
		} else if (cmd.contains("+PORT:")) {
			String[] split = cmd.split(":");
			hostPortView.setText(split[1]);
		} else if (cmd.contains("+GPRSUSER:")) {
			String[] split = cmd.split(":");
			hostCidView.setText(split[1]);
		} else if (cmd.contains("+SERVER:")) {
			// A +SERVER: reply must carry IP, port and CID as three comma fields; fewer throw
			// ArrayIndexOutOfBoundsException.
			String values = cmd.split(":")[1];
			String[] split = values.split(",");
			hostIpView.setText(split[0]);
			hostPortView.setText(split[1]);
			hostCidView.setText(split[2]);
		} else if (cmd.contains("+APN:")) {
			String[] split = cmd.split(":");
			apnView.setText(split[1]);
		} else if (cmd.contains("+WANN:")) {
			// A first field of 1 turns static mode on, shows the rows, and only then reads IP,
			// mask and gateway from fields 1 to 3. Any other first field turns static mode off and
			// leaves the shown values as they were.
			String values = cmd.split(":")[1];
			String[] split = values.split(",");
			staticInfoToggle.setChecked(split[0].equals("1"));
			wanLayout.setVisibility(split[0].equals("1") ? View.VISIBLE : View.GONE);
			if (split[0].equals("1")) {
				staticIpView.setText(split[1]);
				staticMaskView.setText(split[2]);
				staticGatewayView.setText(split[3]);
			}
		}
	}

	@Override
	public void onStatusReceived(char statusType, byte[] data) {
		switch (statusType) {
		// The success message is posted before parsing, so the handler cancels retries and the
		// time-out as soon as it runs.
		case '2':
			handler.sendEmptyMessage(handler_key.GET_DATA_SUCCESS.ordinal());
			StringBuilder apnValue = new StringBuilder();
			// The page-2 record uses fixed offsets: APN 0-29, host IP 30-59, port 60-64, CID
			// 65-70, APN name 71-85, APN password 86-97, static flag 98, static IP 99-114, mask
			// 115-130, gateway 131-146. data must hold at least 147 bytes. Each field stops at its
			// first zero byte.
			for (int i = 0; i < 30; i++) {
				if (data[i] == 0) {
					break;
				}
				// Each byte is cast straight to a char. ASCII text reads as it is, but a byte
				// above 0x7F sign-extends: byte 0xC3 becomes U+FFC3.
				apnValue.append((char) data[i]);
			}
			apnView.setText(apnValue.toString());
			StringBuilder hostIPValue = new StringBuilder();
			for (int i = 30; i < 60; i++) {
				if (data[i] == 0) {
					break;
				}
				hostIPValue.append((char) data[i]);
			}
			hostIpView.setText(hostIPValue.toString());
			StringBuilder hostPortValue = new StringBuilder();
			for (int i = 60; i < 65; i++) {
				if (data[i] == 0) {
					break;
				}
				hostPortValue.append((char) data[i]);
			}
			hostPortView.setText(hostPortValue.toString());
			StringBuilder hostCIDValue = new StringBuilder();
			for (int i = 65; i < 71; i++) {
				if (data[i] == 0) {
					break;
				}
				hostCIDValue.append((char) data[i]);
			}
			hostCidView.setText(hostCIDValue.toString());
			StringBuilder apnNameValue = new StringBuilder();
			for (int i = 71; i < 86; i++) {
				if (data[i] == 0) {
					break;
				}
				apnNameValue.append((char) data[i]);
			}
			apnNameView.setText(apnNameValue.toString());
			StringBuilder apnPwdValue = new StringBuilder();
			for (int i = 86; i < 98; i++) {
				if (data[i] == 0) {
					break;
				}
				apnPwdValue.append((char) data[i]);
			}
			apnPwdView.setText(apnPwdValue.toString());
			// The flag byte is compared with the character '1' (0x31), not the number 1.
			staticInfoToggle.setChecked(data[98] == '1');
			wanLayout.setVisibility(data[98] == '1' ? View.VISIBLE : View.GONE);
			StringBuilder staticIpValue = new StringBuilder();
			for (int i = 99; i < 115; i++) {
				if (data[i] == 0) {
					break;
				}
				staticIpValue.append((char) data[i]);
			}
			staticIpView.setText(staticIpValue.toString());
			StringBuilder staticMaskValue = new StringBuilder();
			for (int i = 115; i < 131; i++) {
				if (data[i] == 0) {
					break;
				}
				staticMaskValue.append((char) data[i]);
			}
			staticMaskView.setText(staticMaskValue.toString());
			StringBuilder staticGatewayValue = new StringBuilder();
			for (int i = 131; i < 147; i++) {
				if (data[i] == 0) {
					break;
				}
				staticGatewayValue.append((char) data[i]);
			}
			staticGatewayView.setText(staticGatewayValue.toString());
			break;
		default:
			break;
		}
	}

}
