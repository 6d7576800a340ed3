package com.selbenix;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.selbenix.network.ConnectionService;

import org.robolectric.Robolectric;

/**
 * Robolectric takes this in place of MyApplication. It plays the part of the Android host that
 * Robolectric does not: binding the app's real ConnectionService when MyApplication asks for it.
 */
public class TestMyApplication extends MyApplication {
	@Override
	public void onCreate() {
		ConnectionService service = Robolectric.setupService(ConnectionService.class);
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, ConnectionService.class),
				service.onBind(null));
		super.onCreate();
	}
}
