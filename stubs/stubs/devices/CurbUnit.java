// Stands in for the CURB in-car unit (meter, passenger screen and card reader): its '|' type <tag>value</tag>... CR frames over TCP.
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A CURB unit on this machine. Frames are '|', the type, tagged fields, CR. It sends its meter
 * status as a heartbeat (H, with TS V vacant / H hired, Fare) when typed, a status text (S), a
 * payment (P, with PayType, Total, AppCode, CardNum) and a text to print (PR); it keeps the frames
 * the app sends (O acks, H heartbeats, PR prints), prints them and acknowledges a print with O.
 * Typed commands: hire, stop (fare 3.00 plus 0.25 a second hired), status text, pay, print text.
 *
 * <pre>java -cp target/classes stubs.devices.CurbUnit [port]</pre>
 */
public class CurbUnit extends Device {
	static final String HELP = "commands: hire | stop | status <text> | pay | print <text> | help";
	/** Frames from the app, without '|' and CR. */
	public final List<String> received = new CopyOnWriteArrayList<>();
	public volatile String ts = "V";
	public volatile String fare = "0.00";
	/** Whether a print is acknowledged (a unit that misses one leaves the app to send it again). */
	public volatile boolean acks = true;
	private long hiredAt;
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

	public CurbUnit(int port) throws IOException {
		super(port);
	}

	public static void main(String[] args) throws Exception {
		run(new CurbUnit(port(args, 4006)), "CURB unit", HELP);
	}

	@Override
	protected void received(byte[] data, int count) {
		for (int i = 0; i < count; i++) {
			if (data[i] == '|') {
				frame.reset();
			} else if (data[i] == '\r') {
				String f = new String(frame.toByteArray(), StandardCharsets.ISO_8859_1);
				frame.reset();
				if (!f.isEmpty()) {
					received.add(f);
					print("<- " + f);
					if (f.startsWith("PR") && acks)
						ack();
				}
			} else {
				frame.write(data[i]);
			}
		}
	}

	/** A print is acknowledged with O, as the app acknowledges the unit's frames. */
	private void ack() {
		try {
			frame("O");
		} catch (IOException e) {
			print("ack: " + e.getMessage());
		}
	}

	private void frame(String body) throws IOException {
		print("-> " + body);
		send(("|" + body + "\r").getBytes(StandardCharsets.ISO_8859_1));
	}

	private void heartbeat() throws IOException {
		frame("H<TS>" + ts + "</TS><VI>1</VI><Fare>" + fare + "</Fare><Extra>0.00</Extra><Toll>0.00</Toll><Tax>0.00</Tax>");
	}

	@Override
	public synchronized void typed(String line) throws IOException {
		String[] w = line.split("\\s+", 2);
		String rest = w.length > 1 ? w[1] : "";
		if (w[0].equals("hire") && ts.equals("V")) {
			ts = "H";
			hiredAt = System.currentTimeMillis();
			fare = "3.00";
			heartbeat();
		} else if (w[0].equals("stop") && ts.equals("H")) {
			ts = "V";
			fare = String.format("%.2f", 3 + (System.currentTimeMillis() - hiredAt) / 1000 * 0.25);
			heartbeat();
		} else if (w[0].equals("status")) {
			frame("S<Text>" + rest + "</Text>");
		} else if (w[0].equals("pay")) {
			frame("P<PayType>CC</PayType><Total>" + fare + "</Total><AppCode>A1B2C3</AppCode><CardNum>1111</CardNum>");
		} else if (w[0].equals("print")) {
			frame("PR<CEL>24</CEL><Text>" + rest + "</Text>");
		} else {
			super.typed(line);
		}
	}
}
