/*
 * Tests the server settings page reached through openSettingsPage, whose fields come from the
 * host's page two: the APN, the server address, port and ID, and the static WAN address. Each
 * dialog is opened by tapping its view, then filled and confirmed or cancelled. The test checks
 * the AT command that was sent and waits for the reply to update the page. openServerPage waits
 * for AT+PAGE=2 and then idles, so the fields are filled before any test reads them.
 */
package com.selbenix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.selbenix.StandInTestCase;
import com.selbenix.activity.MainSetActivity;
import com.selbenix.t2.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServerSetFragmentTest extends StandInTestCase {
	private MainSetActivity a;

	private void openServerPage() throws Exception {
		a = openSettingsPage(R.id.rl_server_set);
		waitForCommand("AT+PAGE=2");
		idleAWhile();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the dialog behind the view, types into one field, and presses the given button. */
	private void edit(int viewId, int fieldId, String value, int button) {
		tap(a.findViewById(viewId));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(fieldId)).setText(value);
		tap(dialog.getButton(button));
	}

	@Test
	public void pageTwoFillsThePageAndApnAndServerDialogsReachTheHost() throws Exception {
		openServerPage();
		assertEquals("cmnet 127.0.0.1 7000 123456", text(R.id.tv_APN) + " " + text(R.id.tv_hostIP) + " "
				+ text(R.id.tv_hostPort) + " " + text(R.id.tv_hostCID));

		// the zero-padded APN opens the dialog as just the name, and OK sends just it
		tap(a.findViewById(R.id.rl_APN));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("cmnet", ((EditText) dialog.findViewById(R.id.et_input)).getText().toString());
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("AT+APN=cmnet", waitForCommand("AT+APN="));
		// Drops the recorded AT+APN=cmnet, so the next wait can match only what the second dialog
		// sends.
		standIn.received.clear();

		edit(R.id.rl_APN, R.id.et_input, "internet", DialogInterface.BUTTON_POSITIVE);
		assertEquals("AT+APN=internet", waitForCommand("AT+APN="));
		// The page shows the new APN only after the host's reply, which is why the check polls.
		waitUntil("APN shown", () -> text(R.id.tv_APN).equals("internet"));

		edit(R.id.ll_server, R.id.et_port, "8000", DialogInterface.BUTTON_POSITIVE);
		// Only the port changes. The address and the ID 123456 from page two go out unchanged.
		assertEquals("AT+SERVER=127.0.0.1,8000,123456", waitForCommand("AT+SERVER="));
		waitUntil("port shown", () -> text(R.id.tv_hostPort).equals("8000"));
	}

	@Test
	public void staticIpSwitchSendsWannAndFollowsTheReplies() throws Exception {
		// Setting byte 98 to '1' turns static IP on. The three addresses follow in 16-byte fields
		// at offsets 99, 115 and 131.
		standIn.page2[98] = '1';
		String[] fields = { "192.168.1.9", "255.255.255.0", "192.168.1.1" };
		for (int i = 0; i < 3; i++) {
			System.arraycopy(fields[i].getBytes(), 0, standIn.page2, 99 + 16 * i, fields[i].length());
		}
		openServerPage();
		final ToggleButton toggle = (ToggleButton) a.findViewById(R.id.tb_static_info);
		View wan = a.findViewById(R.id.ll_wan);
		assertTrue(toggle.isChecked() && wan.getVisibility() == View.VISIBLE);
		assertEquals("192.168.1.9 255.255.255.0 192.168.1.1", text(R.id.tv_staticIP) + " "
				+ text(R.id.tv_staticMask) + " " + text(R.id.tv_staticGateway));

		tap(toggle);
		// Switching off sends WANN=0 but still carries the current address, mask and gateway, and
		// it hides the WAN fields at once.
		assertEquals("AT+WANN=0,192.168.1.9,255.255.255.0,192.168.1.1", waitForCommand("AT+WANN=0"));
		assertEquals(View.GONE, wan.getVisibility());

		// While the switch is off, tapping it opens the address dialog. Cancelling leaves the
		// switch off and the fields hidden.
		edit(R.id.tb_static_info, R.id.et_ip, "10.0.0.5", DialogInterface.BUTTON_NEGATIVE);
		assertFalse(toggle.isChecked() || wan.getVisibility() == View.VISIBLE);

		edit(R.id.tb_static_info, R.id.et_ip, "10.0.0.5", DialogInterface.BUTTON_POSITIVE);
		// Confirming sends WANN=1 with the new address and keeps the mask and gateway from page
		// two.
		assertEquals("AT+WANN=1,10.0.0.5,255.255.255.0,192.168.1.1", waitForCommand("AT+WANN=1"));
		waitUntil("static IP shown", () -> text(R.id.tv_staticIP).equals("10.0.0.5") && toggle.isChecked());
	}
}
