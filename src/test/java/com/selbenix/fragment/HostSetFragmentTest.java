/*
 * Tests the host settings page: values read from standIn.page1, admin and user passwords with
 * their zone masks, the clock, the language and factory reset. openHostSet clears standIn.received
 * after the page loads, so later checks see only commands caused by the test's own taps. The
 * dialog helpers act on the latest dialog, so each must be called right after the tap that opens
 * it.
 */
package com.selbenix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selbenix.StandInTestCase;
import com.selbenix.activity.MainSetActivity;
import com.selbenix.storage.ConfigStore;
import com.selbenix.t2.R;
import com.selbenix.widget.datapick.DateWheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.DeviceStandIn;

public class HostSetFragmentTest extends StandInTestCase {
	/**
	 * Checkbox ids in zone order; zone n is at index n - 1.
	 */
	private static final int[] ZONES = { R.id.cb_zone1, R.id.cb_zone2, R.id.cb_zone3, R.id.cb_zone4,
			R.id.cb_zone5, R.id.cb_zone6, R.id.cb_zone7, R.id.cb_zone8 };
	private MainSetActivity activity;

	@Test
	public void pageOneShownAndAdminPasswordSaved() throws Exception {
		openHostSet();
		assertEquals("123456", text(R.id.tv_hostpwd));
		// Each enabled zone is followed by a space, including the last one.
		assertEquals("1 2 3 4 5 6 7 8 ", text(R.id.tv_hostZone));
		assertEquals("2026/12/16,10:30:00", text(R.id.tv_hosttime));
		assertEquals(activity.getString(R.string.language_en), text(R.id.tv_hostlanguage));
		assertEquals("V 1.2", text(R.id.tv_hostVersion));

		tap(activity.findViewById(R.id.rl_hostpwd));
		// All eight zones start enabled, so toggling 2 and 4 through 8 leaves zones 1 and 3. Their
		// mask, binary 00000101, is sent as hex 05 and shown as "1 3 ".
		editZones("654321", 2, 4, 5, 6, 7, 8);
		assertEquals("AT+ADMIN=654321,05", waitForCommand("AT+ADMIN="));
		waitText(R.id.tv_hostZone, "1 3 ");
		assertEquals("654321", text(R.id.tv_hostpwd));
		// ConfigStore also keeps the new password under the device MAC, and reopening the dialog
		// shows the saved password and zones.
		assertEquals("654321", new ConfigStore(activity).getAdminPassword(DeviceStandIn.MAC));
		tap(activity.findViewById(R.id.rl_hostpwd));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("654321", ((EditText) dialog.findViewById(R.id.et_pwd)).getText().toString());
		assertTrue(((CheckBox) dialog.findViewById(R.id.cb_zone3)).isChecked());
		assertFalse(((CheckBox) dialog.findViewById(R.id.cb_zone2)).isChecked());
	}

	@Test
	public void clockAndLanguageSentAndShown() throws Exception {
		openHostSet();
		tap(activity.findViewById(R.id.rl_hosttime));
		Dialog picker = ShadowDialog.getLatestDialog();
		((DateWheelView) picker.findViewById(R.id.minute)).setCurrentChooseItem(45);
		tap(picker.findViewById(R.id.btnok));
		assertEquals("AT+CCLK=26/12/16,10:45:00", waitForCommand("AT+CCLK="));
		waitText(R.id.tv_hosttime, "2026/12/16,10:45:00");

		// Item 1 starts checked while English is shown. Picking item 0 sends LANGUAGE=1, shows
		// Chinese, and reopening the dialog shows item 0 checked.
		assertEquals(1, openLanguages().getCheckedItemPosition());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("AT+LANGUAGE=1", waitForCommand("AT+LANGUAGE="));
		waitText(R.id.tv_hostlanguage, activity.getString(R.string.language_ch));
		assertEquals(0, openLanguages().getCheckedItemPosition());
	}

	@Test
	public void factoryResetOnlyAfterConfirm() throws Exception {
		openHostSet();
		tap(activity.findViewById(R.id.rl_factory));
		button(DialogInterface.BUTTON_NEGATIVE);
		// Waits so that a command sent in error would have time to arrive before its absence is
		// asserted.
		idleAWhile();
		assertFalse(standIn.received.contains("AT+FACTORY"));
		tap(activity.findViewById(R.id.rl_factory));
		button(DialogInterface.BUTTON_POSITIVE);
		waitForCommand("AT+FACTORY");
	}

	@Test
	public void userPasswordSentAndListFollowsReply() throws Exception {
		// Password bytes go at offsets 309 to 312 and a zone byte of 0x03 at 313, which the page
		// shows in list row 1 as zones 1 and 2.
		System.arraycopy("1111".getBytes(), 0, standIn.page1, 309, 4);
		standIn.page1[313] = 0x03;
		openHostSet();
		tap(activity.findViewById(R.id.rl_userPwd));
		ListView list = (ListView) activity.findViewById(R.id.lv_list);
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("1111", row(list, 1, R.id.tv_user_pwd));
		assertEquals("1 2 ", row(list, 1, R.id.tv_ctl_zone));

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idle();
		// Adding zone 8 to mask 0x03 gives 0x83, which is sent with user 2 for list row 1.
		editZones("2222", 8);
		assertEquals("AT+USER=2,2222,83", waitForCommand("AT+USER="));
		// The row updates only after the command goes out, so the test polls its zone text.
		waitUntil("user 2 updated", () -> "1 2 8 ".equals(row(list, 1, R.id.tv_ctl_zone)));
		assertEquals("2222", row(list, 1, R.id.tv_user_pwd));
	}

	private void openHostSet() throws Exception {
		activity = openSettingsPage(R.id.rl_host_set);
		// Lets the page's own opening commands arrive before received is cleared.
		idleAWhile();
		standIn.received.clear();
	}

	/** Types the password in the open zone dialog, toggles the given zones and confirms. */
	private void editZones(String pwd, int... zones) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_pwd)).setText(pwd);
		for (int zone : zones) {
			tap(dialog.findViewById(ZONES[zone - 1]));
		}
		button(DialogInterface.BUTTON_POSITIVE);
	}

	private ListView openLanguages() {
		tap(activity.findViewById(R.id.rl_hostlanguage));
		return ShadowAlertDialog.getLatestAlertDialog().getListView();
	}

	/**
	 * Clicks a button of the latest dialog, then idles the main looper so any work the click
	 * posted runs before the next check.
	 */
	private void button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	private String row(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void waitText(int id, String expected) throws Exception {
		// Polls until the view's text equals the expected value.
		waitUntil(expected, () -> expected.equals(text(id)));
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
