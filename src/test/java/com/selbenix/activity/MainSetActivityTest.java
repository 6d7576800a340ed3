/*
 * Drives MainSetActivity through its settings menu and checks two things after each move: the
 * header text and the exact fragment class in the container. A table pairs each menu entry with
 * its title, its page class and where back should land. The loop switches between the system back
 * key and the on-screen back arrow, so both back paths get used. A final pass goes one level
 * deeper into a zone, then unwinds to the main page and out of the activity, and checks that a
 * send on the shared connection then returns false.
 */
package com.selbenix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selbenix.MyApplication;
import com.selbenix.StandInTestCase;
import com.selbenix.fragment.*;
import com.selbenix.t2.R;

import org.junit.Test;

public class MainSetActivityTest extends StandInTestCase {
	/**
	 * Set at the start of the test and read by both helpers, so neither helper may run before it
	 * is assigned.
	 */
	private MainSetActivity activity;

	/**
	 * assertSame on the Class objects means the container must hold exactly this class, not a
	 * subclass of it.
	 */
	private void expect(int title, Class<?> page) {
		assertEquals(activity.getString(title), ((TextView) activity.findViewById(R.id.tv_cmd_name)).getText().toString());
		assertSame(page, activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getClass());
	}

	/**
	 * Either path may post fragment work, so the main looper is idled afterwards to let it finish
	 * before the next assertion reads the screen.
	 */
	private void back(boolean system) {
		if (system) {
			activity.onBackPressed();
		} else {
			activity.findViewById(R.id.iv_cmd_back).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void menuOpensEachPageAndBackFollowsTheParentMap() throws Exception {
		activity = openMainSet().get();
		// Columns are the menu view id, the title string, the page class and the back target: 0
		// means back lands on the main control page, 1 means it returns to the settings menu.
		Object[][] rows = { { R.id.rl_zone_set, R.string.fangqushuxing, ZoneTitleFragment.class, 1 },
				{ R.id.rl_remoteControl_set, R.string.remoteControl_status, RemoteControlFragment.class, 0 },
				{ R.id.rl_switch_set, R.string.switchsetting, SocketFragment.class, 1 },
				{ R.id.rl_alarmnum_set, R.string.alarmnumseting, AlarmNumFragment.class, 0 },
				{ R.id.rl_timingBCF_set, R.string.timingBCF, TimingBCFFragment.class, 1 },
				{ R.id.rl_timingSwitch_set, R.string.timingSwitch, TimingSwitchFragment.class, 1 },
				{ R.id.rl_alarm_set, R.string.alarmseting, AlarmSetFragment.class, 1 },
				{ R.id.rl_sensor_set, R.string.sensorseting, SensorFragment.class, 0 },
				{ R.id.rl_host_set, R.string.deviceseting, HostSetFragment.class, 1 },
				{ R.id.rl_server_set, R.string.serviceseting, ServerSetFragment.class, 1 },
				{ R.id.rl_arm_his, R.string.arm_his, ArmHistoryFragment.class, 1 },
				{ R.id.rl_alarm_his, R.string.alarm_his, AlarmHistoryFragment.class, 1 } };
		for (int i = 0; i < rows.length; i++) {
			// The menu is reopened before the first row and after any row whose back left the
			// menu. For example, the remote-control row has target 0, so the switch row after it
			// starts with another tap on iv_main_set.
			if (i == 0 || (Integer) rows[i - 1][3] == 0) {
				tap(activity.findViewById(R.id.iv_main_set));
				expect(R.string.settings, CMDTitleFragment.class);
				// While the settings menu is shown, the settings icon must be hidden.
				assertEquals(View.GONE, activity.findViewById(R.id.iv_main_set).getVisibility());
			}
			tap(activity.findViewById((Integer) rows[i][0]));
			expect((Integer) rows[i][1], (Class<?>) rows[i][2]);
			// Odd rows use the system back key and even rows use the back arrow, so both back
			// paths are covered across the table.
			back(i % 2 == 1);
			boolean toMain = (Integer) rows[i][3] == 0;
			expect(toMain ? R.string.app_name : R.string.settings, toMain ? MainControlFragment.class : CMDTitleFragment.class);
		}

		tap(activity.findViewById(R.id.rl_zone_set));
		ListView zones = (ListView) activity.findViewById(R.id.lv_list);
		// Position 2 is the third zone, and the title below is formatted with 3 for it.
		zones.performItemClick(null, 2, 2);
		tap(zones);
		assertEquals(activity.getString(R.string.fangquset, 3),
				((TextView) activity.findViewById(R.id.tv_cmd_name)).getText().toString());
		// The confirm icon appears only on the zone detail page and must be GONE again once back
		// on the zone list.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_zone_confirm).getVisibility());
		back(true);
		expect(R.string.fangqushuxing, ZoneTitleFragment.class);
		assertEquals(View.GONE, activity.findViewById(R.id.iv_zone_confirm).getVisibility());
		back(false);
		expect(R.string.settings, CMDTitleFragment.class);
		back(true);
		expect(R.string.app_name, MainControlFragment.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_main_set).getVisibility());
		back(false);
		// Going back from the main page must finish the activity.
		assertTrue(activity.isFinishing());
		assertFalse(MyApplication.connection.send("AT+PAGE=1\r\n"));
	}
}
