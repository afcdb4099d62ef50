// Stands in for an ELM327 OBD-II adapter (its Wi-Fi/TCP form): AT commands and OBD requests as text lines.
package stubs.devices;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * An ELM327 on this machine: each command line (CR-ended) is echoed while echo is on (ATE), then
 * answered and closed with the '>' prompt. It keeps the AT settings the app gives (ATL linefeeds,
 * ATH headers, ATS spaces) and answers the vehicle speed request (mode 01 PID 0D, spaces ignored)
 * from the speed typed on its input: speed km/h.
 *
 * <pre>java -cp target/classes stubs.devices.ObdAdapter [port]</pre>
 */
public class ObdAdapter extends Device {
	public volatile int speed;
	private boolean echo = true, linefeeds, headers, spaces = true;
	private final StringBuilder line = new StringBuilder();

	public ObdAdapter(int port) throws IOException {
		super(port);
	}

	public static void main(String[] args) throws Exception {
		run(new ObdAdapter(port(args, 35001)), "ELM327 OBD adapter", "commands: speed <km/h> | help");
	}

	@Override
	protected void received(byte[] data, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			char c = (char) (data[i] & 0xFF);
			if (c == '\r') {
				String cmd = line.toString().trim();
				line.setLength(0);
				if (!cmd.isEmpty())
					answer(cmd);
			} else if (c != '\n' && c != ' ') {
				line.append(c);
			}
		}
	}

	private void answer(String cmd) throws IOException {
		String c = cmd.toUpperCase(), reply;
		if (c.equals("ATZ")) {
			echo = true;
			linefeeds = headers = false;
			spaces = true;
			reply = "\rELM327 v1.5";
		} else if (c.matches("AT[ELHS][01]")) {
			boolean on = c.endsWith("1");
			switch (c.charAt(2)) {
			case 'E': echo = on; break;
			case 'L': linefeeds = on; break;
			case 'H': headers = on; break;
			default: spaces = on; break;
			}
			reply = "OK";
		} else if (c.startsWith("AT")) {
			reply = "OK";
		} else if (c.equals("010D")) {
			String d = String.format("41 0D %02X", speed);
			reply = headers ? "7E8 03 " + d : d;
			if (!spaces)
				reply = reply.replace(" ", "");
		} else {
			reply = "?";
		}
		print("<- " + cmd + " -> " + reply.trim());
		String eol = linefeeds ? "\r\n" : "\r";
		send(((echo ? cmd + eol : "") + reply + eol + eol + ">").getBytes(StandardCharsets.ISO_8859_1));
	}

	@Override
	public void typed(String text) throws IOException {
		if (text.startsWith("speed "))
			speed = Integer.parseInt(text.substring(6).trim());
		else
			super.typed(text);
	}
}
