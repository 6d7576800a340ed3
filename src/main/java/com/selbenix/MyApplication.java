package com.selbenix;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selbenix.network.ConnectionService;
import com.selbenix.network.TcpClient;

/**
 * Binds the service that holds the TCP connection to the alarm host as soon as the app starts.
 */
public class MyApplication extends Application {

	/**
	 * The service's TCP client; set once the service is bound.
	 */
	public static TcpClient connection;
	public static boolean serviceBound;
	public static boolean inMainSet;

	public static ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			connection = ((ConnectionService.LocalBinder) service).getClient();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(this, ConnectionService.class), serviceConnection, BIND_AUTO_CREATE);
	}
}
