// Stands in for the GPS feed host: listens on localhost UDP for the app's state and position reports.
package stubs.gpsfeed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

/**
 * A plain GPS feed host on this machine: prints one line per packet the app sends (state, driver,
 * zone, job, meter, position), acknowledges those that ask for it, and sends a status request
 * (type 0x80) to the app that sent last when "status" is typed on standard input.
 *
 * <pre>java -cp target/classes stubs.gpsfeed.FeedServer [port]</pre>
 * The port defaults to 5000, the one in the app's default res/raw/gpsfeedcfg.xml.
 */
public final class FeedServer {
	static final String HELP = "commands: status | help | quit";
	static final int DEFAULT_PORT = 5000;

	private final DatagramSocket socket;
	/** The app that sent last, and the ids it sent with. */
	private SocketAddress app;
	private FeedPacket lastFrom;
	private int nextModulo = 1;
	/** Modulo of the status request not yet acknowledged, or -1. */
	private int pending = -1;

	FeedServer(DatagramSocket socket) {
		this.socket = socket;
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 1 || (args.length == 1 && !args[0].matches("\\d+"))) {
			System.err.println("usage: FeedServer [port]");
			System.exit(2);
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		FeedServer server = new FeedServer(socket);
		print("GPS feed host listening on udp " + socket.getLocalSocketAddress());
		print(HELP);
		Thread input = new Thread(server::readStdin, "stdin");
		input.setDaemon(true);
		input.start();
		server.receive();
	}

	static void print(String line) {
		System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + line);
	}

	private void receive() throws IOException {
		byte[] buf = new byte[4096];
		DatagramPacket dp = new DatagramPacket(buf, buf.length);
		while (true) {
			dp.setLength(buf.length);
			socket.receive(dp);
			for (byte[] raw : FeedPacket.unframe(dp.getData(), dp.getLength())) {
				FeedPacket p;
				try {
					p = FeedPacket.parse(raw);
				} catch (IllegalArgumentException e) {
					print("from " + dp.getSocketAddress() + ": bad packet, " + e.getMessage());
					continue;
				}
				handle(p, dp.getSocketAddress());
			}
		}
	}

	private synchronized void handle(FeedPacket p, SocketAddress from) throws IOException {
		app = from;
		print("from " + from + ": " + p.describe());
		if (p.ack() || p.nak()) {
			if (p.modulo == pending) {
				print("status request #" + pending + (p.ack() ? " acknowledged" : " refused"));
				pending = -1;
			}
			return;
		}
		lastFrom = p;
		if (p.ackRequired()) {
			send(p.ackFor());
			print("acknowledged #" + p.modulo);
		}
	}

	private void send(FeedPacket p) throws IOException {
		byte[] b = p.encode();
		socket.send(new DatagramPacket(b, b.length, app));
	}

	/** A status request: no body, the ids the app last sent, and an empty GPS block (fix 0). */
	private synchronized void sendStatusRequest() throws IOException {
		if (app == null || lastFrom == null) {
			print("no app has reported yet; nowhere to send");
			return;
		}
		FeedPacket r = new FeedPacket();
		r.modulo = nextModulo;
		nextModulo = (nextModulo + 1) % 65535;
		r.flags = FeedPacket.F_DEFAULT | FeedPacket.F_ACK_REQ;
		r.type = FeedPacket.T_STATUS_REQ;
		r.vehicle = lastFrom.vehicle;
		r.fleet = lastFrom.fleet;
		r.company = lastFrom.company;
		r.unique = lastFrom.unique;
		r.setTimeNow();
		send(r);
		pending = r.modulo;
		print("sent status request #" + r.modulo + " to " + app);
	}

	private void readStdin() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) continue;
				switch (line.toLowerCase()) {
				case "status":
					sendStatusRequest();
					break;
				case "help":
					print(HELP);
					break;
				case "quit":
					print("bye");
					System.exit(0);
					break;
				default:
					print("unknown command: " + line + "; " + HELP);
				}
			}
		} catch (IOException e) {
			print("stdin: " + e);
		}
	}
}
