package com.selbenix.network;

import com.selbenix.codec.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds hosts on the local network: sends a probe to UDP port 48899 of the discovery target and
 * hands every reply that comes back within a short window to onReceived, once per probe.
 * The target is the system property t2.discovery.address, the broadcast address by default.
 */
public abstract class UdpBroadcaster {

	private static final int PORT = 48899;
	/** How long replies are gathered after the probe is sent, in ms. */
	private static final int REPLY_WINDOW = 2000;

	private DatagramSocket socket;

	/**
	 * Makes a new socket on a free port, with broadcast enabled. Port 48899 itself is left to
	 * the module's command channel.
	 */
	public void open() {
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
		} catch (SocketException e) {
			Logger.error("UdpBroadcaster", "open failed: " + e);
		}
	}

	/**
	 * Sends data and gathers the replies on a background thread, then calls onReceived with
	 * them, in the order they came. Each packet has its own buffer. If the socket is closed
	 * meanwhile, what was gathered so far is passed on.
	 */
	public void broadcast(final String data) {
		final DatagramSocket s = socket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<DatagramPacket> packets = new ArrayList<>();
				try {
					InetAddress address = InetAddress.getByName(
							System.getProperty("t2.discovery.address", "255.255.255.255"));
					byte[] bytes = data.getBytes();
					s.send(new DatagramPacket(bytes, bytes.length, address, PORT));
					long end = System.currentTimeMillis() + REPLY_WINDOW;
					long left;
					while ((left = end - System.currentTimeMillis()) > 0) {
						DatagramPacket packet = new DatagramPacket(new byte[512], 512);
						s.setSoTimeout((int) left);
						s.receive(packet);
						packets.add(packet);
					}
				} catch (SocketTimeoutException e) {
					// The window is over.
				} catch (IOException e) {
					Logger.error("UdpBroadcaster", "broadcast: " + e);
				}
				onReceived(packets);
			}
		}, "UdpBroadcaster").start();
	}

	public void close() {
		if (socket != null) {
			socket.close();
		}
	}

	/**
	 * Called on the background thread with the replies to one probe; the list is empty when
	 * nothing answered.
	 */
	public abstract void onReceived(List<DatagramPacket> packets);
}
