package com.selbenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrenia.broadcast.UdpBroadcaster;
import com.selbenix.MyApplication;
import com.selbenix.StandInTestCase;
import com.selbenix.codec.WifiHelper;
import com.selbenix.t2.R;
import com.selbenix.widget.pullToRefresh.PullToRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.DeviceStandIn;

public class DeviceListActivityTest extends StandInTestCase {
	private static final String PROBE = "HF-A11ASSISTHREAD";
	private ActivityController<DeviceListActivity> controller;
	private DeviceListActivity activity;
	private WifiManager wifi;

	/**
	 * The static instance fields are cleared by reflection so that state kept in them by an
	 * earlier test does not carry over; the single scan result set here is what pick finds first
	 * in the network dialog.
	 */
	@Before
	public void resetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] { UdpBroadcaster.class, WifiHelper.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Collections.singletonList(
				ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
	}

	@After
	public void destroy() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	private void start(boolean host) throws Exception {
		controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
		activity = controller.get();
		if (host) {
			waitUntil("host row", () -> list().getCount() == 1);
		}
	}

	private ListView list() {
		return activity.findViewById(R.id.listview_device);
	}

	/**
	 * Counts exact matches only, under the same lock waitForCommand takes on the received list.
	 */
	private long probes() {
		synchronized (standIn.received) {
			return standIn.received.stream().filter(PROBE::equals).count();
		}
	}

	/**
	 * True only when the latest alert is on screen and its message equals the resource text;
	 * String.valueOf turns a missing message into "null", which never matches.
	 */
	private boolean showing(int message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && activity.getString(message).equals(String.valueOf(shadowOf(d).getMessage()));
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pulls the view down by dy with real touch events, as a finger does. */
	private void drag(View v, float dy) {
		// All events share one time; the finger goes down at y 10 and moves in steps of dy / 8, so
		// with dy 240 the moves land at 10, 40 and so on up to 220 before the lift at 250.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (float y = 10; y < 10 + dy; y += dy / 8) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 10 + dy, 0));
		idle();
	}

	/** Opens the network dialog with the button, picks the scanned network, types pwd and taps OK. */
	private void pick(int button, String pwd) {
		// The dialog's first row is the scan result from resetSingletons; clicking it must fill
		// the network name field before the password is typed.
		tap(activity.findViewById(button));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView aps = d.findViewById(R.id.lv_ap);
		aps.performItemClick(aps.getAdapter().getView(0, null, aps), 0, 0);
		assertEquals("HomeNet", ((EditText) d.findViewById(R.id.et_wifi)).getText().toString());
		((EditText) d.findViewById(R.id.et_pwd)).setText(pwd);
		tap(d.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/**
	 * Makes the phone look joined to the network name the host row shows, with GPS on or off and
	 * the network location provider off, so location is on exactly when location is true.
	 */
	private void onModuleNetwork(boolean location) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("KERUI-A1B2C3");
		shadowOf(wifi).setConnectionInfo(info);
		ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, location);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	/**
	 * Sends the Wi-Fi connected broadcast, then lets the main looper deliver it to the activity.
	 */
	private void networkChanged() {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
		idle();
	}

	@Test
	public void replyGivesRowAndPullScansAgain() throws Exception {
		start(true);
		View row = list().getAdapter().getView(0, null, list());
		assertEquals("KERUI-A1B2C3", ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());
		assertEquals(ADDRESS, ((TextView) row.findViewById(R.id.tv_device_ip)).getText().toString());
		// find_device is a format string filled with the number of hosts found, 1 here.
		assertEquals(String.format(activity.getString(R.string.find_device), 1), ShadowToast.getTextOfLatestToast());

		final PullToRefreshLayout refresh = activity.findViewById(R.id.refresh_view);
		// PullToRefreshLayout moves the list half the finger's distance, so 120 dp gives 60 dp,
		// past its 50 dp header, and letting go starts a refresh.
		drag(refresh, 120 * activity.getResources().getDisplayMetrics().density);
		assertTrue(refresh.isRefreshing());
		// The refresh sends a second probe; once it ends, the same host still gives one row, not
		// two.
		waitUntil("second probe", () -> probes() == 2);
		waitUntil("refresh finished", () -> !refresh.isRefreshing());
		assertEquals(1, list().getCount());
	}

	@Test
	public void noReplyShowsNoDeviceDialog() throws Exception {
		standIn.stop();
		start(false);
		waitUntil("no-device dialog", () -> showing(R.string.no_device_found));
		assertEquals(0, list().getCount());
	}

	@Test
	public void networkChangeRescansOnlyThreeSecondsAfterAScan() throws Exception {
		start(true);
		// A network change within 3 s of the first scan must not probe; idleAWhile gives any probe
		// 300 ms to arrive before counting.
		networkChanged();
		idleAWhile();
		assertEquals(1, probes());
		// Once 3 s have passed, the same broadcast does rescan.
		Thread.sleep(3000);
		networkChanged();
		waitUntil("rescan", () -> probes() == 2);
	}

	@Test
	public void parseDeviceKeepsOnlyIpMacReplies() {
		// Built but not set up: parseDevice is called on a bare instance.
		DeviceListActivity a = Robolectric.buildActivity(DeviceListActivity.class).get();
		// The row name comes from the reply's MAC, ending in its last six characters, so
		// ACCF23A1B2C3 gives a name ending A1B2C3.
		assertEquals("KERUI-A1B2C3", a.parseDevice("10.10.100.254,ACCF23A1B2C3").getApSSID());
		assertEquals("ACCF23A1B2C3", a.parseDevice("10.10.100.254,ACCF23A1B2C3,HF-A11").getApMAC());
		// Rejected in turn: null, no MAC, four fields, an address part over 255, and a MAC of 10
		// characters.
		for (String bad : new String[] { null, "10.10.100.254", "10.10.100.254,ACCF23A1B2C3,HF-A11,x",
				"10.10.100.256,ACCF23A1B2C3", "10.10.100.254,ACCF23A1B2" }) {
			assertNull(bad, a.parseDevice(bad));
		}
	}

	@Test
	public void tapOnHostConnectsAndOpensItsPages() throws Exception {
		start(true);
		// The tap must start MainSetActivity with the host's MAC; building that activity from the
		// same intent has it ask for page 1.
		list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainSetActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(DeviceStandIn.MAC, next.getStringExtra("deviceMac"));
		Robolectric.buildActivity(MainSetActivity.class, next).setup();
		waitForCommand("AT+PAGE=1");
	}

	@Test
	public void addConfiguresModuleAfterLocationIsOn() throws Exception {
		// With location off, add shows the location prompt instead of configuring, and its OK
		// button sends a broadcast to the settings widget provider.
		onModuleNetwork(false);
		start(true);
		View add = activity.findViewById(R.id.add);
		assertEquals(View.VISIBLE, add.getVisibility());
		tap(add);
		assertTrue(showing(R.string.tips_gps));
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.android.settings.widget.SettingsAppWidgetProvider",
				sent.get(sent.size() - 1).getComponent().getClassName());

		// Clearing received here leaves only the add flow's commands for the exact list checked
		// below.
		onModuleNetwork(true);
		standIn.received.clear();
		pick(R.id.add, "secret88");
		waitForCommand(PROBE);
		long probed = System.currentTimeMillis();
		waitForCommand("+ok");
		// The handshake's reply ends its wait at once; unanswered, the wait runs its full 2 s.
		assertTrue(System.currentTimeMillis() - probed < 1000);
		waitUntil("success dialog", () -> showing(R.string.tips_success));
		// The list is compared in order: the network name and key follow the mode command, the key
		// carries the typed password, and AT+Z comes last.
		assertEquals(Arrays.asList("AT+", PROBE, "+ok", "AT+WMODE=STA", "AT+WSSSID=HomeNet",
				"AT+WSKEY=WPA2PSK,AES,secret88", "AT+Z"), standIn.received);
		// The progress message is expected to have reached 80%, not 100%.
		Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
		assertEquals(activity.getString(R.string.config_device) + "(80%)",
				String.valueOf(shadowOf((ProgressDialog) progress).getMessage()));
		// After a success the add button is hidden.
		assertEquals(View.GONE, add.getVisibility());
	}

	@Test
	public void addConfiguresAgainAfterASuccessAndAfterTheScreenIsMadeAgain() throws Exception {
		onModuleNetwork(true);
		start(true);
		pick(R.id.add, "secret88");
		waitUntil("first success", () -> showing(R.string.tips_success));
		// A pull refresh brings the add button back after a success.
		drag(activity.findViewById(R.id.refresh_view), 120 * activity.getResources().getDisplayMetrics().density);
		waitUntil("add button", () -> activity.findViewById(R.id.add).getVisibility() == View.VISIBLE);
		pick(R.id.add, "secret88");
		waitUntil("second success", () -> showing(R.string.tips_success));

		// recreate() yields a new activity instance, so activity is reassigned and the add flow
		// must work on it too.
		activity = controller.recreate().get();
		waitUntil("add button", () -> activity.findViewById(R.id.add).getVisibility() == View.VISIBLE);
		pick(R.id.add, "secret88");
		waitUntil("success after recreate", () -> showing(R.string.tips_success));
	}

	@Test
	public void silentModuleGivesFailureDialog() throws Exception {
		onModuleNetwork(true);
		start(true);
		standIn.stop();
		pick(R.id.add, "secret88");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(showing(R.string.config_device_failed));
		assertEquals(View.GONE, activity.findViewById(R.id.add).getVisibility());
	}

	@Test
	public void joinNeedsPasswordAndReplacesSavedNetwork() throws Exception {
		start(true);
		// An empty password is refused with a toast and saves nothing; a later empty password
		// leaves the saved key unchanged.
		pick(R.id.btn_test, "");
		assertEquals(activity.getString(R.string.wifi_pwd_not_null), ShadowToast.getTextOfLatestToast());
		assertTrue(wifi.getConfiguredNetworks().isEmpty());
		pick(R.id.btn_test, "first");
		pick(R.id.btn_test, "");
		assertEquals("\"first\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
		// A new password replaces the saved entry for the same network rather than adding a
		// second, and that entry is the one enabled; SSID and key are kept in quotes.
		pick(R.id.btn_test, "secret88");
		List<WifiConfiguration> nets = wifi.getConfiguredNetworks();
		assertEquals(1, nets.size());
		assertEquals("\"HomeNet\"", nets.get(0).SSID);
		assertEquals("\"secret88\"", nets.get(0).preSharedKey);
		assertEquals(nets.get(0).networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		start(true);
		String hint = activity.getString(R.string.kr_press_again_to_exit);
		// The first back shows the hint; after 2001 ms the window has passed, so the next back
		// only shows the hint again.
		activity.onBackPressed();
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
		ShadowToast.reset();
		activity.onBackPressed();
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// The security manager turns System.exit into an exception the test can catch, while the
		// empty checkPermission lets every other check pass.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.onBackPressed();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// Exiting also finishes the activity, clears MyApplication.serviceBound and starts the
		// home screen.
		assertTrue(activity.isFinishing());
		assertFalse(MyApplication.serviceBound);
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
