// Stands in for a Pulsar 3x80 taximeter: its STX cmd param data BCC ETX frames over TCP.
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A Pulsar 3x80 meter on this machine speaking the frames of the app's Pulsar3x80 driver:
 * STX cmd param data BCC ETX, BCC the XOR of STX to the last data byte. It acks each frame ('Z'),
 * answers status (I -> A with the state), trip details (D -> K: rate, fare, distance, waiting),
 * enable (G 1/0) and prints the blocks of a printout (E len text), answering its end (E 0 after
 * text) with PA. Typed commands run a trip: hire, stop (fare 3.00 plus 0.25 a second hired,
 * 0.01 mile a second). While hired it sends the fare (h: rate, fare, extras) as it steps, and the
 * last one before its meter-off state.
 *
 * <pre>java -cp target/classes stubs.devices.Pulsar3x80Meter [port]</pre>
 */
public class Pulsar3x80Meter extends Device {
	static final String HELP = "commands: hire | stop | help";
	static final int STX = 2, ETX = 3;

	/** '0' off, '1' hired. */
	public char state = '0';
	public boolean enabled = true;
	public final Trip trip = new Trip();
	public final StringBuilder printed = new StringBuilder();
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private boolean text;

	public Pulsar3x80Meter(int port) throws IOException {
		super(port);
	}

	public static void main(String[] args) throws Exception {
		run(new Pulsar3x80Meter(port(args, 4004)), "Pulsar 3x80 meter", HELP);
	}

	static byte[] frame(char cmd, int param, String data) {
		return bccFrame(cmd, param, data);
	}

	@Override
	protected void received(byte[] data, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			int b = data[i] & 0xFF;
			if (frame.size() == 0 && b != STX)
				continue;
			frame.write(b);
			byte[] f = frame.toByteArray();
			if (b == ETX && f.length >= 5) {
				int bcc = 0;
				for (int k = 0; k < f.length - 2; k++)
					bcc ^= f[k];
				if ((byte) bcc == f[f.length - 2]) { // a data byte 0x03 is not the end
					frame.reset();
					handle((char) f[1], f[2], new String(f, 3, f.length - 5, "ISO-8859-1"));
				}
			}
		}
	}

	private void handle(char cmd, int param, String data) throws IOException {
		if (cmd == 'Z' || cmd == 'N')
			return;
		print("<- " + cmd + " " + param + " " + data.replaceAll("[\\x00-\\x1f]", "."));
		send(frame('Z', 0, ""));
		switch (cmd) {
		case 'I':
			reply('A', 0, "" + state);
			break;
		case 'G':
			enabled = data.startsWith("\u0001");
			print("meter " + (enabled ? "enabled" : "disabled"));
			break;
		case 'D':
			trip.update();
			reply('K', 0, String.format("1%06d%04d%04d", trip.fare, trip.distance, 0));
			break;
		case 'E':
			if (param != 0) {
				printed.append(data).append('\n');
				text = true;
			} else if (text) {
				text = false;
				print("printed:\n" + printed.toString().replaceAll("\\s+$", "").replaceAll("(?m)^", "    | "));
				reply('P', 'A', "");
			}
			break;
		}
	}

	/** The fare update: rate, fare and extras (none). */
	private String fareUpdate() {
		return String.format("1%010d%010d", trip.fare, 0);
	}

	/** While hired, the fare update each time the fare steps. */
	@Override
	protected void tick() throws IOException {
		if (state == '1' && isLinked() && trip.stepped())
			send(frame('h', 0, fareUpdate()));
	}

	private void reply(char cmd, int param, String data) throws IOException {
		print("-> " + cmd + " " + data);
		send(frame(cmd, param, data));
	}

	@Override
	public synchronized void typed(String line) throws IOException {
		if (line.equals("hire") && state == '0') {
			state = '1';
			trip.hire();
			reply('A', 0, "1");
		} else if (line.equals("stop") && state == '1') {
			trip.stop();
			state = '0';
			print("trip fare " + trip.fare);
			reply('h', 0, fareUpdate());
			reply('A', 0, "0");
		} else {
			super.typed(line);
		}
	}
}
