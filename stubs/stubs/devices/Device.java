// The socket plumbing the device stand-ins share: one TCP listener on localhost, one link at a time.
package stubs.devices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

/**
 * A device on this machine that the app reaches over TCP (its Bluetooth link's twin): it takes
 * one connection at a time, hands each read to received() and sends what the subclass answers.
 * Lines typed on standard input go to typed(). start() runs it on threads of its own (as the
 * tests do); serve() runs it in the foreground (as main does).
 */
public abstract class Device {
	protected final ServerSocket server;
	private volatile OutputStream out;
	private volatile Socket link;

	protected Device(int port) throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Bytes read from the app. */
	protected abstract void received(byte[] data, int count) throws IOException;

	/** A command line typed on standard input; unknown ones are said so. */
	public void typed(String line) throws IOException {
		print("unknown command '" + line + "'");
	}

	/** The app connected. */
	protected void connected() throws IOException {
	}

	/** Called every second while the stand-in runs: a meter reports its running fare here. */
	protected void tick() throws IOException {
	}

	/**
	 * STX, cmd, one more byte, data, then the XOR of all bytes before it and ETX: the frame of the
	 * Centrodyne and the Pulsar 3x80 meters, which differ in the byte after cmd.
	 */
	static byte[] bccFrame(char cmd, int second, String data) {
		byte[] f = new byte[data.length() + 5];
		f[0] = 2;
		f[1] = (byte) cmd;
		f[2] = (byte) second;
		for (int i = 0; i < data.length(); i++)
			f[3 + i] = (byte) data.charAt(i);
		for (int i = 0; i < f.length - 2; i++)
			f[f.length - 2] ^= f[i];
		f[f.length - 1] = 3;
		return f;
	}

	public boolean isLinked() {
		return out != null;
	}

	public synchronized void send(byte[] data) throws IOException {
		OutputStream o = out;
		if (o == null) {
			print("not linked, dropped " + data.length + " byte(s)");
			return;
		}
		o.write(data);
		o.flush();
	}

	/** Accepts and reads links until the listener is closed; ticks each second meanwhile. */
	public void serve() {
		Thread ticker = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Thread.sleep(1000);
					synchronized (this) {
						tick();
					}
				} catch (InterruptedException | IOException e) {
					print("tick: " + e.getMessage());
				}
			}
		}, getClass().getSimpleName() + " ticks");
		ticker.setDaemon(true);
		ticker.start();
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				link = s;
				out = s.getOutputStream();
				print("linked from " + s.getRemoteSocketAddress());
				connected();
				InputStream in = s.getInputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) >= 0; )
					received(buf, n);
				print("link closed");
			} catch (IOException e) {
				if (!server.isClosed())
					print("link lost: " + e.getMessage());
			} finally {
				out = null;
				link = null;
			}
		}
	}

	public Device start() {
		Thread t = new Thread(this::serve, getClass().getSimpleName());
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void close() throws IOException {
		server.close();
		Socket s = link;
		if (s != null)
			s.close();
	}

	/** Runs a stand-in from its main: listening line, then input lines as commands. */
	static void run(Device d, String what, String help) {
		print(what + " listening on " + d.server.getLocalSocketAddress());
		print(help);
		Thread input = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
				for (String line; (line = in.readLine()) != null; )
					if (line.trim().equals("help"))
						print(help);
					else if (!line.trim().isEmpty())
						d.typed(line.trim());
			} catch (IOException e) {
				print("input: " + e.getMessage());
			}
		}, "stdin");
		input.setDaemon(true);
		input.start();
		d.serve();
	}

	static int port(String[] args, int def) {
		return args.length > 0 ? Integer.parseInt(args[0]) : def;
	}

	public static void print(String line) {
		System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + line);
	}

	/** Bytes as text, controls in hex: "<02>c<00>..." */
	static String show(byte[] b, int from, int to) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < to; i++) {
			int c = b[i] & 0xFF;
			s.append(c >= 0x20 && c < 0x7F ? String.valueOf((char) c) : String.format("<%02X>", c));
		}
		return s.toString();
	}
}
