/*
 * Checks that the TCP client rebuilds messages that arrive in small pieces and turns each into
 * exactly one broadcast. A ServerSocket on ADDRESS plays the host, and a receiver registered on
 * the application collects the status, upload and history actions in arrival order. Five pieces
 * are written five bytes at a time, and four broadcasts are expected, because the bare line end
 * after the history reply must yield none.
 */
package com.selbenix.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.selbenix.MyApplication;
import com.selbenix.StandInTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TcpClientTest extends StandInTestCase {
	private static final String PREFIX = "com.selbenix.t2.mcu_";

	@Test
	public void piecesArrivingSplitAndStrayLineEndsBecomeWholeBroadcasts() throws Exception {
		final List<Intent> got = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "response_status_action", "upload_action", "response_history_action" }) {
			filter.addAction(PREFIX + action);
		}
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
		// A 388-byte page reply made of the +PAGE1: header, zeros and a final byte 9, with no line
		// end. It must arrive as one byte array.
		byte[] page = Arrays.copyOf("+PAGE1:".getBytes(), 388);
		page[387] = 9;
		// A binary history reply with no line end of its own. The \r\n written after it must not
		// produce a broadcast.
		byte[] history = { '+', 'A', 'L', 'A', 'R', 'M', 'H', 'I', 'S', ':', '1', 1, 0x26, 0x12, 0x14, 0x22, 0x41, 3 };

		shadowOf(Looper.getMainLooper()).idle();
		try (ServerSocket server = new ServerSocket(8898, 1, InetAddress.getByName(ADDRESS))) {
			MyApplication.connection.connect(ADDRESS, 8898);
			Socket host = server.accept();
			// TCP_NODELAY, a flush and a 10 ms pause after every five bytes make the client
			// receive each message in fragments rather than as one block.
			host.setTcpNoDelay(true);
			OutputStream out = host.getOutputStream();
			for (byte[] piece : new byte[][] { page, "+GPRS:1\r\n".getBytes(), history, "\r\n".getBytes(),
					"+WIFI:0\r\n".getBytes() }) {
				for (int at = 0; at < piece.length; at += 5) {
					out.write(piece, at, Math.min(5, piece.length - at));
					out.flush();
					Thread.sleep(10);
				}
			}
			waitUntil("four broadcasts", () -> got.size() == 4);
		}
		assertEquals(PREFIX + "response_status_action", got.get(0).getAction());
		// The page comes on the status action with every one of its bytes intact.
		assertArrayEquals(page, got.get(0).getByteArrayExtra("cmd"));
		// Text lines come as strings with their \r\n removed.
		assertEquals("+GPRS:1", got.get(1).getStringExtra("cmd"));
		assertEquals(PREFIX + "response_history_action", got.get(2).getAction());
		// The history reply comes on its own action as the same bytes that were written.
		assertArrayEquals(history, got.get(2).getByteArrayExtra("cmd"));
		assertEquals("+WIFI:0", got.get(3).getStringExtra("cmd"));
	}
}
