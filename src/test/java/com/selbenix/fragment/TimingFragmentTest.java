/*
 * Tests the two timing pages, automatic arming and automatic switching, against first slots that
 * presetSlots writes into page one. firstRow renders the first row as one string, so each check
 * compares a whole line. editFirstSlot opens the slot editor, checks which boxes start checked and
 * then taps. toggleAndDelete flips the enabled switch and then deletes the slot with a long press.
 * Commands are read with waitForCommand, and rows are polled until the reply redraws them.
 */
package com.selbenix.fragment;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selbenix.StandInTestCase;
import com.selbenix.activity.MainSetActivity;
import com.selbenix.t2.R;
import com.selbenix.widget.datapick.DateWheelView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class TimingFragmentTest extends StandInTestCase {
	private ListView list;

	/** Arm slot 1: 08:30 on Mon, disabled, armed, zones 1 and 2; switch slot 1: 07:15 on Sun, enabled, on, socket 3. */
	@Before
	public void presetSlots() {
		// Bytes 134 to 193 all become 0xFF, so every slot except the two written below shows as
		// unset.
		Arrays.fill(standIn.page1, 134, 194, (byte) 0xFF);
		// The arm slot's bytes are hour, minute, days, status and zones. 0x08 and 0x30 show as
		// 08:30; 0x01 shows as Mon with the enable bit 0x80 clear; status 0 shows as Arm; and 3
		// shows as zones 1 and 2.
		System.arraycopy(new byte[] { 0x08, 0x30, 0x01, 0, 3 }, 0, standIn.page1, 134, 5);
		// In the switch slot, 0xC0 is Sun plus the enable bit, status 1 shows as On, and 3 is a
		// socket number rather than a zone mask.
		System.arraycopy(new byte[] { 0x07, 0x15, (byte) 0xC0, 1, 3 }, 0, standIn.page1, 174, 5);
	}

	private void openPage(int row) throws Exception {
		MainSetActivity activity = openSettingsPage(row);
		list = activity.findViewById(R.id.lv_list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString().trim();
	}

	/** What the first row shows: time, status, days / zones or socket, enabled; or "unset". */
	private String firstRow() {
		View row = list.getChildAt(0);
		if (row.findViewById(R.id.tv_noSet).getVisibility() == View.VISIBLE) {
			return "unset";
		}
		return text(row, R.id.tv_time1_1) + " " + text(row, R.id.tv_bcf1_1) + " " + text(row, R.id.tv_week1) + " / "
				+ text(row, R.id.tv_timingZone1) + " " + ((CompoundButton) row.findViewById(R.id.tb_enable)).isChecked();
	}

	private void waitForRow(final String shown) throws Exception {
		waitUntil(shown, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return firstRow().equals(shown);
			}
		});
	}

	/** Opens the first slot's editor, checks which of the boxes start checked, and taps the views. */
	private AlertDialog editFirstSlot(String checked, int[] boxes, int... taps) {
		list.performItemClick(list.getChildAt(0), 0, 0);
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		String found = "";
		for (int id : boxes) {
			found += ((CompoundButton) edit.findViewById(id)).isChecked() ? "1" : "0";
		}
		assertEquals(checked, found);
		for (int id : taps) {
			tap(edit.findViewById(id));
		}
		return edit;
	}

	private void confirm(Dialog dialog) {
		tap(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** Flips the first slot's toggle with a real touch, then deletes the slot by a long press. */
	private void toggleAndDelete(String toggled, String shown, String deleted) throws Exception {
		drag(list.getChildAt(0).findViewById(R.id.tb_enable), 0, 0);
		waitForCommand(toggled);
		waitForRow(shown);
		list.getChildAt(0).performLongClick();
		confirm(ShadowDialog.getLatestDialog());
		waitForCommand(deleted);
		waitForRow("unset");
	}

	@Test
	public void armSlotIsEditedWithTimeStatusDaysAndZones() throws Exception {
		openPage(R.id.rl_timingBCF_set);
		assertEquals("08:30 Arm Mon / 1 2 false", firstRow());
		AlertDialog edit = editFirstSlot("1010", new int[] { R.id.cb_mon, R.id.cb_sun, R.id.cb_zone2, R.id.cb_zone8 },
				R.id.timing_tv_bcf1, R.id.cb_sun, R.id.cb_zone2, R.id.cb_zone8, R.id.timing_tv_time1);
		Dialog picker = ShadowDialog.getLatestDialog();
		// The time is read from wherever the wheels stand, with the hour zero-padded, so the test
		// does not depend on their start position.
		DateWheelView hour = picker.findViewById(R.id.hour), minute = picker.findViewById(R.id.minute);
		String time = String.format("%02d:%s", Integer.parseInt(hour.getAdapter().getItem(hour.getCurrentItem())),
				minute.getAdapter().getItem(minute.getCurrentItem()));
		tap(picker.findViewById(R.id.btnok));
		confirm(edit);
		// The command carries status 1 for Disarm and days C1, meaning Mon, Sun and the enable
		// bit, which saving sets even though the slot started disabled. The zone mask 0x03 loses
		// zone 2 and gains zone 8, giving 0x81.
		assertEquals("AT+AUTOARM=1," + time + ",1,C1,81", waitForCommand("AT+AUTOARM="));
		waitForRow(time + " Disarm Mon Sun / 1 8 true");
		idleAWhile();
		// A copy of received is filtered. Exactly one AUTOARM command shows that the picker's OK
		// sent nothing of its own.
		assertEquals(1, new ArrayList<>(standIn.received).stream().filter(c -> c.startsWith("AT+AUTOARM")).count());
	}

	@Test
	public void armSlotIsSwitchedOnAndDeleted() throws Exception {
		openPage(R.id.rl_timingBCF_set);
		// Turning on moves the days from 0x01 to 0x81. A deleted arm slot goes out as FF:FF with
		// days 7F and zones FF.
		toggleAndDelete("AT+AUTOARM=1,08:30,0,81,03", "08:30 Arm Mon / 1 2 true",
				"AT+AUTOARM=1,FF:FF,0,7F,FF");
	}

	@Test
	public void switchSlotIsEditedSwitchedOffAndDeleted() throws Exception {
		openPage(R.id.rl_timingSwitch_set);
		assertEquals("07:15 On Sun / 3 true", firstRow());
		confirm(editFirstSlot("10", new int[] { R.id.cb_sun, R.id.cb_mon }, R.id.timing_tv_bcf1, R.id.rb_socket5,
				R.id.cb_mon));
		// The command carries status 0 for Off, days C1 (Mon added to C0) and socket 5.
		assertEquals("AT+AUTOSWITCH=1,07:15,0,C1,5", waitForCommand("AT+AUTOSWITCH="));
		waitForRow("07:15 Off Mon Sun / 5 true");
		// Switching off clears the enable bit, taking C1 to 41. The deleted switch slot sends
		// socket 1 in place of FF.
		toggleAndDelete("AT+AUTOSWITCH=1,07:15,0,41,5", "07:15 Off Mon Sun / 5 false",
				"AT+AUTOSWITCH=1,FF:FF,0,7F,1");
	}
}
