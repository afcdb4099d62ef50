// Stands in for the taxi dispatch server: one connected app, the packets it sends and the answers.
package stubs.dispatch;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the app's frames, acks those that ask for it, prints each packet on one line and answers
 * power-up, sign-on, booking and voice requests (a grant that keys the mic). App frames carry the
 * app's packet wrapper: vehicle id u16, type, status, payload length u16, payload, GPS block
 * (status 0x80), six time bytes, extended data (status 0x02). Server packets are type, flags 0x00,
 * length u16, data.
 */
final class Session implements Runnable {
	private static final long ACK_WAIT_MS = 10000;
	private static final String[] OUT_NAMES = { "?", "MDT Configuration", "Form Data", "Job Response",
			"Bid Response", "Book Request", "General Request", "Meter Event", "Status Response", "Voice Request",
			"Emergency", "Version Details", "System Event", "Meter Stats", "General Ext Request", "Sign On",
			"Pay Complete", "Extended Form Data", "?", "Trip Report", "MDT Info", "?", "Text Message" };
	/** Seconds a voice request's grant keys the unit's mic for. */
	private static final int VOICE_GRANT_S = 5;
	private static final String[] JOB_ANSWERS = { "accepted", "rejected", "timed out", "not acknowledged" };

	private final DispatchServer server;
	private final Socket socket;
	private final OutputStream out;
	private final Timer timer = new Timer(true);
	/** Mod counts of server frames still waiting for the app's 'A', with what they carried. */
	private final Map<Integer, String> unacked = new ConcurrentHashMap<>();
	int vehicleId = 0;
	private int txMod = 0;
	private int lastRxMod = -1;
	private byte[] lastRxPayload;
	private int pingData = 0;

	// The frame being handled: what heads its line, its slips, its ack still to send.
	private String head, tail, notes;
	private int ackMod;
	private PacketReader pkt;

	Session(DispatchServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		this.out = socket.getOutputStream();
	}

	public void run() {
		try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
			Frame f;
			while ((f = Frame.read(in)) != null) handle(f);
		} catch (IOException e) {
			server.print("connection error: " + e.getMessage());
		} finally {
			timer.cancel();
			try { socket.close(); } catch (IOException e) { }
			server.closed(this);
		}
	}

	private void handle(Frame f) throws IOException {
		notes = f.notes;
		if ((f.flags & Frame.F_DIR) == 0) notes += "direction bit 0x08 clear; ";
		head = "mod " + f.mod;
		tail = "";
		pkt = null;
		if (f.fault != null) {
			server.print("<- dropped frame: " + f.fault + (notes.isEmpty() ? "" : "  [" + notes + "]"));
			return;
		}
		ackMod = (f.flags & Frame.F_ACK) != 0 ? f.mod : -1;
		int retry = f.flags & Frame.F_RETRY;
		// The app may send every frame with mod 0, so a retry is a duplicate only if it repeats the bytes too.
		boolean duplicate = retry != 0 && f.mod == lastRxMod && Arrays.equals(f.payload, lastRxPayload);
		lastRxMod = f.mod;
		lastRxPayload = f.payload;
		PacketReader in = new PacketReader(f.payload);
		try {
			if (duplicate) received("retry " + retry + " of a frame already handled, ignored");
			else if ((f.flags & Frame.F_LINK) != 0) link(in);
			else data(in);
		} catch (IllegalStateException e) {
			received(PacketReader.hex(f.payload) + "  UNREADABLE: " + e.getMessage());
		}
	}

	/** Prints the received line, then sends the ack the frame asked for. */
	private void received(String desc) throws IOException {
		if (pkt != null && pkt.left() > 0) notes += pkt.left() + " payload byte(s) not read; ";
		server.print("<- " + head + " " + desc + tail + (ackMod >= 0 ? " +ack" : "")
				+ (notes.isEmpty() ? "" : "  [" + notes.trim() + "]"));
		if (ackMod >= 0) {
			write(new Frame(Frame.F_LINK | crcFlag(), ackMod, new PacketWriter().u8('A').u8(ackMod).u16(vehicleId).toBytes()));
			ackMod = -1;
		}
	}

	private void link(PacketReader in) throws IOException {
		int type = in.u8();
		head = "link " + head;
		pkt = in;
		switch (type) {
		case 'A': {
			int mod = in.u8();
			if (in.left() >= 2) in.u16();
			String what = unacked.remove(mod);
			received("ack of mod " + mod + (what != null ? " (" + what + ")" : ", nothing sent with that mod waits for one"));
			break;
		}
		case 'P': {
			int veh = in.u16(), data = in.u16();
			received("ping from vehicle " + veh + " data " + data);
			write(new Frame(Frame.F_LINK | crcFlag(), 0, new PacketWriter().u8('R').u16(veh).u16(data).toBytes()));
			break;
		}
		case 'R': {
			int veh = in.u16(), data = in.u16();
			received("ping reply from vehicle " + veh + " data " + data);
			break;
		}
		default:
			received("link message '" + (char) type + "' " + PacketReader.hex(in.take(in.left())));
		}
	}

	private void data(PacketReader in) throws IOException {
		int veh = in.u16(), type = in.u8(), status = in.u8(), len = in.u16();
		pkt = new PacketReader(in.take(len));
		StringBuilder t = new StringBuilder();
		if ((status & 0x80) != 0) {
			int fix = in.u8();
			t.append(String.format(" | gps 0x%02X %.5f,%.5f", fix, in.f32le(), in.f32le()));
			if ((fix & 0x80) != 0) t.append(String.format(" %d km/h %d deg at mmss %04d", in.u8(), in.u16(), in.u16()));
		}
		t.append(String.format(" | sent %02d-%02d-%02d %02d:%02d:%02d", in.u8(), in.u8(), in.u8(), in.u8(), in.u8(), in.u8()));
		if ((status & 0x02) != 0) {
			int carry = in.u8();
			in.u8();
			if ((carry & 0x01) != 0) t.append(" job ").append(in.u32());
			if ((carry & 0x08) != 0) t.append(" odometer ").append(in.u32());
			if ((carry & 0x20) != 0) t.append(" meter ").append(in.u32());
		}
		if ((status & 0x05) != 0x05) notes += String.format("status 0x%02X lacks bits 0x05; ", status);
		if (in.left() > 0) notes += in.left() + " byte(s) after the time/extended data; ";
		vehicleId = veh;
		head = "veh " + veh + " " + head;
		tail = t.toString();
		PacketReader p = pkt;
		String name = type < OUT_NAMES.length ? OUT_NAMES[type] : "Type 0x" + Integer.toHexString(type);
		switch (type) {
		case 0x01: {
			int fl = p.u8();
			String ver = p.chars(3), ready = p.chars(3);
			int meter = p.u8(), tz = p.u8();
			int[] counts = new int[12];
			for (int i = 0; i < 12; i++) counts[i] = p.u16();
			String os = (fl & 0x04) != 0 ? p.cstr() : "", ext = (fl & 0x02) != 0 ? p.cstr() : "";
			String meterInfo = (fl & 0x01) != 0 ? p.cstr() : "";
			String key = (fl & 0x08) != 0 ? " key version " + p.u16() : "";
			String taxiLinQ = (fl & 0x20) != 0 ? " TaxiLinQ '" + p.cstr() + "'" : "";
			if (p.left() > 0) p.u8();
			received(String.format("%s (power-up)%s ver '%s' load '%s' meter %d tz %d forms %d crc 0x%04X os '%s' ext '%s' meter info '%s'%s%s",
					name, (fl & 0x80) != 0 ? " restored" : "", ver, ready, meter, tz, counts[0], counts[1], os, ext, meterInfo, key, taxiLinQ));
			sendTerminalConfig();
			break;
		}
		case 0x02: {
			int form = p.u8(), version = p.u8(), n = p.u8(), formType = p.u8();
			StringBuilder s = new StringBuilder();
			String[] values = new String[n];
			for (int i = 0; i < n; i++) {
				int dataType = p.u8();
				values[i] = p.chars(p.u8());
				s.append(String.format(" [%d:'%s']", dataType, values[i]));
			}
			received(String.format("%s form %d v%d type %d, %d field(s)%s", name, form, version, formType, n, s));
			if (formType == 6) signOn(server.formSignOn(veh, values));
			break;
		}
		case 0x03: {
			int fl = p.u8();
			long job = (fl & 0x80) != 0 ? p.u32() : -1;
			String eta = (fl & 0x50) != 0 ? " eta " + p.u16() : "";
			String reason = (fl & 0x20) != 0 ? " reason " + p.u8() : "";
			String answer = (fl & 0x07) < JOB_ANSWERS.length ? JOB_ANSWERS[fl & 0x07] : "answer " + (fl & 0x07);
			received(name + " job " + (job < 0 ? "(none)" : job) + " " + answer + eta + reason);
			String state = server.jobAnswered(job, answer + eta);
			if (state != null) server.print("   job " + job + ": " + state);
			break;
		}
		case 0x04: {
			long bid = p.u32();
			int fl = p.u8();
			String time = (fl & 0x01) != 0 ? " drive time " + p.u8() : "";
			String dist = (fl & 0x02) != 0 ? " distance " + p.u16() : "";
			String reason = (fl & 0x04) != 0 ? " reason " + p.u8() : "";
			String bidType = (fl & 0x08) != 0 ? " type " + p.u8() : "";
			String answer = (fl & 0x20) != 0 ? "rejected" : (fl & 0x40) != 0 ? "timed out" : "accepted";
			received(name + " bid " + bid + " " + answer + time + dist + reason + bidType);
			String state = server.bidAnswered(veh, bid, answer);
			if (state != null) server.print("   bid " + bid + ": " + state);
			break;
		}
		case 0x05: {
			int zone = p.u16();
			received(name + " zone " + zone);
			server.book(this, veh, zone);
			break;
		}
		case 0x06: {
			int req = p.u8(), value = p.u16();
			received(name + " " + requestName(req) + " (" + req + ") data " + value);
			break;
		}
		case 0x07: {
			int fl = p.u8(), meter = p.u8(), event = p.u8();
			long value = p.u32();
			String job = (fl & 0x40) != 0 ? " job " + p.u32() : "";
			String guid = (fl & 0x20) != 0 ? " guid '" + p.field() + "'" : "";
			received(String.format("%s event %d meter type %d data %d%s%s%s", name, event, meter, value,
					(fl & 0x80) != 0 ? " on job" : "", job, guid));
			break;
		}
		case 0x08: {
			int fl = p.u8(), zone = p.u16();
			received(String.format("%s zone %d mode %d%s%s%s%s", name, zone, (fl >> 4) & 3,
					(fl & 0x80) != 0 ? " EMERGENCY" : "", (fl & 0x40) != 0 ? " meter on" : "",
					(fl & 0x08) != 0 ? " extended-gps" : "", (fl & 0x01) != 0 ? " sync request" : ""));
			break;
		}
		case 0x09: {
			received(name + " reason " + p.u8());
			sendVoiceGrant(VOICE_GRANT_S, "Go ahead");
			break;
		}
		case 0x0C: {
			long id = (long) p.u16() << 16 | p.u16();
			received(String.format("%s id 0x%08X", name, id));
			break;
		}
		case 0x0F: {
			int fl = p.u8();
			String id = p.field(), pin = p.field();
			received(name + " driver '" + id + "'" + ((fl & 0x01) != 0 ? " pin " + pin.replaceAll(".", "*") : " no pin"));
			signOn(server.signOn(veh, id, pin));
			break;
		}
		case 0x10: {
			received(name + " " + len + " byte(s): " + PacketReader.hex(p.take(p.left())));
			sendMessageResponse(3, 0, 0, "Payment received", "");
			break;
		}
		case 0x14: {
			int fl = p.u8();
			String ver = p.field(), tz = p.field();
			int forms = p.u16();
			p.separator();
			String crc = p.field(), os = p.field(), meterType = p.field(), meterVer = p.field();
			int encrypt = p.u8();
			p.separator();
			String[] rest = new String[9];
			for (int i = 0; i < rest.length; i++) rest[i] = p.field();
			received(String.format("%s flags 0x%02X ver '%s' tz '%s' forms %d crc '%s' os '%s' meter %s '%s' encrypt %d "
					+ "TaxiLinQ '%s' modem '%s' '%s' imei '%s' modem ver '%s' phone '%s' uuid '%s' pos '%s' fleet '%s'",
					name, fl, ver, tz, forms, crc, os, meterType.isEmpty() ? "-" : "" + (int) meterType.charAt(0), meterVer,
					encrypt, rest[0], rest[1], rest[2], rest[3], rest[4], rest[5], rest[6], rest[7], rest[8]));
			break;
		}
		case 0x16: {
			int first = p.u8();
			p.separator();
			String dest = p.field(), text = p.field(), user = p.field(), msgId = p.field();
			if (first != 0) notes += "first field " + first + ", not 0; ";
			received(name + " to '" + dest + "' '" + text + "' user '" + user + "' msg id '" + msgId + "'");
			break;
		}
		default:
			received(name + " " + len + " byte(s): " + PacketReader.hex(p.take(p.left())));
		}
	}

	private void signOn(String refusal) throws IOException {
		if (refusal == null)
			sendMessageResponse(0, 0, 0, "Welcome", UUID.randomUUID().toString());
		else
			sendMessageResponse(0, 1, 1, refusal, "");
	}

	private static String requestName(int type) {
		switch (type) {
		case 9: return "query";
		case 11: return "update";
		case 12: return "cbook";
		case 13: return "noshow";
		case 14: return "xds cbook";
		case 15: return "xds bid";
		case 17: return "dbook";
		case 18: return "info";
		case 19: return "callout";
		case 20: return "code";
		case 30: return "bail";
		case 31: return "on scene";
		case 32: return "on board";
		case 33: case 34: return "arro";
		default: return "request";
		}
	}

	// ---- packets to the app ----

	/**
	 * Terminal config 0x01: no key-timer delays, job reject allowed, vehicle status 1 (idle),
	 * driver id by manual PIN (3), accept timer default, no GPS reporting, reference 0,0, no
	 * meter-off form; extended flags 0x00 (no encryption) and an unused scaling factor.
	 */
	void sendTerminalConfig() throws IOException {
		byte[] d = new PacketWriter().u8(0x00).u8(0x40).u8(1 << 6).u8(3 << 6).u8(0).u8(0).u8(0x00).u8(0x00)
				.u8(0).u8(0).u32(0).u32(0).u8(0).u8(0x00).u16(0).toBytes();
		sendData(0x01, d, "Term Configuration: vehicle status 1, driver id by PIN, no encryption, no GPS reporting");
	}

	void sendZonePosition(int zone, int position) throws IOException {
		sendData(0x07, new PacketWriter().u8(0).u16(zone).u8(position).toBytes(), "Zone Pos zone " + zone + " position " + position);
	}

	void sendMessageResponse(int type, int sub, int reason, String text, String shift) throws IOException {
		sendData(0x0D, new PacketWriter().u8(type).u8(sub).u16(reason).cstr(text).cstr(shift).toBytes(),
				"Msg Response type " + type + " sub " + sub + " reason " + reason + " '" + text + "' shift '" + shift + "'");
	}

	/** Job offer 0x04: flags 0x08 (job number appended), flags2 0, details tagged 0x17 pickup and 0x11 destination. */
	void sendJobOffer(long job, String pickup, String dest) throws IOException {
		// "<address> @lat,lon" appends the place's coordinates (flags 0x40 pick-up, 0x20 drop-off).
		String[] p = pickup.split("\\s*@", 2), d = dest.split("\\s*@", 2);
		pickup = p[0];
		dest = d[0];
		String details = "\u000E\u0017" + pickup + "\u000F" + (dest.isEmpty() ? "" : "\n\u000E\u0011" + dest + "\u000F");
		PacketWriter w = new PacketWriter().u8(0x08 | (p.length > 1 ? 0x40 : 0) | (d.length > 1 ? 0x20 : 0)).u8(0).cstr(details);
		for (String[] at : new String[][] { p, d })
			for (String v : at.length > 1 ? at[1].split(",") : new String[0])
				w.u32(Integer.reverseBytes(Float.floatToIntBits(Float.parseFloat(v.trim()))) & 0xFFFFFFFFL);
		sendData(0x04, w.u32(job).toBytes(), "Job Offer job " + job + " pickup '" + pickup + "' destination '" + dest
				+ "'" + (p.length > 1 ? " at " + p[1] : "") + (d.length > 1 ? " to " + d[1] : ""));
	}

	/**
	 * Detailed job offer 0x10 of a shared ride that may run beside the current job (flags: shared
	 * 0x800, multi-trip 0x1000, extended stops 0x200000, passengers 0x400000): fields ended by 0x03,
	 * 0x03, 0x05 and 0x10 in them sent as 0x10 and the byte XOR 0x80; sections ended by 0x05. Stop 0
	 * is the pick-up, stop 1 the drop-off; each passenger rides from 0 to 1.
	 */
	void sendSharedRide(long job, String pickup, String dropoff, String[] passengers) throws IOException {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		field(b, new PacketWriter().u32(0x800 | 0x1000 | 0x200000 | 0x400000).toBytes());
		field(b, new PacketWriter().u32(job).toBytes());
		String from = pickup.split("\\s*@")[0], to = dropoff.split("\\s*@")[0];
		String details = "\u000E\u0017" + from + "\u000F\n\u000E\u0011" + to + "\u000F\0"; // tagged as in sendJobOffer
		for (String f : new String[] { "", "", "", details, "Shared ride " + from, "", "", "", "", "", "" })
			field(b, f.getBytes(StandardCharsets.UTF_8));
		b.write(0x05);
		field(b, new PacketWriter().u16(2).toBytes());
		String[] stops = { pickup, dropoff };
		for (int i = 0; i < 2; i++) {
			String[] at = stops[i].split("\\s*@", 2), ll = at[1].split(",");
			field(b, at[0].getBytes(StandardCharsets.UTF_8));
			field(b, new byte[0]);
			for (String v : ll)
				field(b, new PacketWriter().u32(Integer.reverseBytes(Float.floatToIntBits(Float.parseFloat(v.trim()))) & 0xFFFFFFFFL).toBytes());
			field(b, new PacketWriter().u32(0).toBytes());
			field(b, new PacketWriter().u32(i).toBytes()); // type 0 pick-up, 1 drop-off
			field(b, new PacketWriter().u32(i).toBytes()); // stop id
			field(b, new byte[0]);
			field(b, new byte[0]);
		}
		b.write(0x05);
		field(b, new PacketWriter().u16(passengers.length).toBytes());
		for (int i = 0; i < passengers.length; i++) {
			String[] np = passengers[i].split("\\s*,\\s*", 2);
			field(b, new PacketWriter().u32(i + 1).toBytes());
			field(b, np[0].getBytes(StandardCharsets.UTF_8));
			field(b, (np.length > 1 ? np[1] : "").getBytes(StandardCharsets.UTF_8));
			field(b, new PacketWriter().u32(0).toBytes());
			field(b, new PacketWriter().u32(1).toBytes());
			field(b, new PacketWriter().u16(0).toBytes());
			field(b, new byte[0]);
			field(b, new byte[0]);
		}
		b.write(0x05);
		sendData(0x10, b.toByteArray(), "Detailed Job Offer job " + job + " shared ride '" + pickup + "' > '" + dropoff + "' passengers "
				+ Arrays.toString(passengers));
	}

	private static void field(java.io.ByteArrayOutputStream b, byte[] v) {
		for (byte x : v) {
			if (x == 0x03 || x == 0x05 || x == 0x10) {
				b.write(0x10);
				b.write(x ^ 0x80);
			} else
				b.write(x);
		}
		b.write(0x03);
	}

	/** Voice grant 0x0A: flags 0x80 granted, 0x40 mic keyed; channel tag 0, the seconds granted, text. */
	void sendVoiceGrant(int seconds, String text) throws IOException {
		sendData(0x0A, new PacketWriter().u8(0xC0).u8(0).u8(seconds).cstr(text).toBytes(),
				"Voice Grant mic keyed for " + seconds + " s '" + text + "'");
	}

	/** Bid offer 0x06: flags (type 1, a zone bid; 0x10 zone appended), spare, bid number, text, zone. */
	void sendBidOffer(long bid, int zone, String text) throws IOException {
		sendData(0x06, new PacketWriter().u8(0x10 | 1).u8(0).u32(bid).cstr(text).u16(zone).toBytes(),
				"Bid Offer bid " + bid + " zone " + zone + " '" + text + "'");
	}

	/** System broadcast 0x0E: flags (broadcast type 1 fares, 2 taxis), record count, then zone u16, count, type per zone. */
	void sendBroadcast(int type, char zoneType, Map<Integer, Integer> counts) throws IOException {
		PacketWriter w = new PacketWriter().u8(type).u8(counts.size());
		for (Map.Entry<Integer, Integer> c : counts.entrySet()) w.u16(c.getKey()).u8(c.getValue()).u8(zoneType);
		sendData(0x0E, w.toBytes(), "System Broadcast " + (type == 1 ? "fares" : "taxis") + " " + counts);
	}

	/** Job cancel 0x05: flags 0x80 (job number appended), reason, prompt tag 0, job number. */
	void sendJobCancel(long job, String reason) throws IOException {
		sendData(0x05, new PacketWriter().u8(0x80).cstr(reason).u8(0).u32(job).toBytes(), "Job Cancel job " + job + " '" + reason + "'");
	}

	/** Text message 0x03: flags (0x80 alert, source << 3, destination), text. */
	void sendText(int flags, String text) throws IOException {
		sendData(0x03, new PacketWriter().u8(flags).cstr(text).toBytes(), String.format("Text Msg flags 0x%02X '%s'", flags, text));
	}

	/**
	 * System config 0x02 sub 1, a form definition: number, version 1, flags 0, type, field count,
	 * title; each field's flag byte (0x20 required, data type in the low nibble), fill, length, title.
	 */
	void sendForm(int number, int type, String title, String[][] fields) throws IOException {
		PacketWriter w = new PacketWriter().u8(1).u8(number).u8(1).u8(0).u8(type).u8(fields.length).cstr(title);
		StringBuilder s = new StringBuilder();
		for (String[] f : fields) {
			w.u8(0x20 | (Integer.parseInt(f[0]) & 0x0F)).u8(Integer.parseInt(f[1])).u8(Integer.parseInt(f[2])).cstr(f[3]);
			s.append(" [").append(f[3]).append(" fill ").append(f[1]).append("]");
		}
		sendData(0x02, w.toBytes(), "Sys Config form " + number + " type " + type + " '" + title + "'" + s);
	}

	void sendStatusRequest(int flags) throws IOException {
		sendData(0x08, new PacketWriter().u8(flags).toBytes(), String.format("Status Request flags 0x%02X", flags));
	}

	void sendCommand(int flags) throws IOException {
		sendData(0x31, new PacketWriter().u8(flags).u8(0).toBytes(), String.format("Command flags 0x%02X", flags));
	}

	void sendPing() throws IOException {
		int data = pingData++ & 0xFFFF;
		server.print("-> link ping vehicle " + vehicleId + " data " + data);
		write(new Frame(Frame.F_LINK | crcFlag(), 0, new PacketWriter().u8('P').u16(vehicleId).u16(data).toBytes()));
	}

	/** Sends a data packet with ack expected; says so if no 'A' comes back in time. */
	private synchronized void sendData(int type, byte[] data, String desc) throws IOException {
		int mod = txMod;
		txMod = (txMod + 1) & 0xFF;
		unacked.put(mod, desc);
		server.print("-> mod " + mod + " " + desc);
		write(new Frame(Frame.F_ACK | crcFlag(), mod, new PacketWriter().u8(type).u8(0).u16(data.length).bytes(data).toBytes()));
		timer.schedule(new TimerTask() {
			public void run() {
				if (unacked.remove(mod) != null) server.print("!! no ack from the app for mod " + mod + " (" + desc + ")");
			}
		}, ACK_WAIT_MS);
	}

	private int crcFlag() {
		return server.crc ? Frame.F_CRC : 0;
	}

	private synchronized void write(Frame f) throws IOException {
		out.write(f.encode());
		out.flush();
	}
}
