// Stands in for the passenger information monitor (PIM/NGP): its '*' cmd cmd ' ' data CR frames over TCP.
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A PIM on this machine: frames '*', two command letters, a space, data, CR, with '^' escaping
 * '*' (^A), CR (^B) and '^' (^C). It acks each frame of the app with AK and keeps the commands it
 * got (PW power-up, QP heartbeat, LI/LO driver, PS/PR print...). Typed "send XY [data]" sends a
 * frame to the app, as the monitor's keys do (DF asks for the driver, DY/DN answer yes/no).
 *
 * <pre>java -cp target/classes stubs.devices.PassengerMonitor [port]</pre>
 */
public class PassengerMonitor extends Device {
	/** Commands received, with their data: "PW", "LO 0", ... */
	public final List<String> received = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private boolean escape;

	public PassengerMonitor(int port) throws IOException {
		super(port);
	}

	public static void main(String[] args) throws Exception {
		run(new PassengerMonitor(port(args, 10001)), "passenger information monitor", "commands: send <XY> [data] | help");
	}

	@Override
	protected void received(byte[] data, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			int b = data[i] & 0xFF;
			if (b == '*') {
				frame.reset();
				frame.write(b);
			} else if (frame.size() == 0) {
				continue;
			} else if (b == '\r') {
				String f = new String(frame.toByteArray(), 1, frame.size() - 1, StandardCharsets.ISO_8859_1);
				frame.reset();
				if (f.length() >= 2)
					handle(f);
			} else if (b == '^') {
				escape = true;
			} else {
				frame.write(escape ? (b == 'A' ? '*' : b == 'B' ? '\r' : '^') : b);
				escape = false;
			}
		}
	}

	private void handle(String f) throws IOException {
		String cmd = f.substring(0, 2), text = f.length() > 3 ? f.substring(3) : "";
		if (cmd.equals("AK") || cmd.equals("NK"))
			return;
		received.add((cmd + " " + text).trim());
		print("<- " + cmd + " " + text);
		send("*AK \r".getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public void typed(String line) throws IOException {
		if (line.startsWith("send ") && line.length() >= 7) {
			String data = line.length() > 8 ? line.substring(8) : "";
			String body = line.substring(5, 7) + " " + data.replace("^", "^C").replace("*", "^A").replace("\r", "^B");
			print("-> " + body);
			send(("*" + body + "\r").getBytes(StandardCharsets.ISO_8859_1));
		} else {
			super.typed(line);
		}
	}
}
