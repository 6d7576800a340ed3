package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * STAND-IN, not project code: plays the alarm host and its serial-to-Wi-Fi module, a device that
 * cannot be had here, on one loopback address. UDP 48899 is the module: it answers the discovery
 * probe and plays the module's AT command mode. TCP 8899 is the host: it answers the app's AT text
 * commands from the settings image, sensors and history records it holds, and changes them as it
 * is told. Every command it gets is printed and kept in {@link #received}.
 *
 * Run: java stubs/standin/DeviceStandIn.java [address, default 127.0.0.2]
 */
public class DeviceStandIn {

	public static final String MAC = "ACCF23A1B2C3";
	private static final String PROBE = "HF-A11ASSISTHREAD";
	/** Settings image offsets for the one-byte settings, as the host lays out its status page 1. */
	private static final String[] BYTE_SETTINGS = { "SERVERLINK:0", "ATS:1", "SIREN:2", "KEY:5", "VOICEV:302",
			"ALARMV:303", "LANGUAGE:357", "GPRS:358", "WIFI:359", "GSMRING:360", "PSTNRING:361", "BCFSMS:363",
			"SMSREPLY:364", "READYTOARM:365", "CALLPRI:371", "RELAYACTION:379" };

	public final String address;
	/** Every command received, UDP and TCP alike, without its line end. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/** Status page 1 (381 bytes) and page 2 (147 bytes) as the host sends them. */
	public final byte[] page1 = new byte[381];
	public final byte[] page2 = new byte[147];
	/** History records: 7 bytes each (yy mm dd hh mi mode zone) and 6 bytes each (no mode). */
	public final List<byte[]> armRecords = Collections.synchronizedList(new ArrayList<byte[]>());
	public final List<byte[]> alarmRecords = Collections.synchronizedList(new ArrayList<byte[]>());

	private final DatagramSocket udp;
	private final ServerSocket tcp;
	private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
	private boolean commandMode;

	public DeviceStandIn(String address) throws IOException {
		this.address = address;
		reset();
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(address, 48899));
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(address, 8899));
		start(new Runnable() {
			public void run() {
				serveModule();
			}
		});
		start(new Runnable() {
			public void run() {
				serveHost();
			}
		});
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		DeviceStandIn standIn = new DeviceStandIn(args.length > 0 ? args[0] : "127.0.0.2");
		standIn.log("module on UDP 48899, host on TCP 8899");
		Thread.currentThread().join();
	}

	/** Factory settings: disarmed, server over Wi-Fi, remote 1 and zone 1's first sensor paired. */
	public synchronized void reset() {
		java.util.Arrays.fill(page1, (byte) 0);
		java.util.Arrays.fill(page2, (byte) 0);
		page1[0] = 1;
		page1[1] = 1;
		page1[196] = (byte) 0xFF;
		page1[197] = (byte) 0xFE;
		for (int zone = 1; zone <= 8; zone++) {
			int at = zone * 11 + 204;
			page1[at - 1] = (byte) (zone == 1 ? 0xFE : 0xFF);
			byte[] record = { 0, 1, 1, 1, 0, 0, 3, '1', '3', '0' };
			System.arraycopy(record, 0, page1, at, record.length);
		}
		page1[302] = 5;
		page1[303] = 7;
		put(page1, 344, "123456");
		page1[350] = (byte) 0xFF;
		byte[] clock = { 0x26, 0x12, 0x16, 0x10, 0x30, 0x00 };
		System.arraycopy(clock, 0, page1, 351, clock.length);
		page1[357] = 2;
		page1[359] = 1;
		page1[360] = 3;
		page1[361] = 5;
		page1[370] = 12;
		page1[372] = 0x14;
		page1[373] = 1;
		page1[374] = 75;
		page1[380] = 1;
		put(page2, 0, "cmnet");
		put(page2, 30, "127.0.0.1");
		put(page2, 60, "7000");
		put(page2, 65, "123456");
		page2[98] = '0';
		armRecords.clear();
		armRecords.add(new byte[] { 0x26, 0x12, 0x15, 0x08, 0x30, 0, 0 });
		armRecords.add(new byte[] { 0x26, 0x12, 0x15, 0x18, 0x05, 1, 0 });
		alarmRecords.clear();
		alarmRecords.add(new byte[] { 0x26, 0x12, 0x14, 0x22, 0x41, 3 });
	}

	public void stop() {
		udp.close();
		try {
			tcp.close();
			synchronized (clients) {
				for (Socket client : clients) {
					client.close();
				}
			}
		} catch (IOException e) {
			log("close: " + e);
		}
	}

	private void serveModule() {
		byte[] buffer = new byte[256];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				String reply = module(text.trim());
				if (reply != null) {
					byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
					udp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				if (!udp.isClosed()) {
					log("module: " + e);
				}
			}
		}
	}

	/** The module's answer to one datagram, or null for none. */
	private synchronized String module(String text) {
		received.add(text);
		log("module <- " + text);
		if (text.equals(PROBE)) {
			return address + "," + MAC + ",HF-A11";
		}
		if (text.equals("+ok")) {
			commandMode = true;
			return null;
		}
		if (!commandMode || !text.startsWith("AT+")) {
			return null;
		}
		if (text.startsWith("AT+WMODE=") || text.startsWith("AT+WSSSID=") || text.startsWith("AT+WSKEY=")) {
			log("module set " + text.substring(3));
		} else if (text.equals("AT+Z")) {
			commandMode = false;
			log("module restarts");
			sendToHostClients("+WIFIREBOOT:1\r\n");
		}
		return "+ok\r\n\r\n";
	}

	private void serveHost() {
		while (!tcp.isClosed()) {
			try {
				final Socket client = tcp.accept();
				clients.add(client);
				start(new Runnable() {
					public void run() {
						serveClient(client);
					}
				});
			} catch (IOException e) {
				if (!tcp.isClosed()) {
					log("host: " + e);
				}
			}
		}
	}

	private void serveClient(Socket client) {
		StringBuilder line = new StringBuilder();
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			int c;
			while ((c = in.read()) >= 0) {
				if (c != '\n') {
					line.append((char) c);
					continue;
				}
				String command = line.toString().trim();
				line.setLength(0);
				if (command.length() > 0) {
					byte[] reply = host(command);
					synchronized (out) {
						out.write(reply);
						out.flush();
					}
				}
			}
		} catch (IOException e) {
			if (!tcp.isClosed()) {
				log("client: " + e);
			}
		} finally {
			clients.remove(client);
		}
	}

	/** The host's answer to one command line. */
	synchronized byte[] host(String command) {
		received.add(command);
		log("host <- " + command);
		int equals = command.indexOf('=');
		String name = command.startsWith("ATS") ? "ATS" : command.substring(3, equals < 0 ? command.length() : equals);
		String value = equals < 0 ? "" : command.substring(equals + 1);
		if (name.equals("PAGE")) {
			return concat(text("+PAGE" + value + ":"), value.equals("1") ? page1 : page2);
		} else if (name.equals("ARMHIS") || name.equals("ALARMHIS")) {
			List<byte[]> records = name.equals("ARMHIS") ? armRecords : alarmRecords;
			int page = Integer.parseInt(value);
			List<byte[]> shown = records.subList(Math.min(records.size(), (page - 1) * 50),
					Math.min(records.size(), page * 50));
			byte[] frame = concat(text("+" + name + ":" + page), new byte[] { (byte) shown.size() });
			for (byte[] record : shown) {
				frame = concat(frame, record);
			}
			return frame;
		} else if (name.equals("SENSORS?")) {
			return text("+SENSORS:" + sensors() + "\r\n");
		} else if (name.equals("ADDSENSOR") || name.equals("DELSENSOR") || name.equals("QRCODE")) {
			pairSensor(Integer.parseInt(value.split(",")[0]), !name.equals("DELSENSOR"));
			return text("+" + name + ":" + sensors() + "\r\n");
		} else if (name.equals("FACTORY")) {
			reset();
		}
		try {
			apply(name, value);
		} catch (RuntimeException e) {
			log("not kept: " + command + " (" + e + ")");
		}
		return text("+" + name + ":" + value + "\r\n");
	}

	/** Keeps what a setting command changes in the images the status pages are built from. */
	private void apply(String name, String value) {
		String[] fields = value.split(",");
		for (String setting : BYTE_SETTINGS) {
			if (setting.startsWith(name + ":")) {
				page1[Integer.parseInt(setting.substring(name.length() + 1))] = (byte) Integer.parseInt(fields[0]);
			}
		}
		if (name.equals("RELAY") && Integer.parseInt(fields[0]) < 9) {
			int bit = 1 << (Integer.parseInt(fields[0]) - 1);
			page1[3] = (byte) (fields[1].equals("1") ? page1[3] | bit : page1[3] & ~bit);
		} else if (name.equals("ADMIN")) {
			put(page1, 344, fields[0]);
			page1[350] = (byte) Integer.parseInt(fields[1], 16);
		} else if (name.equals("APN")) {
			put(page2, 0, value);
		} else if (name.equals("SERVER")) {
			put(page2, 30, fields[0]);
			put(page2, 60, fields[1]);
			put(page2, 65, fields[2]);
		} else if (name.equals("WANN")) {
			page2[98] = (byte) fields[0].charAt(0);
			put(page2, 99, fields[1]);
			put(page2, 115, fields[2]);
			put(page2, 131, fields[3]);
		}
	}

	/**
	 * Remotes 1..16 are the bits of bytes 196-197, sensors 17..80 eight a zone in the byte before
	 * each zone's record; a cleared bit is a paired one.
	 */
	private void pairSensor(int number, boolean paired) {
		int at = number <= 16 ? (number <= 8 ? 197 : 196) : ((number - 1) / 8 - 1) * 11 + 203;
		int bit = 1 << ((number - 1) % 8);
		page1[at] = (byte) (paired ? page1[at] & ~bit : page1[at] | bit);
	}

	private String sensors() {
		StringBuilder fields = new StringBuilder(String.format("%02X%02X", page1[196], page1[197]));
		for (int zone = 1; zone <= 8; zone++) {
			fields.append(String.format(",%02X", page1[zone * 11 + 203]));
		}
		return fields.toString();
	}

	private void sendToHostClients(String line) {
		synchronized (clients) {
			for (Socket client : clients) {
				try {
					client.getOutputStream().write(text(line));
				} catch (IOException e) {
					log("push: " + e);
				}
			}
		}
	}

	private static void put(byte[] image, int at, String text) {
		byte[] bytes = text(text);
		System.arraycopy(bytes, 0, image, at, bytes.length);
		if (at + bytes.length < image.length) {
			image[at + bytes.length] = 0;
		}
	}

	private static byte[] text(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] both = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}

	private static void start(Runnable job) {
		Thread thread = new Thread(job, "device-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private void log(String message) {
		System.out.println("[stand-in " + address + "] " + message);
	}
}
