// Stands in for a Centrodyne S620 taximeter (also S700, S610, Record, Verifone): its serial frames over TCP.
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A meter on this machine speaking the frames the app's CentrodyneS620 driver speaks:
 * STX cmd len data BCC ETX, BCC the XOR of STX to the last data byte. It acks each frame of the
 * app ('Z') and answers config (c), status (I -> J), trip data (D -> K), statistics (N -> O),
 * suspend (G), extras (j), and prints the blocks (d, E) it gets until the printer status (H -> F).
 * Typed commands run a trip: hire, timeoff, stop (the fare is 3.00 plus 0.25 a second hired,
 * plus extras), extra cents, swipe account=data. While hired it sends the fare (h) as it steps.
 *
 * <pre>java -cp target/classes stubs.devices.CentrodyneMeter [port]</pre>
 */
public class CentrodyneMeter extends Device {
	static final String HELP = "commands: hire | timeoff | stop | extra <cents> | swipe <account>=<data> | help";
	static final int STX = 2, ETX = 3;

	/** '0' off, '1' hired, '2' time off; enabled by G '1'. */
	public char state = '0';
	public boolean enabled = true;
	public final Trip trip = new Trip();
	public int extras, tip;
	/** Shift totals: trips, fares and extras in cents. */
	public int trips, totalFares, totalExtras;
	public final StringBuilder printed = new StringBuilder();
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

	public CentrodyneMeter(int port) throws IOException {
		super(port);
	}

	public static void main(String[] args) throws Exception {
		run(new CentrodyneMeter(port(args, 4001)), "Centrodyne S620 meter", HELP);
	}

	static byte[] frame(char cmd, String data) {
		return bccFrame(cmd, data.length(), data);
	}

	@Override
	protected void received(byte[] data, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			int b = data[i] & 0xFF;
			if (frame.size() == 0 && b != STX)
				continue;
			frame.write(b);
			byte[] f = frame.toByteArray();
			if (f.length >= 5 && f.length == (f[2] & 0xFF) + 5) {
				frame.reset();
				int bcc = 0;
				for (int k = 0; k < f.length - 2; k++)
					bcc ^= f[k];
				if (f[f.length - 1] != ETX || (byte) bcc != f[f.length - 2])
					print("bad frame " + show(f, 0, f.length));
				else
					handle((char) f[1], new String(f, 3, f[2] & 0xFF, "ISO-8859-1"));
			}
		}
	}

	private void handle(char cmd, String data) throws IOException {
		if (cmd == 'Z' || cmd == 'Y')
			return;
		print("<- " + cmd + " " + data.replace('\n', '|'));
		send(frame('Z', ""));
		switch (cmd) {
		case 'c': // printer, checksum, version, serial, printer width 24
			reply('c', "1" + "A5C3" + "S620 v2.1" + "04711" + "1");
			break;
		case 'I':
			reply('J', "" + state + '0' + (enabled ? '1' : '0'));
			break;
		case 'D':
			trip.update();
			reply('K', String.format("%08d%08d%04d%08d%08d", trip.fare, extras, tip, 0, trip.distance));
			break;
		case 'N':
			reply('O', String.format("0%010d%010d%010d%010d%010d%010d", 0, 0, totalFares, 0, 0, totalExtras));
			break;
		case 'P':
			trips = totalFares = totalExtras = 0;
			print("statistics cleared");
			break;
		case 'G':
			enabled = data.startsWith("1");
			print("meter " + (enabled ? "enabled" : "suspended"));
			break;
		case 'j':
			extras = Integer.parseInt(data.trim());
			break;
		case 'd':
		case 'E':
			printed.append(cmd == 'd' && data.startsWith("2") ? data.substring(1) : data);
			break;
		case 'H':
			print("printed:\n" + printed.toString().replaceAll("(?m)^", "    | "));
			printed.setLength(0);
			reply('F', "2");
			break;
		}
	}

	/** While hired, the fare update (h) each time the fare steps. */
	@Override
	protected void tick() throws IOException {
		if (state == '1' && isLinked() && trip.stepped())
			send(frame('h', String.format("%08d%08d", trip.fare, extras)));
	}

	private void reply(char cmd, String data) throws IOException {
		print("-> " + cmd + " " + data);
		send(frame(cmd, data));
	}

	@Override
	public synchronized void typed(String line) throws IOException {
		String[] w = line.split("\\s+", 2);
		if (w[0].equals("hire") && state != '1') {
			if (state == '0')
				extras = tip = 0;
			state = '1';
			trip.hire();
			reply('A', "1");
		} else if (w[0].equals("timeoff") && state == '1') {
			trip.timeOff();
			state = '2';
			reply('A', "2");
		} else if (w[0].equals("stop") && state != '0') {
			trip.stop();
			state = '0';
			trips++;
			totalFares += trip.fare;
			totalExtras += extras;
			print("trip " + trips + " fare " + trip.fare + " extras " + extras);
			reply('h', String.format("%08d%08d", trip.fare, extras));
			reply('A', "0");
		} else if (w[0].equals("extra") && w.length > 1) {
			extras += Integer.parseInt(w[1]);
			trip.update();
			reply('h', String.format("%08d%08d", trip.fare, extras));
		} else if (w[0].equals("swipe") && w.length > 1 && w[1].contains("=")) {
			String[] t = w[1].split("=", 2);
			reply('C', String.format("%-19s%-33s", t[0], t[1]).replace(' ', '\0'));
		} else {
			super.typed(line);
		}
	}
}
