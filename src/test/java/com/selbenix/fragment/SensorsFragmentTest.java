/*
 * Tests the sensor pages reached from the main page's sensor index: the sensor rows of a zone and
 * the remote rows. Each row has a status icon that sends AT+DELSENSOR or AT+ADDSENSOR, a name that
 * is changed through a dialog and stored by ConfigStore, and a QR icon that starts
 * MipcaActivityCapture. open stores the activity and the fragment's list in fields that every
 * other helper reads, so it must run first in each test. Row status changes only once the host
 * replies, so the checks wait on the row's status text.
 */
package com.selbenix.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selbenix.StandInTestCase;
import com.selbenix.activity.MainSetActivity;
import com.selbenix.activity.MipcaActivityCapture;
import com.selbenix.storage.ConfigStore;
import com.selbenix.t2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;

public class SensorsFragmentTest extends StandInTestCase {
	private MainSetActivity activity;
	private ListView list;

	@Test
	public void sensorDeleteAddAndRenameFollowTheHost() throws Exception {
		// Opens zone 1. Its row 0 goes out as sensor 17, and row 1 goes out as 18 in the QR test.
		open(1, "sensorsFragment");
		waitForStatus(0, R.string.sensor_del);
		tap(row(0).findViewById(R.id.iv_status));
		assertEquals("AT+DELSENSOR=17", waitForCommand("AT+DELSENSOR="));
		waitForStatus(0, R.string.sensor_add);
		tap(row(0).findViewById(R.id.iv_status));
		assertEquals("AT+ADDSENSOR=17", waitForCommand("AT+ADDSENSOR="));
		// Adding toasts a request to trigger the sensor. The row turns back to delete only once
		// the host replies.
		assertEquals(activity.getString(R.string.please_trigger_the_sensor), ShadowToast.getTextOfLatestToast());
		waitForStatus(0, R.string.sensor_del);

		assertEquals("Back door", rename(1, "Back door"));
		// Row 1 of zone 1 is stored under the key (1, 2).
		assertEquals("Back door", new ConfigStore(activity).getSensorName(1, 2));
		// Clears the record of toasts so that the count below sees only the refusal of the empty
		// name.
		ShadowToast.reset();
		// An empty name is refused with a single qsrsbmc toast, and both the row and ConfigStore
		// keep Back door.
		assertEquals("Back door", rename(1, ""));
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.qsrsbmc), ShadowToast.getTextOfLatestToast());
		assertEquals("Back door", new ConfigStore(activity).getSensorName(1, 2));
	}

	@Test
	public void sensorQrCodePairsTheSensorAndAWrongLengthIsRefused() throws Exception {
		open(1, "sensorsFragment");
		waitForStatus(1, R.string.sensor_add);
		// A five-character code is refused with add_sensor_error and nothing is sent.
		refuse("QRS12");
		scan("A1B2C3");
		// The six characters A1B2C3 go out as three pairs after row 1's number, 18.
		assertEquals("AT+QRCODE=18,A1,B2,C3", waitForCommand("AT+QRCODE="));
		waitForStatus(1, R.string.sensor_del);

		// A reply without the eight zone fields leaves the rows as they were.
		activity.sendBroadcast(new Intent("com.selbenix.t2.mcu_upload_action").putExtra("cmd", "+ADDSENSOR:17\r\n"));
		waitForStatus(1, R.string.sensor_del);
	}

	@Test
	public void remoteDeleteRenameAndQrCodeFollowTheHost() throws Exception {
		open(0, "remotesFragment");
		waitForStatus(0, R.string.sensor_del);
		tap(row(0).findViewById(R.id.iv_status));
		// The first remote row goes out as 01, and the second goes out as 02 in the QR command
		// below.
		assertEquals("AT+DELSENSOR=01", waitForCommand("AT+DELSENSOR="));
		waitForStatus(0, R.string.sensor_add);
		assertEquals("Gate", rename(0, "Gate"));
		// Remote row 0 is stored under remote number 1.
		assertEquals("Gate", new ConfigStore(activity).getRemoteName(1));

		// Seven characters are refused as well, so only the six-character code reaches the host.
		refuse("QRS1234");
		scan("A1B2C3");
		assertEquals("AT+QRCODE=02,A1,B2,C3", waitForCommand("AT+QRCODE="));
		waitForStatus(1, R.string.sensor_del);
	}

	/** Opens the sensor settings from the main page and taps the row (0 remotes, n zone n). */
	private void open(int position, String tag) throws Exception {
		activity = openMainSet().get();
		tap(activity.findViewById(R.id.rb_sensor));
		ListView index = (ListView) activity.findViewById(R.id.lv_sensor);
		index.performItemClick(index.getChildAt(position), position, position);
		// Idling runs the fragment change started by the click, so findFragmentByTag finds the
		// page and its list.
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) activity.getSupportFragmentManager().findFragmentByTag(tag).getView()
				.findViewById(R.id.lv_sensor);
	}

	private View row(int position) {
		// Idles first so the list lays out any rows that a reply changed before a child is read.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position);
	}

	private void waitForStatus(final int position, final int text) throws Exception {
		waitUntil("row " + position + " " + activity.getString(text), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getString(text)
						.equals(((TextView) row(position).findViewById(R.id.tv_status)).getText().toString());
			}
		});
	}

	private String rename(int position, String name) {
		tap(row(position).findViewById(R.id.tv_name));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_input)).setText(name);
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// The returned name is what the row shows after the dialog, whether or not the new name
		// was taken.
		return ((TextView) row(position).findViewById(R.id.tv_name)).getText().toString();
	}

	/** Taps row 1's QR icon and returns the scan result code to the page, which must refuse it. */
	private void refuse(String code) {
		tap(row(1).findViewById(R.id.iv_addQr));
		// The page's scan request is read from the shadow and answered directly, without running
		// the scanner.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("result", code));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.add_sensor_error), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Taps row 1's QR icon, runs the scanner on a blank camera frame and then on one holding a QR
	 * code of the text, and returns its result to the page.
	 */
	private void scan(String text) throws Exception {
		tap(row(1).findViewById(R.id.iv_addQr));
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MipcaActivityCapture.class.getName(), request.getComponent().getClassName());
		MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, request).setup().get();
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		// A 640 by 480 YUV 4:2:0 frame holds 307200 luminance bytes plus half as many chroma
		// bytes, 460800 in all. An all-white frame holds no code, so the scanner stays open.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(capture.isFinishing());
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				// Only the luminance plane is written. The 240 by 240 code is centred, since (640
				// - 240) / 2 = 200 and (480 - 240) / 2 = 120, and dark modules become 0.
				frame[(y + 120) * 640 + x + 200] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// Decoding the second frame finishes the scanner with RESULT_OK, and its result intent is
		// handed back to the page as the activity result.
		assertTrue(capture.isFinishing());
		ShadowActivity scanner = shadowOf(capture);
		assertEquals(Activity.RESULT_OK, scanner.getResultCode());
		shadowOf(activity).receiveResult(request, scanner.getResultCode(), scanner.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
