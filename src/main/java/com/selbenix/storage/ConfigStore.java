package com.selbenix.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.selbenix.t2.R;

import java.util.Locale;

/**
 * Settings kept on the phone in SharedPreferences: the admin password saved per device MAC and
 * the names given to sensors and remotes.
 */
public class ConfigStore {

	private Context context;
	private SharedPreferences preferences;

	public ConfigStore(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * The password last saved for mac, or null when none is saved.
	 */
	public String getAdminPassword(String mac) {
		return preferences.getString("admin_" + mac, null);
	}

	public void setAdminPassword(String mac, String password) {
		preferences.edit().putString("admin_" + mac, password).apply();
	}

	/**
	 * Name of sensor number (1..8) on zone page page; "Sensor 3" when none is saved.
	 */
	public String getSensorName(int page, int number) {
		return preferences.getString("sensor_" + page + "_" + number,
				String.format(Locale.US, context.getString(R.string.sensor_format), number));
	}

	public void setSensorName(int page, int number, String name) {
		preferences.edit().putString("sensor_" + page + "_" + number, name).apply();
	}

	/**
	 * Name of remote number (1..16); "Remote 3" when none is saved.
	 */
	public String getRemoteName(int number) {
		return preferences.getString("remote_" + number,
				String.format(Locale.US, context.getString(R.string.remote_format), number));
	}

	public void setRemoteName(int number, String name) {
		preferences.edit().putString("remote_" + number, name).apply();
	}
}
