// Stands in for a Pulsar 2030R taximeter: its '|' cmd param data CR frames over TCP.
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A Pulsar 2030R meter on this machine speaking the frames of the app's Pulsar driver:
 * '|' cmd param data CR, seven bits with odd parity in bit 7. It acks each frame ("AK"), answers
 * info (RI -> ID, printer bit), status (RS -> TA on, TI off, TT time off), trip detail (RF -> TF,
 * numbers written least significant digit first), statistics (RD -> TS, cleared by CA),
 * rate (RR -> TR), enable/disable (CE, CD), and prints the blocks (CP) of a printout, answering
 * its end (CL) with PA. Typed commands run a trip: hire, timeoff, stop (fare 3.00 plus 0.25 a
 * second hired, 0.01 mile a second), extra cents. While hired it sends the trip detail (TF) as
 * the fare steps, and the last one before the trip's end (TC).
 *
 * <pre>java -cp target/classes stubs.devices.PulsarMeter [port]</pre>
 */
public class PulsarMeter extends Device {
	static final String HELP = "commands: hire | timeoff | stop | extra <cents> | help";

	/** 'I' off, 'A' hired, 'T' time off. */
	public char state = 'I';
	public boolean enabled = true;
	/** Its distance in mile hundredths. */
	public final Trip trip = new Trip();
	public int extras;
	/** Shift totals: trips, fares and extras in cents, distance in mile hundredths. */
	public int trips, totalFares, totalExtras, totalDistance;
	public final StringBuilder printed = new StringBuilder();
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

	public PulsarMeter(int port) throws IOException {
		super(port);
	}

	public static void main(String[] args) throws Exception {
		run(new PulsarMeter(port(args, 4003)), "Pulsar 2030R meter", HELP);
	}

	/** n in width digits, least significant first. */
	static String digits(int n, int width) {
		return new StringBuilder(String.format("%0" + width + "d", n)).reverse().toString();
	}

	@Override
	protected void received(byte[] data, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			int b = data[i] & 0x7F;
			if (b == '|')
				frame.reset();
			if (b == '\r' && frame.size() >= 3) {
				String f = frame.toString("ISO-8859-1");
				frame.reset();
				handle(f.substring(1, 3), f.substring(3));
			} else if (b == '|' || frame.size() > 0) {
				frame.write(b);
			}
		}
	}

	private void handle(String cmd, String data) throws IOException {
		if (cmd.charAt(0) == 'A' || cmd.charAt(0) == 'N')
			return;
		print("<- " + cmd + " " + data.trim());
		if (cmd.equals("RR") && state == 'I') {
			reply("NU", "");
			return;
		}
		send(frame("AK", ""));
		switch (cmd) {
		case "RI":
			reply("ID", "4");
			break;
		case "RS":
			reply("T" + (state == 'A' ? 'A' : state == 'T' ? 'T' : 'I'), "");
			break;
		case "RF":
			reply("TF", tripDetail());
			break;
		case "RD": // fares, trips, (unread), extras, paid and total distance, where the driver reads them
			reply("TS", digits(totalFares, 8) + digits(trips, 8) + digits(0, 8) + digits(totalExtras, 8)
					+ digits(totalDistance, 8) + digits(totalDistance, 8));
			break;
		case "CA":
			trips = totalFares = totalExtras = totalDistance = 0;
			print("statistics cleared");
			break;
		case "RR":
			reply("TR", "1");
			break;
		case "CE":
		case "CD":
			enabled = cmd.equals("CE");
			print("meter " + (enabled ? "enabled" : "disabled"));
			break;
		case "CP":
			printed.append(data.replaceAll("(.{16})", "$1\n"));
			break;
		case "CL":
			print("printed:\n" + printed.toString().replaceAll("\\s+$", "").replaceAll("(?m)^", "    | "));
			reply("PA", "");
			break;
		}
	}

	/** The trip detail: rate, miles and fare of rate 1 and 2, extras, credit. */
	private String tripDetail() {
		trip.update();
		return "1" + digits(trip.distance, 6) + digits(trip.fare, 4) + "0" + digits(0, 6) + digits(0, 4)
				+ digits(extras, 4) + digits(0, 4) + "000000";
	}

	/** While hired, the trip detail each time the fare steps. */
	@Override
	protected void tick() throws IOException {
		if (state == 'A' && isLinked() && trip.stepped())
			send(frame("TF", tripDetail()));
	}

	/** A frame with odd parity in bit 7. */
	static byte[] frame(String cmd, String data) {
		byte[] f = ("|" + cmd + data + "\r").getBytes();
		for (int i = 0; i < f.length; i++)
			if (Integer.bitCount(f[i] & 0x7F) % 2 == 0)
				f[i] |= 0x80;
		return f;
	}

	private void reply(String cmd, String data) throws IOException {
		print("-> " + cmd + " " + data);
		send(frame(cmd, data));
	}

	@Override
	public synchronized void typed(String line) throws IOException {
		String[] w = line.split("\\s+", 2);
		if (w[0].equals("hire") && state != 'A') {
			if (state == 'I')
				extras = 0;
			state = 'A';
			trip.hire();
			reply("TA", "");
		} else if (w[0].equals("timeoff") && state == 'A') {
			trip.timeOff();
			state = 'T';
			reply("TT", "");
		} else if (w[0].equals("stop") && state != 'I') {
			trip.stop();
			state = 'I';
			trips++;
			totalFares += trip.fare;
			totalExtras += extras;
			totalDistance += trip.distance;
			print("trip fare " + trip.fare + " extras " + extras);
			reply("TF", tripDetail());
			reply("TC", "");
		} else if (w[0].equals("extra") && w.length > 1) {
			extras += Integer.parseInt(w[1]);
		} else {
			super.typed(line);
		}
	}
}
