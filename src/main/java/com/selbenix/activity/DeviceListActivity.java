/*
 * Lists devices found by a UDP broadcast scan and lets the user open one or send it Wi-Fi
 * credentials. The work goes through handler2, keyed by HandlerKey ordinals. SCAN_DEVICE opens the
 * scanner and sends the probe, and the scanner callback parses replies into devices and posts
 * GET_DATA_SUCCESS, which refreshes the list. Configuration runs through HFResetTools, whose step
 * callbacks post progress and success; a 10 s delayed CONNECT_WIFI_ERROR, onGiveUp or a Wi-Fi
 * change ends it as a failure. The configuring flag marks a session in progress, and each path
 * that ends a session clears it and stops the session.
 */
package com.selbenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelrenia.cmd.HFResetTools;
import com.selbenix.MyApplication;
import com.selbenix.adapter.ApDeviceAdapter;
import com.selbenix.adapter.WifiListAdapter;
import com.selbenix.codec.Dialogs;
import com.selbenix.codec.Logger;
import com.selbenix.codec.StringUtil;
import com.selbenix.codec.WifiHelper;
import com.selbenix.entity.APDevice;
import com.selbenix.network.UdpBroadcaster;
import com.selbenix.t2.R;
import com.selbenix.widget.pullToRefresh.PullToRefreshLayout;
import com.selbenix.widget.pullToRefresh.PullableListView;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

public class DeviceListActivity extends BaseActivity implements PullToRefreshLayout.OnRefreshListener {

	private PullableListView deviceListView;
	private PullToRefreshLayout refreshLayout;
	private ApDeviceAdapter deviceAdapter;
	/**
	 * Replaced by each scan result rather than refilled, so the handlers pass the current list to
	 * the adapter through setData instead of relying on the list given at construction.
	 */
	private ArrayList<APDevice> devices = new ArrayList<APDevice>();
	private ArrayList<ScanResult> scanResults;
	private Context context;

	private HFResetTools resetTools;
	private UdpBroadcaster scanner;
	private AlertDialog resultDialog,apDialog;
	private ProgressDialog progressDialog;
	private ImageView addButton;
	private WifiHelper wifiHelper;
	private ScanResult selectedResult;
	private String password;

	/**
	 * True from the config dialog's confirm until success, failure, time-out or a Wi-Fi change
	 * ends the session; the ERROR and SUCCESS cases take no action while it is false.
	 */
	private boolean configuring;

	/**
	 * Set on every resume and cleared by the first empty scan result after it, so the no-device
	 * dialog appears at most once per resume.
	 */
	private boolean scanOnResume;

	/**
	 * Time of the last probe broadcast, used by onWifiConnected to throttle rescans; it starts at
	 * 0, so the first network change always rescans.
	 */
	private long lastScanTime;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		context = this;
		wifiHelper = WifiHelper.getInstance(context);
		// The callback stores the parsed list and posts GET_DATA_SUCCESS, so the views are updated
		// by handler2 and not inside the callback.
		scanner = new UdpBroadcaster() {
			@Override
			public void onReceived(List<DatagramPacket> packets) {
				devices = parseDevices(packets);
				handler2.sendEmptyMessage(HandlerKey.GET_DATA_SUCCESS.ordinal());
			}
		};
		addButton = (ImageView) findViewById(R.id.add);
		refreshLayout = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
		deviceListView = (PullableListView) findViewById(R.id.listview_device);

		deviceListView.setPullUpEnabled(false);
		deviceAdapter = new ApDeviceAdapter(DeviceListActivity.this, devices);
		deviceListView.setAdapter(deviceAdapter);
		refreshLayout.setOnRefreshListener(DeviceListActivity.this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.scan_device));
		progressDialog.setCanceledOnTouchOutside(false);
		bindListeners();
		// The module address can be overridden with the t2.module.address system property.
		resetTools = new HFResetTools(System.getProperty("t2.module.address", "10.10.100.254"), 48899, true);
		resetTools.setCallback(new HFResetTools.Callback() {

			@Override
			public void onGiveUp() {
				handler2.sendEmptyMessage(HandlerKey.CONNECT_WIFI_ERROR.ordinal());
			}

			@Override
			public void onEnterCmdResult(boolean success) {
			}

			@Override
			public void onHeartBeat(boolean success, String response) {
			}

			@Override
			public void onStep0Response(boolean success, String response, int retryCount) {
			}

			// Steps 1 to 3 report fixed progress in arg1 (25, 50 and 80) only when they succeed
			// with retryCount below 3; step 0 and failed steps post nothing.
			@Override
			public void onStep1Response(boolean success, String response, int retryCount) {
				if (success && retryCount < 3) {
					Message
							.obtain(handler2, HandlerKey.CONNECT_WIFI_PROGRESS.ordinal(), 25, 100)
							.sendToTarget();
				}
			}

			@Override
			public void onStep2Response(boolean success, String response, int retryCount) {
				if (success && retryCount < 3) {
					Message
							.obtain(handler2, HandlerKey.CONNECT_WIFI_PROGRESS.ordinal(), 50, 100)
							.sendToTarget();

				}
			}

			@Override
			public void onStep3Response(boolean success, String response, int retryCount) {
				if (success && retryCount < 3) {
					Message
							.obtain(handler2, HandlerKey.CONNECT_WIFI_PROGRESS.ordinal(), 80, 100)
							.sendToTarget();
				}
			}

			@Override
			public void onStep4Response(boolean success, String response, int retryCount) {
				// A successful final step with retryCount below 3 is the only source of
				// CONNECT_WIFI_SUCCESS.
				if (success && retryCount < 3) {
					handler2.sendEmptyMessage(HandlerKey.CONNECT_WIFI_SUCCESS.ordinal());
				}
			}
		});
		// The first scan starts as soon as the screen is built, and GET_DATA_SUCCESS dismisses
		// this dialog.
		progressDialog.show();
		handler2.sendEmptyMessage(HandlerKey.SCAN_DEVICE.ordinal());
	}

	@Override
	protected void onResume() {
		super.onResume();
		scanOnResume = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// SCAN_DEVICE reopens the scanner before each broadcast, so onResume needs no matching
		// reopen.
		if (scanner != null) {
			scanner.close();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		resetTools.release();
		Dialogs.dismissAll(progressDialog,apDialog,  resultDialog);
	}

	@Override
	public void onWifiConnected() {
		if(configuring){
			// Ends the configuration as CONNECT_WIFI_ERROR does, so its time-out shows no second
			// failure.
			configuring=false;
			handler2.removeMessages(HandlerKey.CONNECT_WIFI_ERROR.ordinal());
			resetTools.stopSession();
			Dialogs.dismissAll(progressDialog, resultDialog);
			resultDialog = Dialogs.showAlertDialog(this, "", getString(R.string.config_device_failed),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which ) {
                    dialog.dismiss();
                }
            });
			resultDialog.show();
		}else{
			// Throttles bursts of network-change broadcasts to one scan. For example, a change
			// 1200 ms after a scan is ignored, while one at 3500 ms rescans.
			if(System.currentTimeMillis()-lastScanTime>3000){
				handler2.sendEmptyMessage(HandlerKey.SCAN_DEVICE.ordinal());
			}else{
				Logger.error("网络变化","距离上次搜索设备小于3s,忽略本次搜索");
			}
		}
	}

	private enum HandlerKey {
		SCAN_DEVICE, GET_DATA_SUCCESS,  CONNECT_WIFI_ERROR, CONNECT_WIFI_PROGRESS,
		CONNECT_WIFI_SUCCESS
	}

	private Handler handler2 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// what indexes this class's own HandlerKey.values(), which is separate from the base
			// class's enum of the same name, so only ordinals of this enum may be posted to
			// handler2.
			HandlerKey what = HandlerKey.values()[msg.what];
			switch (what) {
				case SCAN_DEVICE:
					scanner.open();
					scanner.broadcast("HF-A11ASSISTHREAD");
					lastScanTime=System.currentTimeMillis();
					break;
				case CONNECT_WIFI_ERROR:
					// A late time-out or give-up after the session has ended only clears the flag.
					// Inside a session it also removes any other pending time-out, so only one
					// failure dialog shows.
					if(configuring){
						handler2.removeMessages(HandlerKey.CONNECT_WIFI_ERROR.ordinal());
						Dialogs.dismissAll(progressDialog);
						deviceAdapter.setData(devices);
						addButton.setVisibility(View.GONE);
						resetTools.stopSession();
						resultDialog = Dialogs.showAlertDialog(DeviceListActivity.this, "",
								getString(R.string.config_device_failed),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						resultDialog.show();
					}
					configuring=false;
					break;
				case CONNECT_WIFI_SUCCESS:
					if(configuring){
						// Dropping the pending 10 s time-out first stops it from reporting a
						// failure after success. The success dialog then shows only if
						// connectToWifi joins the phone to the selected network.
						handler2.removeMessages(HandlerKey.CONNECT_WIFI_ERROR.ordinal());
						Dialogs.dismissAll(progressDialog);
						devices.clear();
						deviceAdapter.setData(devices);
						addButton.setVisibility(View.GONE);
						resetTools.stopSession();
						configuring=false;
						if(connectToWifi(selectedResult)){
							resultDialog = Dialogs.showAlertDialog(DeviceListActivity.this, "", getString(R.string.tips_success),new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}
							);
							resultDialog.show();
						}
					}
					break;
				case GET_DATA_SUCCESS:
					scanner.close();
					Dialogs.dismissAll(progressDialog);
					if (refreshLayout.isRefreshing()) {
						refreshLayout.refreshFinish(0);
					}
					deviceAdapter.setData(devices);

					if (devices.size() > 0) {
						Toast.makeText(context, String
								.format(getString(R.string.find_device),
										devices.size()), Toast.LENGTH_SHORT).show();
						// The add button is shown only when exactly one device answered and the
						// phone's current SSID contains the prefix that parseDevice gives device
						// SSIDs. With two or more devices, or on another network, it stays hidden.
						if(wifiHelper.getCurrentSsid().contains("KERUI-") && devices.size() == 1){
							addButton.setVisibility(View.VISIBLE);
						}else{
							addButton.setVisibility(View.GONE);
						}
					}else{
						addButton.setVisibility(View.GONE);
						if(scanOnResume){
							scanOnResume=false;
							Dialogs.dismissAll(progressDialog, resultDialog);
							resultDialog=Dialogs.showAlertDialog(DeviceListActivity.this, "", getString(R.string.no_device_found),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							resultDialog.show();
						}
					}
					break;
				case CONNECT_WIFI_PROGRESS:
					// Progress is shown only while the progress dialog is up. arg1 is the percent,
					// and arg2 is not read.
					if (progressDialog.isShowing()) {
						progressDialog.setMessage(getString(R.string.config_device) + "(" + msg.arg1 + "%)");
					}
					break;
			}
		}
	};

	private void bindListeners() {
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialogs.dismissAll(apDialog,progressDialog);
				// With location off no Wi-Fi scan runs here; the dialog's button calls
				// sendSettingsBroadcast instead.
				if(!WifiHelper.isLocationEnabled(DeviceListActivity.this)){
					Dialogs.showAlertDialog(DeviceListActivity.this, getString(R.string.warm), getString(R.string.tips_gps),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									WifiHelper.sendSettingsBroadcast(DeviceListActivity.this);
								}
							}).show();
				}else{
					scanResults = wifiHelper.scanNetworks();
					final WifiListAdapter wifiAdapter = new WifiListAdapter(context, scanResults);
					apDialog = createConfigDialog(DeviceListActivity.this, wifiAdapter);
					apDialog.show();
				}
			}
		});

		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int
					pos, long id) {
				// Opening a device needs its IP. The shared connection is pointed at it and the
				// MAC goes to MainSetActivity, while an entry without an IP, or a null entry, only
				// shows a toast.
				final APDevice bean = devices.get(pos);
				boolean hasIp = bean != null && !StringUtil.isEmpty(bean.getApIP());
				if (hasIp) {
					MyApplication.connection.connect(bean.getApIP(), 8899);
					Intent intent = new Intent(context, MainSetActivity.class);
					intent.putExtra("deviceMac", bean.getApMAC());
					startActivity(intent);
				} else {
					Toast.makeText(context, "device = " + bean, Toast.LENGTH_SHORT).show();
				}
			}
		});
		((Button) findViewById(R.id.btn_test)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the same Wi-Fi list as the add button but without the location check, and
				// its dialog joins the phone itself instead of configuring a device.
				scanResults = wifiHelper.scanNetworks();
				final WifiListAdapter wifiAdapter = new WifiListAdapter(context, scanResults);
				apDialog = createJoinDialog(DeviceListActivity.this, wifiAdapter);
				apDialog.show();
			}
		});
	}

	/**
	 * Skips echoes of the probe string and any reply text already seen, then numbers valid devices
	 * from 1 in arrival order. Example: replies A, A, a malformed one and B give two devices, A at
	 * position 1 and B at 2; the duplicate and the malformed reply take no number.
	 */
	private ArrayList<APDevice> parseDevices(List<DatagramPacket> packets) {
		int num = 1;
		List<String> seen = new ArrayList<>();
		ArrayList<APDevice> parsed = new ArrayList<>();
		for (DatagramPacket packet : packets) {
			String data = new String(packet.getData(), 0, packet.getLength());
			if (data.equals("HF-A11ASSISTHREAD")) {
				continue;
			}
			boolean found = false;
			for (String s : seen) {
				if (s.equals(data)) {
					found = true;
					break;
				}
			}
			if (found) {
				continue;
			}
			seen.add(data);
			APDevice apDevice = parseDevice(data);
			if (apDevice != null) {
				apDevice.setApPos(num);
				parsed.add(apDevice);
				num++;
			}
		}
		return parsed;
	}

	// Reply format: "ip,mac[,...]"
	public synchronized APDevice parseDevice(String data) {
		APDevice apDevice = null;
		if (data != null) {
			String[] ss = data.split(",");
			// Only two or three fields with an IP first and a MAC second are accepted, and
			// anything else returns null. The SSID suffix is the last six characters of the MAC
			// text, so a MAC ending in A1B2C3 gives prefix plus A1B2C3.
			if (ss != null && !(ss.length < 2 || ss.length > 3) && StringUtil
					.isIpAddress(ss[0]) && StringUtil.isMacAddress(ss[1])) {
				apDevice = new APDevice();
				apDevice.setApIP(ss[0]);
				apDevice.setApMAC(ss[1]);
				apDevice.setApSSID("KERUI-" + ss[1].substring(ss[1].length()
						- 6));
			}
		}
		return apDevice;
	}

	@Override
	public void onRefresh(PullToRefreshLayout arg0) {
		// A pull-down reuses the SCAN_DEVICE path, and GET_DATA_SUCCESS ends the refresh
		// animation.
		handler2.sendEmptyMessage(HandlerKey.SCAN_DEVICE.ordinal());
	}

	@Override
	public void onLoadMore(PullToRefreshLayout arg0) {
	}

	/**
	 * Only a network picked from the list sets selectedResult, and the password is read on
	 * confirm; if nothing was picked, confirm just closes the dialog. Otherwise confirm starts the
	 * HFResetTools session and posts the 10 s time-out that CONNECT_WIFI_ERROR handles.
	 */
	public  AlertDialog createConfigDialog(Activity activity,final WifiListAdapter adapter) {
		View view = View.inflate(activity,R.layout.dialog_ap,null);

		final EditText wifiEdit = (EditText) view.findViewById(R.id.et_wifi);
		final EditText pwdEdit = (EditText) view.findViewById(R.id.et_pwd);
		ListView apListView=(ListView)view.findViewById(R.id.lv_ap);
		apListView.setAdapter(adapter);
		apListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				wifiEdit.setText(adapter.getSsid(position));
				selectedResult = adapter.getScanResult(position);
				wifiEdit.clearFocus();
				pwdEdit.requestFocus();
			}
		});

		AlertDialog.Builder builder  = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.kr_connect_special_wifi)).setView(view);
		builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(activity.getResources().getString(R.string.confirm), new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				password = pwdEdit.getText().toString();
				if(selectedResult !=null){
					configuring=true;
					progressDialog.setMessage(getString(R.string.config_device));
					progressDialog.show();
					// The key command is built from the picked network's capabilities string
					// together with the typed password.
					resetTools.setWifi(selectedResult.SSID,wifiHelper.buildWifiKeyCommand(selectedResult.capabilities, password));
					resetTools.startConnect(true);
					handler2.sendEmptyMessageDelayed(HandlerKey.CONNECT_WIFI_ERROR.ordinal(),1000*10);
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onBackPressed() {
		exitApp();
	}

	/**
	 * Uses the same layout and list handling as createConfigDialog, but confirm joins the phone
	 * directly to the picked network and posts nothing to handler2.
	 */
	public  AlertDialog createJoinDialog(Activity activity,final WifiListAdapter adapter) {
		View view = View.inflate(activity,R.layout.dialog_ap,null);

		final EditText wifiEdit = (EditText) view.findViewById(R.id.et_wifi);
		final EditText pwdEdit = (EditText) view.findViewById(R.id.et_pwd);
		ListView apListView=(ListView)view.findViewById(R.id.lv_ap);
		apListView.setAdapter(adapter);
		apListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				wifiEdit.setText(adapter.getSsid(position));
				selectedResult = adapter.getScanResult(position);
				wifiEdit.clearFocus();
				pwdEdit.requestFocus();
			}
		});

		AlertDialog.Builder builder  = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.kr_connect_special_wifi)).setView(view);
		builder.setNegativeButton(activity.getResources().getString(R.string.cancel), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(activity.getResources().getString(R.string.confirm), new AlertDialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				password = pwdEdit.getText().toString();
				if(selectedResult !=null){
					connectToWifi(selectedResult);
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Returns true only when connectWifi reports success. Security type 1 is joined with an empty
	 * password, while any other type with an empty password shows a toast and returns false
	 * without trying.
	 */
	private boolean connectToWifi(ScanResult result) {
		boolean success=false;
		int type = wifiHelper.getSecurityType(result);
		WifiConfiguration wifiConfig = wifiHelper
				.findConfiguredNetwork(result.SSID);
		if (wifiConfig != null && (type == 1 || !TextUtils.isEmpty(password))) {
			// The saved configuration for this SSID is removed first so the new password is used.
			// An empty password for a secured network keeps it, as nothing replaces it.
			wifiHelper.removeNetwork(wifiConfig.networkId);
		}
		if (type == 1) {
			success=wifiHelper.connectWifi(result.SSID, "", type);
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(context, getString(R.string.wifi_pwd_not_null),Toast.LENGTH_SHORT).show();
		} else if (wifiHelper.connectWifi(result.SSID, password, type)) {
			success=true;
		}else {
			Toast.makeText(context, getString(R.string.wifi_pwd_error),Toast.LENGTH_SHORT).show();
		}
		return success;
	}

}
