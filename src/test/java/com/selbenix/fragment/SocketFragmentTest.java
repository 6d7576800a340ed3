/*
 * Checks the eight relay switches of the switch settings page. They start from the relay bits in
 * page-one byte 3, send AT+RELAY when tapped, and follow relay lines sent to the host through
 * MyApplication.connection. switches() reads them as a string, switch 1 first.
 */
package com.selbenix.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.ToggleButton;

import com.selbenix.MyApplication;
import com.selbenix.StandInTestCase;
import com.selbenix.activity.MainSetActivity;
import com.selbenix.t2.R;

import org.junit.Test;

import java.util.concurrent.Callable;

public class SocketFragmentTest extends StandInTestCase {
	private static final int[] IDS = { R.id.tb_switch1, R.id.tb_switch2, R.id.tb_switch3, R.id.tb_switch4,
			R.id.tb_switch5, R.id.tb_switch6, R.id.tb_switch7, R.id.tb_switch8 };
	private MainSetActivity activity;

	private String switches() {
		StringBuilder states = new StringBuilder();
		for (int id : IDS) {
			states.append(((ToggleButton) activity.findViewById(id)).isChecked() ? '1' : '0');
		}
		return states.toString();
	}

	private void waitForSwitches(final String states) throws Exception {
		waitUntil(states, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return switches().equals(states);
			}
		});
	}

	@Test
	public void relaysFollowPageOneTapsAndReplies() throws Exception {
		// 0x05 has bits 0 and 2 set, so switches 1 and 3 start on and the string reads 10100000.
		standIn.page1[3] = 0x05;
		activity = openSettingsPage(R.id.rl_switch_set);
		assertEquals("10100000", switches());

		tap(activity.findViewById(R.id.tb_switch1));
		tap(activity.findViewById(R.id.tb_switch2));
		assertEquals("AT+RELAY=1,0", waitForCommand("AT+RELAY=1,"));
		assertEquals("AT+RELAY=2,1", waitForCommand("AT+RELAY=2,"));
		waitForSwitches("01100000");
		// With switch 1 off and switch 2 on, the host's byte becomes 0x06, which has bits 1 and 2
		// set.
		assertEquals(0x06, standIn.page1[3]);

		MyApplication.connection.send("AT+RELAY=8,1\r\n");
		MyApplication.connection.send("AT+RELAY=3,0\r\n");
		// Relay 8 on and relay 3 off turn 01100000 into 01000001.
		waitForSwitches("01000001");
	}
}
