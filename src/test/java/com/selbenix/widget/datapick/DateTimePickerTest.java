package com.selbenix.widget.datapick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.selbenix.StandInTestCase;
import com.selbenix.activity.MainSetActivity;
import com.selbenix.t2.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DateTimePickerTest extends StandInTestCase {

	/** Drags the wheel by a number of rows (up is positive) and a bit, so that it snaps back on the nearest row. */
	private void turn(DateWheelView wheel, float rows) {
		// A row is taken as one fifth of the wheel's height, so 1.3 rows on a 500-pixel wheel is a
		// 130-pixel drag upward.
		drag(wheel, 0, -rows * wheel.getHeight() / 5);
	}

	private static String shown(DateWheelView wheel) {
		// Gives the current item and the item count, such as "27/28".
		return wheel.getAdapter().getItem(wheel.getCurrentItem()) + "/" + wheel.getAdapter().getCount();
	}

	@Test
	public void wheelsChangeTheResultAndTheDayWheelFollowsTheMonth() throws Exception {
		System.arraycopy(new byte[] { 0x24, 0x01, 0x31 }, 0, standIn.page1, 351, 3);
		MainSetActivity activity = openSettingsPage(R.id.rl_host_set);
		tap(activity.findViewById(R.id.rl_hosttime));
		Dialog picker = ShadowDialog.getLatestDialog();
		DateWheelView year = picker.findViewById(R.id.year), month = picker.findViewById(R.id.month),
				day = picker.findViewById(R.id.day);
		assertEquals("31/31", shown(day));
		turn(month, 1.3f);
		assertEquals("2/12", shown(month));
		assertEquals("1/29", shown(day));
		turn(year, 1.2f);
		assertEquals("1/28", shown(day));
		// Two rows down from day 1 wrap past 28 to 27.
		turn(day, -2.3f);
		assertEquals("27/28", shown(day));
		tap(picker.findViewById(R.id.btnok));
		assertEquals("AT+CCLK=25/02/27,10:30:00", waitForCommand("AT+CCLK="));
	}

	@Test
	public void eachPickerKeepsItsOwnType() throws Exception {
		MainSetActivity activity = openMainSet().get();
		DateTimePicker time = new DateTimePicker(activity, "", 6);
		// Its result is never read; it only has to exist.
		new DateTimePicker(activity, "", 8);
		final String[] confirmed = new String[1];
		time.setOnDateSetListener(new DateTimePicker.OnDateSetListener() {
			@Override
			public void onConfirm(String date) {
				confirmed[0] = date;
			}

			@Override
			public void onCancel(String date) {
			}
		});
		time.show("");
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnok));
		assertTrue(confirmed[0], confirmed[0].matches("\\d\\d:\\d\\d"));
	}
}
