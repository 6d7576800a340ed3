/*
 * Wraps the platform WifiManager to scan for, configure and join Wi-Fi networks, and turns a
 * scan's capability string into an AT+WSKEY command string. One instance is built lazily from the
 * application context and then reused by every caller. Joining runs scanNetworks, then
 * getSecurityType to map capabilities to 1, 2 or 3, then connectWifi, which calls
 * createConfiguration and addAndEnableNetwork. createConfiguration first deletes any saved entry
 * with the same SSID. buildWifiKeyCommand relies on parseSecurityMode and getWepKeyType to pick
 * the auth and cipher tokens.
 */
package com.selbenix.codec;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * WiFi帮助类.<br/>
 */
public class WifiHelper {

	private WifiManager wifiManager;

	/**
	 * Shared across all callers; it keeps the WifiManager taken from the first caller's
	 * application context.
	 */
	private static WifiHelper instance = null;
	private final String tag = "jdoe";
	private final int invalidType = -1;
	private final int openType = 0;
	private final int wepType = 1;
	private final int wpaType = 2;
	private final int wpa2Type = 3;

	private WifiHelper(final Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Only the first call uses its context; later calls ignore the argument and return the stored
	 * instance.
	 */
	public static WifiHelper getInstance(final Context context) {
		if (instance == null) {
			instance = new WifiHelper(context);
		}
		return instance;
	}

	/**
	 * True when either the GPS or the network provider is on, so one enabled provider is enough.
	 */
	public static final boolean isLocationEnabled(final Context context) {
		final LocationManager locationManager = ((LocationManager)
				context.getSystemService(Context.LOCATION_SERVICE));
		boolean gpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return gpsProviderEnabled || networkProviderEnabled;
	}

	/**
	 * Fires a broadcast at the Settings widget provider with data "custom:3"; if the PendingIntent
	 * is cancelled, the failure is only printed and the caller is not told.
	 */
	public static final void sendSettingsBroadcast(Context context) {
		Intent intent = new Intent();
		intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		intent.setData(Uri.parse("custom:3"));
		try {
			PendingIntent.getBroadcast(context, 0, intent, 0).send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Classifies the trimmed key by length: 5 or 13 characters gives wepType, and exactly 10 or 26
	 * hex digits gives wpaType. Anything else, and null, gives invalidType.
	 */
	public int getWepKeyType(String key) {
		int res = invalidType;
		if (key != null) {
			key = key.trim();
			final int len = key.length();
			// ASCII密码
			if (len == 5 || len == 13) {
				res = wepType;
			// HEX密码
			} else if ((len == 10 && key.matches("[0-9A-Fa-f]{10}")) || (len == 26 && key.matches("[0-9A-Fa-f]{26}"))) {
				res = wpaType;
			}
		}
		return res;
	}

	/**
	 * 构建WIFI修改指令 AT+WSKEY=<Auth>,<Encry>,<Key>
	 *
	 * @param capabilities WIFI类型
	 * @param key          WiFi密码
	 * @return command 指令
	 */
	public String buildWifiKeyCommand(String capabilities, String key) {
		//  判断WiFi类型
		String command = null;
		// Returns null when parseSecurityMode returns null. For "[WPA2-PSK-CCMP][ESS]" with key
		// "secret", the result is "AT+WSKEY=WPA2PSK,AES,secret\r\n". Every command ends in CRLF.
		String security = parseSecurityMode(capabilities);
		if ("open,none".equals(security)) {
			command = String.format("AT+WSKEY=%s\r\n", "OPEN,NONE");
		} else if ("wep".equals(security)) {
			int keyType = getWepKeyType(key);
			// Only wepType selects WEP-A, so hex keys and invalid keys both get WEP-H. The
			// untrimmed key is inserted.
			if (keyType == wepType) {
				command = String.format("AT+WSKEY=%s\r\n", "SHARED,WEP-A," + key);
			} else {
				command = String.format("AT+WSKEY=%s\r\n", "SHARED,WEP-H," + key);
			}
		} else if ("wpa2psk,aes".equals(security)) {
			command = String.format("AT+WSKEY=%s\r\n", "WPA2PSK,AES," + key);
		} else if ("wpa2psk,tkip".equals(security)) {
			command = String.format("AT+WSKEY=%s\r\n", "WPA2PSK,TKIP," + key);
		} else if ("wpapsk,aes".equals(security)) {
			command = String.format("AT+WSKEY=%s\r\n", "WPAPSK,AES," + key);
		} else if ("wpapsk,tkip".equals(security)) {
			command = String.format("AT+WSKEY=%s\r\n", "WPAPSK,TKIP," + key);
		}
		return command;
	}

	public WifiConfiguration findConfiguredNetwork(String ssid) {
		List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
		// The list is null while Wi-Fi is off; nothing is found then.
		if (existingConfigs == null) {
			return null;
		}
		for (WifiConfiguration existingConfig : existingConfigs) {
			// Saved SSIDs carry surrounding quotes, as createConfiguration writes them, so the
			// bare SSID is quoted before comparing. The first match wins.
			if (existingConfig.SSID.equals("\"" + ssid + "\"")){
				return existingConfig;
			}
		}
		return null;
	}

	public String getCurrentSsid() {
		if (wifiManager.getConnectionInfo() == null) {
			// The literal string "NULL" stands for no connection info, so callers must compare
			// against that text rather than null.
			return "NULL";
		} else {
			return wifiManager.getConnectionInfo().getSSID();
		}
	}

	public void disableNetwork(int networkId) {
		wifiManager.disableNetwork(networkId);
	}

	public void removeNetwork(int networkId) {
		// The network is disabled before it is removed from the saved list.
		disableNetwork(networkId);
		wifiManager.removeNetwork(networkId);
	}

	public ArrayList<ScanResult> scanNetworks() {
		ArrayList<ScanResult> arrayList = new ArrayList<>();
		// startScan only requests a scan. getScanResults returns whatever results are currently
		// held, which may come from an earlier scan.
		wifiManager.startScan();
		final List<ScanResult> scanResults = wifiManager.getScanResults();

		if (scanResults != null) {
			for (final ScanResult sr : scanResults) {
				// Hidden networks (empty SSID) and ad-hoc networks tagged "[IBSS]" are dropped.
				if (sr.SSID == null || sr.SSID.length() == 0
						|| sr.capabilities.contains("[IBSS]")) {
					continue;
				}
				boolean found = false;
				// Two entries count as duplicates only if both SSID and capabilities match, so one
				// SSID with two security setups appears twice. The first one seen is kept.
				for (final ScanResult scResult : arrayList) {
					if (scResult.SSID.equals(sr.SSID)
							&& scResult.capabilities
							.equals(sr.capabilities)) {
						found = true;
						break;
					}
				}
				if (!found) {
					arrayList.add(sr);
				}
			}
		}
		return arrayList;
	}

	/**
	 * The security codes 1 (open), 2 (WEP) and 3 (WPA) match what getSecurityType returns. Any
	 * other value yields a config with only the SSID set.
	 */
	public WifiConfiguration createConfiguration(String networkSsid, String password, int security) {
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		config.SSID = "\"" + networkSsid + "\"";

		// Deletes any saved network with this SSID, so the later addNetwork creates a fresh entry.
		// This happens even if the config is never added.
		WifiConfiguration tempConfig = findConfiguredNetwork(networkSsid);
		if (tempConfig != null) {
			wifiManager.removeNetwork(tempConfig.networkId);
		}
		if (security == 1){
			// 无加密
			config.wepKeys[0] = "\"\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		} else if (security == 2) {
			// WEP加密
			config.hiddenSSID = false;
			// The password is quoted, so it is passed as an ASCII key string, not as hex.
			config.wepKeys[0] = "\"" + password + "\"";
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		} else if (security == 3) { // WPA加密
			// The passphrase is quoted in the same way. Both TKIP and CCMP are allowed, so WPA and
			// WPA2 access points can match.
			config.preSharedKey = "\"" + password + "\"";
			config.hiddenSSID = false;
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.status = WifiConfiguration.Status.ENABLED;
		}
		return config;
	}

	public boolean addAndEnableNetwork(final WifiConfiguration wifiConfig) {
		boolean result = false;
		int netId = wifiManager.addNetwork(wifiConfig);
		// addNetwork returns -1 on failure, so enableNetwork is skipped and false is returned.
		if (netId == -1) {
			result = false;
		} else {
			// Passing true asks the system to prefer this network over the others. The
			// configuration is saved only when enabling succeeds.
			result = wifiManager.enableNetwork(netId, true);
			if (result) {
				wifiManager.saveConfiguration();
			}
		}
		return result;
	}

	public int getSecurityType(ScanResult scanResult) {
		String capabilities = scanResult.capabilities;
		int security = 1;
		// Null or empty capabilities stay at 1. WEP is checked first, so "[WEP][ESS]" gives 2 and
		// "[WPA2-PSK-CCMP][ESS]" gives 3.
		if (!TextUtils.isEmpty(capabilities)) {
			if (capabilities.contains("WEP") || capabilities.contains("wep")) {
				security = 2;
			} else if (capabilities.contains("WPA") || capabilities.contains("wpa")) {
				security = 3;
			} else {
				security = 1;
			}
		}
		return security;
	}

	/**
	 * 解析加密方式
	 *
	 * @param capabilities WIFI类型
	 * @return 加密方式
	 */
	public synchronized String parseSecurityMode(String capabilities) {
		// A null result makes buildWifiKeyCommand return null.
		if (capabilities == null) {
			return null;
		}
		// disabled
		// WEP
		// WPAPSK,TKIP or WPAPSK,AES
		// WPA2PSK,TKIP or WPA2PSK,AES
		// ex:[WPA-PSK-CCMP+TKIP][WPA2-PSK-CCMP+TKIP][WPS][ESS]
		String security = capabilities;
		// Turns brackets into ';'-separated segments.
		// "[WPA-PSK-CCMP+TKIP][WPA2-PSK-CCMP+TKIP][WPS][ESS]" becomes
		// "WPA-PSK-CCMP+TKIP;WPA2-PSK-CCMP+TKIP;WPS;ESS".
		security = security.replace("][", ";");
		security = security.replace("[", "");
		security = security.replace("]", "");
		// Any mention of WEP wins over every WPA segment.
		if (security.contains("WEP")) {
			security = "wep";
		} else {
			String arrays[] = security.split(";");
			int wpa2Index = -1;
			int wpaIndex = -1;
			for (int i = 0; i < arrays.length; i++) {
				// WPA2 is tested first because "WPA2" also contains "WPA". When several segments
				// match, the last index is kept.
				if (arrays[i].contains("WPA2")
						&& arrays[i].contains("PSK")) {
					wpa2Index = i;
				} else if (arrays[i].contains("WPA")
						&& arrays[i].contains("PSK")) {
					wpaIndex = i;
				}
			}
			// 优先处理WPA2
			if (wpa2Index != -1) {
				// CCMP is checked before TKIP, so "WPA2-PSK-CCMP+TKIP" gives "wpa2psk,aes".
				if (arrays[wpa2Index].contains("CCMP")) {
					return "wpa2psk,aes";
				}
				if (arrays[wpa2Index].contains("TKIP")) {
					return "wpa2psk,tkip";
				}
			}
			if (wpaIndex != -1) { // 在处理WPA
				if (arrays[wpaIndex].contains("CCMP")) {
					return "wpapsk,aes";
				}
				if (arrays[wpaIndex].contains("TKIP")) {
					return "wpapsk,tkip";
				}
			}
			// Reached when no PSK segment names CCMP or TKIP. So "[WPA2-EAP-CCMP][ESS]" and
			// "[ESS]" both give "open,none".
			security = "open,none";
		}
		return security;
	}

	public boolean connectWifi(String wifiName, String password, int securityType) {
		WifiConfiguration wifiNetworkConfiguration = createConfiguration(wifiName, password, securityType);
		return addAndEnableNetwork(wifiNetworkConfiguration);
	}
}
