/*
 * Tests the zone settings page: a list of eight zones built from page one, an editor opened by
 * clicking a row, and the AT+ZONEATTR command that the editor's confirm sends. The test changes
 * the editor's fields through list dialogs, a toggle, a radio button and number wheels, then waits
 * for the reply to redraw the list. text reads a view from the activity, and row builds a fresh
 * view from the adapter so it reflects the adapter's current data.
 */
package com.selbenix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selbenix.StandInTestCase;
import com.selbenix.activity.MainSetActivity;
import com.selbenix.t2.R;
import com.selbenix.widget.datapick.DateWheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

public class ZoneFragmentTest extends StandInTestCase {
	private MainSetActivity activity;

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String row(int position, int id) {
		ListView list = (ListView) activity.findViewById(R.id.lv_list);
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void pick(int row, String max, int index) {
		tap(activity.findViewById(row));
		Dialog picker = ShadowDialog.getLatestDialog();
		DateWheelView wheel = (DateWheelView) picker.findViewById(R.id.number);
		// The wheel's last item is its upper bound, which the test checks as 255, 20 or 9 before
		// choosing.
		assertEquals(max, wheel.getAdapter().getItem(wheel.getAdapter().getCount() - 1));
		// The index chosen here comes back as the same number, as the later checks for 200 and 2
		// show.
		wheel.setCurrentChooseItem(index);
		tap(picker.findViewById(R.id.btnok));
	}

	@Test
	public void zoneIsEditedAndTheListFollowsTheReply() throws Exception {
		activity = openSettingsPage(R.id.rl_zone_set);
		ListView list = (ListView) activity.findViewById(R.id.lv_list);
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("Zone 8", row(7, R.id.tv_zoneName));
		assertEquals(activity.getString(R.string.left_behind), row(7, R.id.tv_zoneattr));
		assertEquals(activity.getString(R.string.no_defence), row(0, R.id.tv_zonestatus));

		// No row view is passed; the position alone picks zone 1.
		list.performItemClick(null, 0, 0);
		tap(list);
		assertEquals(activity.getString(R.string.left_behind), text(R.id.tv_zone_attr));
		assertEquals(activity.getString(R.string.thief_alarm), text(R.id.tv_zone_event_code));
		assertEquals("0", text(R.id.tv_relay_num));
		assertEquals("3", text(R.id.tv_alarm_time));
		// The editor opens with relay 0, alarm time 3 and the outside siren on, as page one gives
		// them.
		assertTrue(((ToggleButton) activity.findViewById(R.id.tb_outside_siren)).isChecked());

		tap(activity.findViewById(R.id.rl_zone_attr));
		// Item 5 of the attribute list shows as doorbell, as the check below confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		tap(activity.findViewById(R.id.rl_zone_event_code));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
		tap(activity.findViewById(R.id.tb_outside_siren));
		tap(activity.findViewById(R.id.zone_rb_bf));
		pick(R.id.rl_delay_arm, "255", 200);
		pick(R.id.rl_delay_alarm, "255", 45);
		pick(R.id.rl_alarm_time, "20", 10);
		pick(R.id.rl_relation, "9", 2);
		assertEquals(activity.getString(R.string.doorbell), text(R.id.tv_zone_attr));

		tap(activity.findViewById(R.id.iv_zone_confirm));
		// 200, 45 and 10 in the command are the delay-arm, delay-alarm and alarm-time picks, in
		// that order.
		assertEquals("AT+ZONEATTR=1,2,0,5,0,200,45,10,151", waitForCommand("AT+ZONEATTR="));
		assertEquals(activity.getString(R.string.fangqushuxing), text(R.id.tv_cmd_name));
		waitUntil("list follows reply", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return row(0, R.id.tv_zoneattr).equals(activity.getString(R.string.doorbell));
			}
		});
		// The reply also moves zone 1's status from no_defence to defence.
		assertEquals(activity.getString(R.string.defence), row(0, R.id.tv_zonestatus));
		// Finds the list again and reopens zone 1 to check that the editor reloads the saved delay
		// and relay.
		list = (ListView) activity.findViewById(R.id.lv_list);
		list.performItemClick(null, 0, 0);
		tap(list);
		assertEquals("200", text(R.id.tv_delay_arm));
		assertEquals("2", text(R.id.tv_relay_num));
	}
}
