// Stands in for the taxi dispatch server: listens on localhost for the app's dispatch link.
package stubs.dispatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A plain dispatch server for one fleet on this machine: it answers the app's power-up with a
 * terminal config, signs on the one driver it was started with, keeps zone queues for bookings and
 * sends job offers, bids, cancels, texts, status requests and its zones' fares and taxis typed on
 * standard input or read from a script. Commands go to the app that connected last.
 *
 * <pre>java -cp target/classes stubs.dispatch.DispatchServer [port [driverId pin [script]]]</pre>
 */
public final class DispatchServer {
	static final String HELP = "commands: offer [#<fare>] <pickup>[ > <destination>] | cancel [<job>] [<reason>] | text <message> | "
			+ "alert <message> | bid <zone> <text> | broadcast | status [gps] | form <number> <type> <title> | <data type> <fill> <length> <title> ... | command logs|config|content|software|gps ... | ping | crc on|off | list | sleep <ms> | help | quit";

	private final String driverId, pin;
	volatile boolean crc = false;
	/** Connected apps, the last connected last; commands go to that one. */
	private final List<Session> sessions = new ArrayList<>();
	/** Zone → vehicles booked in it, first come first. */
	private final Map<Integer, List<Integer>> queues = new TreeMap<>();
	/** Vehicle → zone it last booked into, kept while out of the car. */
	private final Map<Integer, Integer> lastZone = new HashMap<>();
	/** Vehicle → driver signed on in it. */
	private final Map<Integer, String> drivers = new HashMap<>();
	/** Job number → what became of it. */
	private final Map<Long, String> jobs = new LinkedHashMap<>();
	/** Bid number → its zone, while no vehicle has won it: the fares waiting in each zone. */
	private final Map<Long, Integer> openBids = new LinkedHashMap<>();
	/** Bid number → the vehicle that won it. */
	private final Map<Long, Integer> wonBids = new HashMap<>();
	private long nextBid = 1;
	private long nextJob = 1001;

	DispatchServer(String driverId, String pin) {
		this.driverId = driverId;
		this.pin = pin;
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 || args.length > 4 || (args.length > 0 && !args[0].matches("\\d+"))) {
			System.err.println("usage: DispatchServer [port [driverId pin [script]]]");
			System.exit(2);
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
		DispatchServer server = new DispatchServer(args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
		ServerSocket listener = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		server.print("dispatch listening on " + listener.getLocalSocketAddress()
				+ (server.driverId != null ? ", driver " + server.driverId : ", no driver registered"));
		server.print(HELP);
		Thread input = new Thread(() -> server.readStdin(), "stdin");
		input.setDaemon(true);
		input.start();
		if (args.length > 3) {
			Thread script = new Thread(() -> server.runScript(args[3]), "script");
			script.setDaemon(true);
			script.start();
		}
		while (true) {
			Socket socket = listener.accept();
			Session session = new Session(server, socket);
			synchronized (server) { server.sessions.add(session); }
			server.print("app connected from " + socket.getRemoteSocketAddress());
			new Thread(session, "app " + socket.getPort()).start();
		}
	}

	private synchronized Session current() {
		return sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
	}

	/** One line on standard output; not synchronized on the server, whose lock is held while sending. */
	void print(String line) {
		System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + line);
	}

	synchronized void closed(Session session) {
		sessions.remove(session);
		print("app disconnected (vehicle " + session.vehicleId + ")");
	}

	// ---- decisions on what the app sends ----

	/** Returns null to approve, else the reason for the denial. */
	synchronized String signOn(int vehicle, String id, String pin) {
		if (driverId == null) return "No driver is registered";
		if (!driverId.equals(id)) return "Unknown driver " + id;
		if (!this.pin.equals(pin)) return "Wrong PIN";
		for (Map.Entry<Integer, String> d : drivers.entrySet())
			if (d.getValue().equals(id) && d.getKey() != vehicle) return "Driver " + id + " is signed on in vehicle " + d.getKey();
		drivers.put(vehicle, id);
		return null;
	}

	/** A login form (type 6) signs on when one field holds the driver id and a later one the PIN. */
	String formSignOn(int vehicle, String[] values) {
		for (int i = 0; i < values.length; i++)
			if (values[i].equals(driverId))
				for (int j = i + 1; j < values.length; j++)
					if (values[j].equals(pin)) return signOn(vehicle, values[i], values[j]);
		return values.length > 0 ? signOn(vehicle, values[0], values.length > 1 ? values[1] : "") : "No driver id";
	}

	/**
	 * Zones 0 (leave the queue), 990 (log off), 999 (out of car), 998 (back in the car) and 1000
	 * (auto book) are codes; the last two rejoin the zone booked before. Any other zone puts the
	 * vehicle at the end of its queue; the answer is its place there.
	 */
	synchronized void book(Session s, int vehicle, int zone) throws IOException {
		switch (zone) {
		case 0:
			leaveQueue(vehicle);
			s.sendZonePosition(0, 0);
			return;
		case 990:
			leaveQueue(vehicle);
			lastZone.remove(vehicle);
			String driver = drivers.remove(vehicle);
			s.sendMessageResponse(0, 2, 0, driver != null ? "Driver " + driver + " signed off" : "Signed off", "");
			return;
		case 999:
			leaveQueue(vehicle);
			s.sendZonePosition(999, 0);
			return;
		case 998:
		case 1000:
			Integer last = lastZone.get(vehicle);
			if (last == null) {
				s.sendZonePosition(0, 0);
				return;
			}
			zone = last;
			break;
		}
		if (!queues.getOrDefault(zone, new ArrayList<>()).contains(vehicle)) {
			leaveQueue(vehicle);
			queues.computeIfAbsent(zone, z -> new ArrayList<>()).add(vehicle);
		}
		List<Integer> queue = queues.get(zone);
		lastZone.put(vehicle, zone);
		s.sendZonePosition(zone, queue.indexOf(vehicle) + 1);
	}

	private void leaveQueue(int vehicle) {
		for (List<Integer> queue : queues.values()) queue.remove(Integer.valueOf(vehicle));
		queues.values().removeIf(List::isEmpty);
	}

	/** Records the app's answer to an offer; returns a remark when it does not fit the job's state. */
	synchronized String jobAnswered(long job, String answer) {
		String state = jobs.get(job);
		if (state == null) return "no such job was offered";
		jobs.put(job, answer);
		return state.equals("offered") ? null : "answered after it was " + state;
	}

	/** Records the app's answer to a bid: the first vehicle to accept wins it. Returns what became of the bid, if anything. */
	synchronized String bidAnswered(int vehicle, long bid, String answer) {
		if (!answer.equals("accepted")) return null;
		if (wonBids.containsKey(bid)) return "answered after vehicle " + wonBids.get(bid) + " won it";
		if (openBids.remove(bid) == null) return "no such bid was offered";
		wonBids.put(bid, vehicle);
		return "won by vehicle " + vehicle;
	}

	/** Zone → count: the open bids in each zone (fares), or the vehicles in each queue (taxis). */
	synchronized Map<Integer, Integer> zoneCounts(boolean fares) {
		Map<Integer, Integer> counts = new TreeMap<>();
		if (fares)
			for (int zone : openBids.values()) counts.merge(zone, 1, Integer::sum);
		else
			for (Map.Entry<Integer, List<Integer>> q : queues.entrySet()) counts.put(q.getKey(), q.getValue().size());
		return counts;
	}

	// ---- commands ----

	private void readStdin() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
			String line;
			while ((line = in.readLine()) != null) command(line.trim(), false);
		} catch (IOException e) {
			print("stdin: " + e.getMessage());
		}
	}

	/** Runs a script's lines in order; a line that needs the app waits until one is connected. */
	private void runScript(String path) {
		try {
			for (String line : Files.readAllLines(Paths.get(path))) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				print("script: " + line);
				command(line, true);
			}
			print("script done");
		} catch (IOException e) {
			print("script: " + e.getMessage());
		}
	}

	private void command(String line, boolean wait) {
		String[] words = line.split("\\s+", 2);
		String verb = words[0].toLowerCase(), rest = words.length > 1 ? words[1].trim() : "";
		try {
			switch (verb) {
			case "": return;
			case "help": print(HELP); return;
			case "quit": System.exit(0); return;
			case "sleep": Thread.sleep(Long.parseLong(rest)); return;
			case "crc": crc = rest.equalsIgnoreCase("on"); print("CRC on sent frames " + (crc ? "on" : "off")); return;
			case "list": list(); return;
			}
			Session s = current();
			while (s == null && wait) {
				Thread.sleep(200);
				s = current();
			}
			if (s == null) {
				print("no app connected");
				return;
			}
			switch (verb) {
			case "offer": {
				if (rest.isEmpty()) { print("offer [#<fare>] <pickup>[ > <destination>]"); return; }
				long job = 0;
				if (rest.matches("#\\d+\\s.*")) { // offer #<fare> ...: a fare the fleet's service API lists, by its number
					job = Long.parseLong(rest.substring(1, rest.indexOf(' ')));
					rest = rest.substring(rest.indexOf(' ') + 1).trim();
				}
				String[] parts = rest.split(">", 2);
				synchronized (this) { job = job > 0 ? job : nextJob++; jobs.put(job, "offered"); }
				s.sendJobOffer(job, parts[0].trim(), parts.length > 1 ? parts[1].trim() : "");
				return;
			}
			case "shared": { // shared <pickup> @lat,lon > <drop-off> @lat,lon | <passenger>, <phone> | ...: a shared ride, taken beside the current job
				String[] parts = rest.split("\\s*\\|\\s*");
				String[] stops = parts[0].split(">", 2);
				long job;
				synchronized (this) { job = nextJob++; jobs.put(job, "offered"); }
				s.sendSharedRide(job, stops[0].trim(), stops[1].trim(), java.util.Arrays.copyOfRange(parts, 1, parts.length));
				return;
			}
			case "bid": { // bid <zone> <text>: a zone bid on a fare, open until a vehicle accepts it
				String[] w = rest.split("\\s+", 2);
				int zone = Integer.parseInt(w[0]);
				long bid;
				synchronized (this) { bid = nextBid++; openBids.put(bid, zone); }
				s.sendBidOffer(bid, zone, w.length > 1 ? w[1] : "");
				return;
			}
			case "broadcast": // the fares (open bids) and taxis (queued vehicles) of each zone
				s.sendBroadcast(1, 'F', zoneCounts(true));
				s.sendBroadcast(2, 'T', zoneCounts(false));
				return;
			case "cancel": cancel(s, rest); return;
			case "text": s.sendText(0x01, rest); return;
			case "alert": s.sendText(0x81, rest); return;
			case "status": s.sendStatusRequest(rest.equalsIgnoreCase("gps") ? 0x80 : 0x00); return;
			case "ping": s.sendPing(); return;
			case "form": { // form <number> <type> <title> | <data type> <fill> <length> <title> | ...
				String[] parts = rest.split("\\s*\\|\\s*");
				String[] head = parts[0].split("\\s+", 3);
				String[][] fields = new String[parts.length - 1][];
				for (int i = 1; i < parts.length; i++)
					fields[i - 1] = parts[i].split("\\s+", 4);
				s.sendForm(Integer.parseInt(head[0]), Integer.parseInt(head[1]), head.length > 2 ? head[2] : "", fields);
				return;
			}
			case "command": { // command logs|config|content|software|gps ...: one flag each
				int flags = 0;
				for (String w : rest.toLowerCase().split("\\s+"))
					flags |= w.equals("config") ? 0x80 : w.equals("software") ? 0x40 : w.equals("content") ? 0x20
							: w.equals("gps") ? 0x04 : w.equals("logs") ? 0x02 : 0;
				s.sendCommand(flags);
				return;
			}
			default: print("unknown command '" + verb + "'; " + HELP);
			}
		} catch (IOException e) {
			print("send failed: " + e.getMessage());
		} catch (InterruptedException | NumberFormatException e) {
			print("bad command '" + line + "': " + e);
		}
	}

	/** cancel [job] [reason]: without a job number, the last job still open. */
	private void cancel(Session s, String rest) throws IOException {
		String[] words = rest.split("\\s+", 2);
		long job = -1;
		String reason = rest;
		if (words[0].matches("\\d+")) {
			job = Long.parseLong(words[0]);
			reason = words.length > 1 ? words[1] : "";
		}
		synchronized (this) {
			if (job < 0)
				for (Map.Entry<Long, String> j : jobs.entrySet())
					if (j.getValue().equals("offered") || j.getValue().startsWith("accepted")) job = j.getKey();
			String state = jobs.get(job);
			if (state == null || !(state.equals("offered") || state.startsWith("accepted"))) {
				print(job < 0 ? "no open job to cancel" : "job " + job + " is " + (state == null ? "unknown" : state));
				return;
			}
			jobs.put(job, "cancelled");
		}
		s.sendJobCancel(job, reason.isEmpty() ? "Cancelled by dispatch" : reason);
	}

	private synchronized void list() {
		print("drivers " + drivers + ", zone queues " + queues + ", last zones " + lastZone + ", jobs " + jobs + ", open bids " + openBids + ", won bids " + wonBids);
	}
}
