/*
 * Checks the remote list on the main page, which is built from page one as sixteen rows that each
 * show a sound flag and a list of zones. It also checks the edit dialog, which sends AT+REMOTEATTR
 * and then waits for the reply to redraw the row. The row, sound and zones helpers build a fresh
 * row view from the adapter on every call, so they read the adapter's current data rather than a
 * recycled child.
 */
package com.selbenix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.selbenix.StandInTestCase;
import com.selbenix.activity.MainSetActivity;
import com.selbenix.t2.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RemoteControlFragmentTest extends StandInTestCase {

	@Test
	public void pageOneRemotesEditedAndListFollowsReply() throws Exception {
		standIn.page1[194] = 0x02;
		standIn.page1[207] = 0x05;
		MainSetActivity activity = openMainSet().get();
		tap(activity.findViewById(R.id.rb_remote));
		ListView list = (ListView) activity.findViewById(R.id.lv_remoteControl);
		assertEquals(16, list.getAdapter().getCount());
		assertFalse(sound(list, 0));
		assertEquals(activity.getString(R.string.control_zone_null), zones(list, 0));
		assertTrue(sound(list, 9));
		// 0x05 has bits 0 and 2 set, and row 9 shows them as zones 1 and 3.
		assertEquals("1 3 ", zones(list, 9));

		list.performItemClick(list.getAdapter().getView(9, null, list), 9, 9);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Row 9 is remote 10, and the dialog title ends with that number.
		assertTrue(((TextView) dialog.findViewById(R.id.tv_remoteControl)).getText().toString().endsWith(" 10"));
		CheckBox zone3 = (CheckBox) dialog.findViewById(R.id.cb_zone3);
		assertTrue(((CheckBox) dialog.findViewById(R.id.cb_zone1)).isChecked() && zone3.isChecked());
		tap(dialog.findViewById(R.id.tb_sound));
		tap(zone3);
		tap(dialog.findViewById(R.id.cb_zone8));
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// The command carries remote 10, sound off as 0, and the zone mask 0x81. Zone 3 was
		// cleared from 0x05 and zone 8 was added, leaving zones 1 and 8.
		assertEquals("AT+REMOTEATTR=10,0,81", waitForCommand("AT+REMOTEATTR="));
		// The wait polls until the reply redraws row 9 with zones 1 and 8 and the sound flag off.
		waitUntil("remote 10 updated", () -> "1 8 ".equals(zones(list, 9)));
		assertFalse(sound(list, 9));
	}

	private View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private boolean sound(ListView list, int position) {
		return ((CheckBox) row(list, position).findViewById(R.id.cb_sound)).isChecked();
	}

	private String zones(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.tv_controlZone)).getText().toString();
	}
}
