/*
 * Tests the alarm settings page, which holds the tip volume bar, the SMS reply switch, call
 * priority, the SMS upload bits, the GSM ring count and the record and play countdowns. Each
 * control's action is checked first as an AT command in standIn.received and then in the text the
 * page shows. waitUntil is used because the page updates only after the command goes out. Record
 * and play timing runs on Robolectric's main-looper clock, which the test advances by hand.
 */
package com.selbenix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selbenix.StandInTestCase;
import com.selbenix.activity.MainSetActivity;
import com.selbenix.t2.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

public class AlarmSetFragmentTest extends StandInTestCase {
	private MainSetActivity activity;

	private void openAlarmPage() throws Exception {
		activity = openSettingsPage(R.id.rl_alarm_set);
	}

	/**
	 * Polls until the view's text equals the expected string; the view must be a TextView or a
	 * subclass such as Button.
	 */
	private void waitText(final View view, final String text) throws Exception {
		waitUntil(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) view).getText().toString().equals(text);
			}
		});
	}

	/** The arm, disarm and stay markers of the SMS row, 1 for shown. */
	private String smsMarkers() {
		// Builds the markers in arm, disarm, stay order; for example, only arm and stay shown
		// gives "101".
		String shown = "";
		for (int id : new int[] { R.id.cb_arm_sms, R.id.cb_disarm_sms, R.id.cb_stay_sms }) {
			shown += activity.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
		}
		return shown;
	}

	@Test
	public void volumeSwitchAndCallPriorityReachTheHost() throws Exception {
		openAlarmPage();
		SeekBar tipVol = activity.findViewById(R.id.nsb_tipvol);
		// The command carries whatever progress the drag produced, so the test needs only that the
		// value changed, not the bar's exact scale.
		assertEquals(5, tipVol.getProgress());
		drag(tipVol, tipVol.getWidth() / 4f, 0);
		assertNotEquals(5, tipVol.getProgress());
		assertEquals("AT+VOICEV=" + tipVol.getProgress(), waitForCommand("AT+VOICEV="));
		waitText(activity.findViewById(R.id.tv_tipvol), "" + tipVol.getProgress());

		// The first tap on the SMS reply switch sends 1.
		tap(activity.findViewById(R.id.tb_sms_replySwitch));
		assertEquals("AT+SMSREPLY=1", waitForCommand("AT+SMSREPLY="));
		// PSTN starts selected, and choosing GSM sends call priority 1.
		assertTrue(((RadioButton) activity.findViewById(R.id.btn_pstn)).isChecked());
		tap(activity.findViewById(R.id.btn_gsm));
		assertEquals("AT+CALLPRI=1", waitForCommand("AT+CALLPRI="));
	}

	@Test
	public void smsUploadDialogShowsAndSendsTheStoredBits() throws Exception {
		// Byte 363 is 5, binary 101, which the page shows as arm on, disarm off and stay on,
		// matching the checkbox states below.
		standIn.page1[363] = 5;
		openAlarmPage();
		assertEquals("101", smsMarkers());

		tap(activity.findViewById(R.id.rl_arm_disarm_sms_set));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		CheckBox arm = dialog.findViewById(R.id.cb_arm_upload), disarm = dialog.findViewById(R.id.cb_disarm_upload),
				stay = dialog.findViewById(R.id.stay_upload);
		assertTrue(arm.isChecked() && !disarm.isChecked() && stay.isChecked());
		// Disarm is turned on and stay off, leaving arm and disarm. With arm as 1, disarm as 2 and
		// stay as 4 (5 = arm + stay), the result is 3, as in AT+BCFSMS=3, and the markers become
		// "110".
		tap(disarm);
		tap(stay);
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("AT+BCFSMS=3", waitForCommand("AT+BCFSMS="));
		idleAWhile();
		assertEquals("110", smsMarkers());
	}

	@Test
	public void ringCountIsPickedOnTheNumberWheel() throws Exception {
		openAlarmPage();
		assertEquals("3", ((TextView) activity.findViewById(R.id.tv_gsm_ringtime)).getText().toString());
		tap(activity.findViewById(R.id.rl_gsm_ringtime));
		Dialog picker = ShadowDialog.getLatestDialog();
		View wheel = picker.findViewById(R.id.number);
		// Drags the wheel up by 4.3 fifths of its height, which the test expects to move the count
		// from 3 to 4.
		drag(wheel, 0, -4.3f * wheel.getHeight() / 5);
		tap(picker.findViewById(R.id.btnok));
		assertEquals("AT+GSMRING=4", waitForCommand("AT+GSMRING="));
		waitText(activity.findViewById(R.id.tv_gsm_ringtime), "4");
	}

	@Test
	public void recordAndPlayCountDownAndComplete() throws Exception {
		openAlarmPage();
		tap(activity.findViewById(R.id.rl_gsm_record));
		Dialog dialog = ShadowDialog.getLatestDialog();
		Button record = dialog.findViewById(R.id.btn_start_record), play = dialog.findViewById(R.id.btn_play_record);
		tap(record);
		assertEquals("AT+RECORD=1", waitForCommand("AT+RECORD="));
		// Recording starts a countdown on the button, beginning at 9.
		waitText(record, activity.getString(R.string.tip_start_record, 9));
		assertEquals(activity.getString(R.string.tip_record), ShadowToast.getTextOfLatestToast());
		// After 3 seconds of looper time the countdown reads 6; after 7 more, 10 in all, the
		// button returns to its start label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(activity.getString(R.string.tip_start_record, 6), record.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(activity.getString(R.string.start_record), record.getText().toString());

		tap(play);
		assertEquals("AT+PLAY=1", waitForCommand("AT+PLAY="));
		waitText(play, activity.getString(R.string.tip_start_play, 9));
		// Playback likewise returns to its start label once 10 seconds have passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(activity.getString(R.string.start_play), play.getText().toString());
	}
}
