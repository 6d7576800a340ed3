/*
 * Creates one TcpClient when the service starts and hands that same instance to every binder from
 * onBind. A receiver turns each Wi-Fi state change to connected into a network_changed_action
 * broadcast. onDestroy undoes both.
 */
package com.selbenix.network;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that holds the one TCP connection to the alarm host, and tells the screens when
 * the phone's Wi-Fi connection changes.
 */
public class ConnectionService extends Service {

	private TcpClient client;

	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// A disconnect or missing network info sends nothing; only a connected state is
			// announced.
			if (info != null && info.isConnected()) {
				sendBroadcast(new Intent("com.selbenix.t2.network_changed_action"));
			}
		}
	};

	public class LocalBinder extends Binder {
		public TcpClient getClient() {
			return client;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		client = new TcpClient(this);
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(wifiReceiver);
		// Closing the socket makes the receive thread's blocking read fail, which ends that
		// thread.
		client.disconnect();
		super.onDestroy();
	}
}
