/*
 * Tests the alarm-number page, an eight-slot list filled from standIn.page1 whose slots are edited
 * through a dialog and deleted by long press. Each test writes page1 bytes before opening the
 * page. It then checks the AT+ALARMNUM commands recorded in standIn.received and waits for the row
 * text to follow, because rows change only after the command round trip.
 */
package com.selbenix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selbenix.StandInTestCase;
import com.selbenix.activity.MainSetActivity;
import com.selbenix.t2.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class AlarmNumFragmentTest extends StandInTestCase {
	private MainSetActivity activity;
	private ListView list;

	/** Slot 1 holds 13800000000 for tel and SMS; the page is opened from the settings menu. */
	private void openAlarmNumbers() throws Exception {
		standIn.page1[6] = 3;
		// The number goes in as eleven ASCII bytes at offsets 7 to 17.
		System.arraycopy("13800000000".getBytes(), 0, standIn.page1, 7, 11);
		activity = openSettingsPage(R.id.rl_alarmnum_set);
		list = (ListView) activity.findViewById(R.id.lv_list);
	}

	private String row(int position) {
		// A fresh row view is built from the adapter rather than read from the screen, so any
		// position can be checked whether or not it is laid out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.tv_num)).getText().toString().trim();
	}

	private AlertDialog edit(int position) {
		list.performItemClick(null, position, position);
		tap(list);
		// The latest AlertDialog is taken as the edit dialog, so this must run before any other
		// dialog opens.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private boolean checked(AlertDialog dialog, int id) {
		return ((CheckBox) dialog.findViewById(id)).isChecked();
	}

	private void press(AlertDialog dialog, int button) {
		tap(dialog.getButton(button));
	}

	private void waitForRow(final int position, final String text) throws Exception {
		waitUntil(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return row(position).equals(text);
			}
		});
	}

	/**
	 * Counts recorded commands by prefix; the tests use it to prove that no extra command went
	 * out.
	 */
	private int sent(String prefix) {
		int count = 0;
		for (String command : standIn.received) {
			count += command.startsWith(prefix) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void numbersAreEditedWithTheirOptions() throws Exception {
		openAlarmNumbers();
		assertEquals(8, list.getAdapter().getCount());
		assertEquals("13800000000 Tel SMS", row(0));
		assertEquals(activity.getString(R.string.timing_no_set), row(1));

		AlertDialog dialog = edit(1);
		((EditText) dialog.findViewById(R.id.et_tel)).setText("5551234");
		tap(dialog.findViewById(R.id.cb_tel));
		tap(dialog.findViewById(R.id.cb_sms));
		assertFalse(checked(dialog, R.id.cb_cid));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// List row 1 is slot 2 in the command, and the chosen options follow the number, Tel as 1
		// and SMS as 2.
		assertEquals("AT+ALARMNUM=2,5551234,1,2", waitForCommand("AT+ALARMNUM=2"));
		waitForRow(1, "5551234 Tel SMS");

		dialog = edit(0);
		assertEquals("13800000000", ((EditText) dialog.findViewById(R.id.et_tel)).getText().toString());
		assertTrue(checked(dialog, R.id.cb_tel) && checked(dialog, R.id.cb_sms) && !checked(dialog, R.id.cb_cid));
		// Checking CID clears Tel and SMS; CID alone is then sent as option 3.
		tap(dialog.findViewById(R.id.cb_cid));
		assertFalse(checked(dialog, R.id.cb_tel) || checked(dialog, R.id.cb_sms));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("AT+ALARMNUM=1,13800000000,3", waitForCommand("AT+ALARMNUM=1"));
		waitForRow(0, "13800000000 CID");
	}

	@Test
	public void deleteAsksFirstAndAnEmptyNumberIsRefused() throws Exception {
		openAlarmNumbers();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// The first delete request is cancelled with the negative button, so only the confirmed
		// second one may send, and the count stays at 1.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// A delete sends the slot number with an empty number field.
		assertEquals("AT+ALARMNUM=1,", waitForCommand("AT+ALARMNUM="));
		assertEquals(1, sent("AT+ALARMNUM="));
		waitForRow(0, activity.getString(R.string.timing_no_set));

		AlertDialog dialog = edit(0);
		assertEquals("", ((EditText) dialog.findViewById(R.id.et_tel)).getText().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Confirming an empty number shows a toast instead of sending. idleAWhile gives any stray
		// command time to arrive before the count is checked again.
		assertEquals(activity.getString(R.string.alarmnum_not_null), ShadowToast.getTextOfLatestToast());
		idleAWhile();
		assertEquals(1, sent("AT+ALARMNUM="));
	}
}
