// Stands in for the GPS feed host: the UDP packet format it shares with the app (STX/ETX framing, DLE escaping).
package stubs.gpsfeed;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.dispatch.Frame;

/**
 * One GPS feed packet. On the wire: STX 0x01, the packet with every 0x01, 0x04 and 0x10 sent as
 * 0x10, b|0x80, then ETX 0x04. The packet: Modulo u16, Flags u16, Retx, Type, four ids each as a
 * length byte and its chars (vehicle, fleet, company, unique), KeyVer u16, yy mm dd hh mi ss
 * (year from 2000), BodyLen u16, body, then, unless ACK or NAK, a 13-byte GPS block: fix, latitude
 * and longitude as little-endian floats, speed u16, heading u16. Integers are big-endian.
 */
final class FeedPacket {
	static final int STX = 0x01, ETX = 0x04, DLE = 0x10, SEP = 0x03;
	static final int F_ACK_REQ = 0x01, F_DATA_ENC = 0x04, F_GPS_ENC = 0x08, F_ACK = 0x40, F_NAK = 0x80,
			F_METER_ON = 0x1000, F_DEFAULT = 0x8000;
	static final int T_STATUS = 0x03, T_EVENT = 0x04, T_STATUS_REQ = 0x80;

	int modulo, flags, retx, type;
	String vehicle = "", fleet = "", company = "", unique = "";
	int keyVersion;
	/** yy mm dd hh mi ss as sent. */
	int[] time = new int[6];
	byte[] body = new byte[0];
	boolean hasGps;
	int fix, speed, heading;
	float lat, lon;

	boolean ack() { return (flags & F_ACK) != 0; }
	boolean nak() { return (flags & F_NAK) != 0; }
	boolean ackRequired() { return (flags & F_ACK_REQ) != 0; }

	/** The unescaped packets of every complete frame in the first len bytes. */
	static List<byte[]> unframe(byte[] data, int len) {
		List<byte[]> frames = new ArrayList<>();
		ByteArrayOutputStream cur = null;
		boolean dle = false;
		for (int i = 0; i < len; i++) {
			int b = data[i] & 0xFF;
			if (b == STX) {
				cur = new ByteArrayOutputStream();
				dle = false;
			} else if (cur == null) {
				continue;
			} else if (b == ETX) {
				frames.add(cur.toByteArray());
				cur = null;
			} else if (b == DLE) {
				dle = true;
			} else {
				cur.write(dle ? b & 0x7F : b);
				dle = false;
			}
		}
		return frames;
	}

	/** Reads an unescaped packet; throws IllegalArgumentException when it is short. */
	static FeedPacket parse(byte[] p) {
		Reader r = new Reader(p);
		FeedPacket f = new FeedPacket();
		f.modulo = r.u16();
		f.flags = r.u16();
		f.retx = r.u8();
		f.type = r.u8();
		f.vehicle = r.id();
		f.fleet = r.id();
		f.company = r.id();
		f.unique = r.id();
		f.keyVersion = r.u16();
		// Packets from the host may end after the key version; the app reads no further.
		if (r.left() == 0) return f;
		for (int i = 0; i < 6; i++) f.time[i] = r.u8();
		int bodyLen = r.u16();
		f.body = r.bytes(bodyLen);
		if (!f.ack() && !f.nak() && r.left() >= 13) {
			f.hasGps = true;
			f.fix = r.u8();
			f.lat = r.f32le();
			f.lon = r.f32le();
			f.speed = r.u16();
			f.heading = r.u16();
		}
		return f;
	}

	/** The framed, escaped bytes to send. */
	byte[] encode() {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		u16(p, modulo);
		u16(p, flags);
		p.write(retx);
		p.write(type);
		for (String id : new String[] {vehicle, fleet, company, unique}) {
			byte[] b = id.getBytes(StandardCharsets.ISO_8859_1);
			p.write(b.length);
			p.write(b, 0, b.length);
		}
		u16(p, keyVersion);
		for (int t : time) p.write(t);
		u16(p, body.length);
		p.write(body, 0, body.length);
		if (!ack() && !nak()) {
			p.write(fix);
			f32le(p, lat);
			f32le(p, lon);
			u16(p, speed);
			u16(p, heading);
		}
		return Frame.escape(p.toByteArray());
	}

	void setTimeNow() {
		LocalDateTime now = LocalDateTime.now();
		time = new int[] {now.getYear() - 2000, now.getMonthValue(), now.getDayOfMonth(), now.getHour(), now.getMinute(), now.getSecond()};
	}

	/** The answer the app expects: the same packet with ack-request cleared and ACK set. */
	FeedPacket ackFor() {
		FeedPacket a = new FeedPacket();
		a.modulo = modulo;
		a.flags = (flags & ~F_ACK_REQ) | F_ACK;
		a.retx = retx;
		a.type = type;
		a.vehicle = vehicle;
		a.fleet = fleet;
		a.company = company;
		a.unique = unique;
		a.keyVersion = keyVersion;
		a.setTimeNow();
		a.body = body;
		return a;
	}

	/**
	 * Body fields: a status is the state byte, 0x03, then driver, zone and job, each ended by
	 * 0x03; an event is type, id, driver, zone and job, each ended by 0x03. Inside a field 0x03
	 * and 0x10 are sent as 0x10, b+0x80.
	 */
	static List<String> fields(byte[] body, int from) {
		List<String> out = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		for (int i = from; i < body.length; i++) {
			int b = body[i] & 0xFF;
			if (b == SEP) {
				out.add(cur.toString());
				cur.setLength(0);
			} else if (b == DLE && i + 1 < body.length) {
				cur.append((char) (((body[++i] & 0xFF) - 0x80) & 0xFF));
			} else {
				cur.append((char) b);
			}
		}
		if (cur.length() > 0) out.add(cur.toString());
		return out;
	}

	static String stateName(int s) {
		switch (s) {
		case 0: return "logged off";
		case 1: return "idle";
		case 2: return "booked in";
		case 3: return "en route";
		case 4: return "picked up";
		case 5: return "payment";
		case 253: return "driver suspended";
		case 254: return "meter suspended";
		case 255: return "EMERGENCY";
		default: return "state?";
		}
	}

	static String typeName(int t) {
		switch (t) {
		case T_STATUS: return "MDT status";
		case T_EVENT: return "MDT event";
		case T_STATUS_REQ: return "status request";
		default: return String.format("type 0x%02X", t);
		}
	}

	/** One readable line. */
	String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append('#').append(modulo).append(' ').append(typeName(type));
		if (ack()) sb.append(" ACK");
		if (nak()) sb.append(" NAK");
		if (ackRequired()) sb.append(" (ack wanted)");
		if (retx > 0) sb.append(" retx ").append(retx);
		sb.append(" vehicle ").append(show(vehicle)).append(" fleet ").append(show(fleet)).append(" company ").append(show(company))
				.append(" unit ").append(show(unique));
		if (!ack() && !nak()) {
			if (type == T_STATUS && body.length > 0) {
				int state = body[0] & 0xFF;
				List<String> f = fields(body, 2);
				sb.append(" | state ").append(state).append(' ').append(stateName(state));
				sb.append(" driver ").append(field(f, 0)).append(" zone ").append(field(f, 1)).append(" job ").append(field(f, 2));
			} else if (type == T_EVENT && body.length > 0) {
				List<String> f = fields(body, 0);
				sb.append(" | event ").append(field(f, 0)).append('/').append(field(f, 1));
				sb.append(" driver ").append(field(f, 2)).append(" zone ").append(field(f, 3)).append(" job ").append(field(f, 4));
			} else if (body.length > 0) {
				sb.append(" | body ").append(body.length).append(" bytes");
			}
			sb.append(" meter ").append((flags & F_METER_ON) != 0 ? "on" : "off");
		}
		sb.append(String.format(Locale.ROOT, " | at %d-%02d-%02d %02d:%02d:%02d", 2000 + time[0], time[1], time[2], time[3], time[4], time[5]));
		if (hasGps) {
			sb.append(String.format(Locale.ROOT, " | fix %d lat %.6f lon %.6f speed %d heading %d", fix, lat, lon, speed, heading));
			if ((flags & F_GPS_ENC) != 0) sb.append(" (encrypted)");
		}
		return sb.toString();
	}

	private static String field(List<String> f, int i) {
		return i < f.size() ? (f.get(i).isEmpty() ? "-" : show(f.get(i))) : "?";
	}

	/** Control characters shown as \xNN. */
	private static String show(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c < 0x20 || c == 0x7F) sb.append(String.format("\\x%02X", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	private static void u16(ByteArrayOutputStream o, int v) {
		o.write(v >> 8);
		o.write(v);
	}

	private static void f32le(ByteArrayOutputStream o, float v) {
		int b = Float.floatToRawIntBits(v);
		o.write(b);
		o.write(b >> 8);
		o.write(b >> 16);
		o.write(b >> 24);
	}

	/** Bounds-checked reads over an unescaped packet. */
	private static final class Reader {
		private final byte[] p;
		private int i;

		Reader(byte[] p) { this.p = p; }

		int left() { return p.length - i; }

		private void need(int n) {
			if (left() < n) throw new IllegalArgumentException("packet too short (" + p.length + " bytes)");
		}

		int u8() { need(1); return p[i++] & 0xFF; }

		int u16() { need(2); int v = ((p[i] & 0xFF) << 8) | (p[i + 1] & 0xFF); i += 2; return v; }

		float f32le() {
			need(4);
			int b = (p[i] & 0xFF) | (p[i + 1] & 0xFF) << 8 | (p[i + 2] & 0xFF) << 16 | (p[i + 3] & 0xFF) << 24;
			i += 4;
			return Float.intBitsToFloat(b);
		}

		byte[] bytes(int n) { need(n); byte[] b = new byte[n]; System.arraycopy(p, i, b, 0, n); i += n; return b; }

		String id() { return new String(bytes(u8()), StandardCharsets.ISO_8859_1); }
	}
}
