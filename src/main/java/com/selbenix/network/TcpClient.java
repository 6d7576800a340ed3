package com.selbenix.network;

import android.content.Context;
import android.content.Intent;

import com.selbenix.codec.HexUtils;
import com.selbenix.codec.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP connection to the alarm host. Commands go out as text on one sender thread, so they leave in
 * order and after the connection is open; what the host sends is cut into the pieces BaseActivity
 * listens for: status page frames, history frames and text lines.
 */
public class TcpClient {

	private final Context context;
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private volatile Socket socket;

	public TcpClient(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Opens the connection off the main thread, dropping any earlier one. A failure is broadcast
	 * as tcp_init_ack_action with result 1.
	 */
	public void connect(final String ip, final int port) {
		disconnect();
		final Socket newSocket = new Socket();
		socket = newSocket;
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					newSocket.connect(new InetSocketAddress(ip, port), 5000);
				} catch (IOException e) {
					Logger.error("TcpClient", "connect " + ip + ":" + port + " failed: " + e);
					if (socket == newSocket) {
						socket = null;
						context.sendBroadcast(new Intent("com.selbenix.t2.tcp_init_ack_action").putExtra("result", 1));
					}
					return;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						receive(newSocket);
					}
				}, "Tcp_Receive").start();
			}
		});
	}

	/**
	 * Queues the command behind the connection; false when no connection is open or opening.
	 */
	public boolean send(final String command) {
		final Socket target = socket;
		if (target == null) {
			return false;
		}
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					target.getOutputStream().write(command.getBytes());
				} catch (IOException e) {
					Logger.error("TcpClient", "send " + command.trim() + " failed: " + e);
				}
			}
		});
		return true;
	}

	public void disconnect() {
		Socket old = socket;
		socket = null;
		if (old != null) {
			try {
				old.close();
			} catch (IOException e) {
				Logger.error("TcpClient", "close failed: " + e);
			}
		}
	}

	private void receive(Socket source) {
		byte[] buffer = new byte[4096];
		int length = 0;
		try {
			InputStream in = source.getInputStream();
			int count;
			while ((count = in.read(buffer, length, buffer.length - length)) > 0) {
				length += count;
				int used;
				while (length > 0 && (used = cut(buffer, length)) > 0) {
					System.arraycopy(buffer, used, buffer, 0, length - used);
					length -= used;
				}
			}
		} catch (IOException e) {
			Logger.debug("TcpClient", "connection closed: " + e);
		}
	}

	/**
	 * Broadcasts the first whole piece in data and returns its length, or 0 while it is not whole.
	 * Page frames are "+PAGE", the page digit, ':' and the page (388 bytes in all for page 1, 154
	 * for page 2). History frames are the tag, the page digit, a count byte and that many records
	 * (7 bytes each for "+ARMHIS:", 6 for "+ALARMHIS:"). Anything else is a text line.
	 */
	private int cut(byte[] data, int length) {
		if (data[0] == '\r' || data[0] == '\n') {
			return 1;
		}
		if (startsWith(data, length, "+PAGE")) {
			return length < 7 ? 0 : emit("com.selbenix.t2.mcu_response_status_action", data, length,
					data[5] == '1' ? 388 : 154);
		}
		if (startsWith(data, length, "+ARMHIS:")) {
			return length < 10 ? 0 : emit("com.selbenix.t2.mcu_response_history_action", data, length,
					10 + HexUtils.unsignedByte(data[9]) * 7);
		}
		if (startsWith(data, length, "+ALARMHIS:")) {
			return length < 12 ? 0 : emit("com.selbenix.t2.mcu_response_history_action", data, length,
					12 + HexUtils.unsignedByte(data[11]) * 6);
		}
		for (int i = 0; i < length; i++) {
			if (data[i] == '\n') {
				int end = i > 0 && data[i - 1] == '\r' ? i - 1 : i;
				context.sendBroadcast(new Intent("com.selbenix.t2.mcu_upload_action")
						.putExtra("cmd", new String(data, 0, end)));
				return i + 1;
			}
		}
		return 0;
	}

	private int emit(String action, byte[] data, int length, int size) {
		if (length < size) {
			return 0;
		}
		context.sendBroadcast(new Intent(action).putExtra("cmd", Arrays.copyOf(data, size)));
		return size;
	}

	/**
	 * True when what has arrived so far is, or may still become, the given tag.
	 */
	private static boolean startsWith(byte[] data, int length, String tag) {
		for (int i = 0; i < Math.min(length, tag.length()); i++) {
			if (data[i] != tag.charAt(i)) {
				return false;
			}
		}
		return true;
	}
}
