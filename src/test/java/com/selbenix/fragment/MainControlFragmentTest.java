/*
 * Drives the main page of MainSetActivity against the host that StandInTestCase serves, and checks
 * the traffic in both directions. It covers what page one puts on screen, the ATS, GPRS and WIFI
 * commands that taps send, and how the screen and the host's stored bytes follow each reply. Other
 * tests cover a host that never answers, the admin password prompt whose answer ConfigStore keeps
 * per device MAC, leaving the page with back, and a reboot notice that arrives over UDP. Replies
 * come back asynchronously, so each check polls with waitUntil or waitForCommand instead of
 * asserting at once.
 */
package com.selbenix.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selbenix.MyApplication;
import com.selbenix.StandInTestCase;
import com.selbenix.activity.MainSetActivity;
import com.selbenix.storage.ConfigStore;
import com.selbenix.t2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.DeviceStandIn;

public class MainControlFragmentTest extends StandInTestCase {

	@Test
	public void pageOneFillsTheMainPageAndArmReachesTheHost() throws Exception {
		final MainSetActivity activity = openMainSet().get();
		// A fresh page one opens in the disarm state, and the status line shows the WiFi
		// connection.
		assertTrue(((RadioButton) activity.findViewById(R.id.rb_disarm)).isChecked());
		assertEquals(activity.getString(R.string.server_connect_status_wifi),
				((TextView) activity.findViewById(R.id.tv_serverStatus)).getText().toString());

		tap(activity.findViewById(R.id.rb_arm));
		// Arm goes out as ATS=0,30 and stay goes out as ATS=2,30 in the next test, so only the
		// first field follows the chosen mode.
		assertEquals("ATS=0,30", waitForCommand("ATS="));
		waitUntil("arm shown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((RadioButton) activity.findViewById(R.id.rb_arm)).isChecked();
			}
		});
		// The host's page-one byte 1 now holds 0, the same mode number that the command carried.
		assertEquals(0, standIn.page1[1]);
	}

	@Test
	public void stayAndSwitchesReachTheHostAndShowItsReplies() throws Exception {
		MainSetActivity a = openMainSet().get();
		// For stay, the undo control is rb_disarm, so re-checking it takes back the local change.
		tapUntilReplyShows(a, R.id.rb_stay, R.id.rb_disarm, "ATS=2,30");
		// A toggle switch is its own undo: toggling it again puts the screen back until the reply
		// arrives.
		tapUntilReplyShows(a, R.id.tb_gprsSwitch, R.id.tb_gprsSwitch, "AT+GPRS=1");
		tapUntilReplyShows(a, R.id.tb_wifiSwitch, R.id.tb_wifiSwitch, "AT+WIFI=0");
		byte[] buffer = a.getCommandBuffer();
		// Byte 1 holds stay mode 2, byte 358 holds GPRS on (1) and byte 359 holds WiFi off (0),
		// the same values each command carried.
		assertArrayEquals(new byte[] { 2, 1, 0 }, new byte[] { buffer[1], buffer[358], buffer[359] });
	}

	/** Taps the control, takes back what the tap itself showed, and waits for the host's reply to show it. */
	private void tapUntilReplyShows(MainSetActivity a, int id, int undoId, String command) throws Exception {
		final CompoundButton button = (CompoundButton) a.findViewById(id);
		button.performClick();
		// chosen is the state the tap picked. The undo below reverses it on screen, so the wait
		// further down passes only once the host's reply sets it again.
		final boolean chosen = button.isChecked();
		((CompoundButton) a.findViewById(undoId)).toggle();
		// The text up to '=' picks the command out, for example ATS from ATS=2,30. Every command
		// passed here contains an '='.
		assertEquals(command, waitForCommand(command.substring(0, command.indexOf('='))));
		waitUntil(command + " shown", () -> button.isChecked() == chosen);
	}

	@Test
	public void unreachableHostShowsTcpFailedAndLoadFailedAfterTenSeconds() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		final MainSetActivity a = Robolectric.buildActivity(MainSetActivity.class,
				new Intent().putExtra("deviceMac", DeviceStandIn.MAC)).setup().get();
		MyApplication.connection.connect("127.0.0.250", 8899);
		waitUntil("tcp_failed", () -> a.getString(R.string.tcp_failed).equals(ShadowToast.getTextOfLatestToast()));
		// Advancing the main looper's clock by ten seconds lets load_failed appear without any
		// real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(a.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adminPasswordPromptTakesOnlyTheRightOneAndSavesItPerMac() throws Exception {
		// Puts 654321 into page one at bytes 344 to 349. The page then asks for that password when
		// it opens.
		System.arraycopy("654321".getBytes(), 0, standIn.page1, 344, 6);
		MainSetActivity a = openMainSet().get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		ConfigStore store = new ConfigStore(a);
		enter(prompt, "111111");
		// A wrong entry keeps the prompt open, toasts wrong_password and saves nothing for the
		// MAC.
		assertTrue(prompt.isShowing());
		assertEquals(a.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
		assertNull(store.getAdminPassword(DeviceStandIn.MAC));
		enter(prompt, "654321");
		assertFalse(prompt.isShowing());
		// The right entry closes the prompt and is saved under DeviceStandIn.MAC.
		assertEquals("654321", store.getAdminPassword(DeviceStandIn.MAC));

		openMainSet();
		// On a second opening the password is already saved, so a progress dialog shows instead of
		// a new prompt.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	private void enter(AlertDialog dialog, String password) {
		((EditText) dialog.findViewById(R.id.et_input)).setText(password);
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void backFromMainPageDisconnectsAndFinishes() throws Exception {
		MainSetActivity a = openMainSet().get();
		a.onBackPressed();
		assertTrue(a.isFinishing());
		a.sendCommand("AT+PAGE=1\r\n");
		idleAWhile();
		// The command sent after back never reaches the host, because back ends the connection as
		// well as finishing the page.
		assertTrue(standIn.received.isEmpty());
	}

	@Test
	public void moduleRebootShowsADialogThatClosesThePage() throws Exception {
		final MainSetActivity a = openMainSet().get();
		try (DatagramSocket udp = new DatagramSocket()) {
			for (String text : new String[] { "HF-A11ASSISTHREAD", "+ok", "AT+Z" }) {
				// Three datagrams go to UDP port 48899 on ADDRESS. Together they bring up the
				// tips_reboot dialog.
				udp.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getByName(ADDRESS), 48899));
			}
		}
		waitUntil("reboot dialog", () -> a.getString(R.string.tips_reboot)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// Pressing OK on the reboot notice finishes the page.
		assertTrue(a.isFinishing());
	}
}
