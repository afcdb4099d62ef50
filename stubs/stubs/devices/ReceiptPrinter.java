// Stands in for the receipt printers the app drives: Centrodyne S160, PortI, ESC/POS (Epson, Mobile Pro, Rongta) and Blue Bamboo.
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A printer on this machine: it answers the status request of its family with one byte (or, for
 * Blue Bamboo, a frame), which is what each driver takes as "there, with paper", drops the print
 * commands and prints the text of each job once the app stops sending for a second.
 * Families: s160 (status ESC S), escpos (DLE EOT n), porti (ESC v; ESC M E reads a card, typed
 * "swipe track1;track2" answers it), bluebamboo (frames C0 cmd len len body check C1, 0x7D escapes).
 *
 * <pre>java -cp target/classes stubs.devices.ReceiptPrinter [port [family]]</pre>
 */
public class ReceiptPrinter extends Device {
	static final String HELP = "commands: swipe <track1>;<track2 without ';'> | help";
	static final int ESC = 0x1B, GS = 0x1D, DLE = 0x10, EOT = 0x04;
	final String family;
	/** Jobs printed, newest last. */
	public final StringBuilder printed = new StringBuilder();
	private final StringBuilder job = new StringBuilder();
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	/** The card reader was turned on (ESC M) and no card read since. */
	public volatile boolean swipeAsked;
	private int skip;
	private boolean escape;
	private long last;

	public ReceiptPrinter(int port, String family) throws IOException {
		super(port);
		this.family = family;
		Thread t = new Thread(this::flush, "printer flush");
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		ReceiptPrinter p = new ReceiptPrinter(port(args, 4002), args.length > 1 ? args[1] : "s160");
		run(p, "receipt printer (" + p.family + ")", HELP);
	}

	@Override
	protected synchronized void received(byte[] data, int count) throws IOException {
		last = System.currentTimeMillis();
		for (int i = 0; i < count; i++) {
			int b = data[i] & 0xFF;
			if (family.equals("bluebamboo")) {
				bamboo(b);
			} else if (skip > 0) {
				skip--;
			} else if (b == ESC || b == GS || b == DLE) {
				int next = i + 1 < count ? data[i + 1] & 0xFF : -1;
				if (next < 0)
					continue;
				i++;
				command(b, next);
			} else if (b == '\n' || b >= 0x20) {
				job.append((char) b);
			}
		}
	}

	/** A two-byte command and the arguments it takes, skipped. */
	private void command(int lead, int c) throws IOException {
		if (lead == ESC && c == 'S' && family.equals("s160"))
			send(new byte[] { 'P' });
		else if (lead == ESC && c == 'v')
			send(new byte[] { 0 });
		else if (lead == DLE && c == EOT) {
			send(new byte[] { 0x12 });
			skip = 1;
		} else if (lead == ESC && c == 'M') {
			swipeAsked = true;
			skip = 1;
			print("card reader on");
		} else if ((lead == ESC && "!E-dGH".indexOf(c) >= 0) || (lead == GS && "!B".indexOf(c) >= 0))
			skip = 1;
	}

	private void bamboo(int b) throws IOException {
		if (b == 0xC0) {
			frame.reset();
			escape = false;
		} else if (b == 0xC1) {
			byte[] f = frame.toByteArray();
			int check = 0;
			for (int k = 0; k < f.length - 1; k++)
				check ^= f[k];
			if (f.length < 4 || (byte) check != f[f.length - 1]) {
				print("bad frame of " + f.length + " byte(s)");
			} else if (f[0] == 0x05) {
				send(new byte[] { (byte) 0xC0, 0x05, 0, 0, 0x05, (byte) 0xC1 });
			} else if (f[0] == 0x44 && f.length >= 8) {
				job.append(new String(f, 7, f.length - 8, "ISO-8859-1"));
			}
		} else if (b == 0x7D) {
			escape = true;
		} else {
			frame.write(escape ? b ^ 0x20 : b);
			escape = false;
		}
	}

	private void flush() {
		while (true) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				if (job.length() > 0 && System.currentTimeMillis() - last > 1000) {
					print("printed:\n" + job.toString().replaceAll("\\s+$", "").replaceAll("(?m)^", "    | "));
					printed.append(job);
					job.setLength(0);
				}
			}
		}
	}

	@Override
	public void typed(String line) throws IOException {
		if (line.startsWith("swipe ") && swipeAsked) {
			swipeAsked = false;
			// Card data (E): status, then track 1 and track 2 in fields of 76 and 37, NUL-padded.
			String[] t = line.substring(6).split(";", 2);
			String t2 = t.length > 1 ? ";" + t[1] : "";
			send(("\u0002E\u001C0\u001C" + String.format("%-76s", t[0]).replace(' ', '\0') + "\u001C"
					+ String.format("%-37s", t2).replace(' ', '\0') + "\u001C\u0003").getBytes("ISO-8859-1"));
		} else {
			super.typed(line);
		}
	}
}
