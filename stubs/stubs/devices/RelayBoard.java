// Stands in for the LC-Tech relay board that switches the roof light: its four-byte commands over TCP.
package stubs.devices;

import java.io.IOException;

/**
 * A one-relay LC-Tech board on this machine: commands A0, relay number, 00 (close, light on) or
 * 01 (open, light off), and the sum of the three as check. It keeps and prints each relay's state;
 * the board sends nothing back.
 *
 * <pre>java -cp target/classes stubs.devices.RelayBoard [port]</pre>
 */
public class RelayBoard extends Device {
	/** Relay 1 closed: the roof light is on. */
	public volatile boolean on;
	private final byte[] cmd = new byte[4];
	private int len;

	public RelayBoard(int port) throws IOException {
		super(port);
	}

	public static void main(String[] args) throws Exception {
		run(new RelayBoard(port(args, 4005)), "LC-Tech relay board", "commands: help");
	}

	@Override
	protected void received(byte[] data, int count) {
		for (int i = 0; i < count; i++) {
			if (len == 0 && data[i] != (byte) 0xA0)
				continue;
			cmd[len++] = data[i];
			if (len == 4) {
				len = 0;
				if ((byte) (cmd[0] + cmd[1] + cmd[2]) != cmd[3] || cmd[2] > 1) {
					print("bad command " + show(cmd, 0, 4));
				} else if (cmd[1] == 1) {
					on = cmd[2] == 0;
					print("relay 1 " + (on ? "closed: roof light on" : "open: roof light off"));
				}
			}
		}
	}
}
