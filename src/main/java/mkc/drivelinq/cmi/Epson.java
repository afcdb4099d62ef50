package mkc.drivelinq.cmi;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * Epson mobile receipt printer, ESC/POS. Every 10 s the paper sensor status is asked for
 * (DLE EOT 4); any byte back means the printer is there, and it reports PRINT_WIDTH columns.
 * Four unanswered requests in a row mean it is gone. A job is ESC @, the text with the CMI tags
 * turned into ESC/POS print modes, sent in blocks, then a short paper feed; printDone is sent when
 * the last block is written. XOFF pauses the writing until XON or 2 s.
 */
public class Epson extends Printer {
	static final int STATE_END			= 0;
	static final int STATE_INIT			= 1;
	static final int STATE_IDLE			= 2;
	static final int STATE_WAIT_STATUS	= 3;
	static final int STATE_WAIT_RESET	= 4;
	static final int STATE_PRINT		= 5;
	static final int STATE_XOFF			= 6;

	static final byte DLE				= 0x10;
	static final byte EOT				= 0x04;
	static final byte ESC				= 0x1B;
	static final byte GS				= 0x1D;
	static final byte XON				= 0x11;
	static final byte XOFF				= 0x13;

	/**
	 * 58 mm paper, font A.
	 */
	static final int PRINT_WIDTH		= 32;
	static final int BLOCK_SIZE			= 64;
	static final int FEED_LINES			= 4;

	private final int printWidth;
	private CMI cmi = null;
	private LinkedList<byte[]> rxMsgQ = new LinkedList<byte[]>();
	private LinkedList<byte[]> txMsgQ = new LinkedList<byte[]>();
	private volatile int state = STATE_INIT;
	private int nextState = STATE_IDLE;
	private long stateTime = 0;
	private Thread stateThread = null;
	private boolean printerConnected = false;
	private volatile boolean printing = false;
	private volatile boolean closed = false;
	private int disconnectCnt = 0;

	public Epson(CMI c) {
		this(c, PRINT_WIDTH);
	}

	/**
	 * For ESC/POS printers of other makes with their own width.
	 */
	protected Epson(CMI c, int width) {
		cmi = c;
		printWidth = width;
		setState(STATE_INIT);
		stateThread = new Thread(new StateThread());
		stateThread.setName(getClass().getSimpleName() + "StateThread");
		stateThread.start();
	}

	@Override
	protected boolean close() {
		closed = true;
		state = STATE_END;
		if (stateThread != null) {
			stateThread.interrupt();
			stateThread = null;
		}
		return true;
	}

	/**
	 * Each received byte is its own packet; the state thread only looks at the first byte.
	 */
	@Override
	protected void printerRead(byte[] buffer, int len) {
		for (int i = 0; i < len; i++) {
			synchronized (rxMsgQ) {
				rxMsgQ.add(new byte[] { buffer[i] });
			}
		}
		if (stateThread != null)
			stateThread.interrupt();
	}

	/**
	 * Link up: ask for the status at once. Link down: the printer is gone and an unfinished job
	 * is dropped.
	 */
	@Override
	protected void printerConnectionState(boolean isConnected) {
		if (isConnected) {
			if (!printing) {
				state = STATE_IDLE;
				stateTime = now() - 11000;
			}
		} else {
			synchronized (txMsgQ) {
				txMsgQ.clear();
			}
			printing = false;
			disconnectCnt = 0;
			if (printerConnected) {
				printerConnected = false;
				cmi.printerDisconnected();
			}
			setState(STATE_IDLE);
		}
		if (stateThread != null)
			stateThread.interrupt();
	}

	/**
	 * The text should already be fitted to the print width. The second argument (a larger font
	 * on some printers) has no use here. Refused while a job is still being written.
	 */
	@Override
	protected boolean print(String text, boolean longFont) {
		if (printing || text == null)
			return false;

		byte[] data = translate(text.replace("\r\n", "\n"));
		synchronized (txMsgQ) {
			for (int i = 0; i < data.length; i += BLOCK_SIZE) {
				int n = Math.min(BLOCK_SIZE, data.length - i);
				byte[] block = new byte[n];
				System.arraycopy(data, i, block, 0, n);
				txMsgQ.add(block);
			}
			txMsgQ.add(new byte[] { ESC, 'd', (byte) FEED_LINES });
		}
		// Set after the queue is filled so the state thread sees the whole job.
		printing = true;
		if (stateThread != null)
			stateThread.interrupt();
		return true;
	}

	/**
	 * Turns the CMI tags (ESC and a letter, see CMI.TAG_*) into ESC/POS commands; tags the
	 * printer has no mode for (italic) and unknown ones are left out.
	 */
	private static byte[] translate(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() + 32);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != ESC) {
				out.write((byte) c);
				continue;
			}
			if (++i >= text.length())
				break;
			switch (text.charAt(i)) {
			case 'N':	// normal: all print modes off
				command(out, ESC, '!', 0);
				command(out, GS, '!', 0);
				command(out, GS, 'B', 0);
				break;
			case 'B':	command(out, ESC, 'E', 1);	break;	// bold
			case 'U':	command(out, ESC, '-', 1);	break;	// underline
			case 'R':	command(out, GS, 'B', 1);		break;	// inverse on
			case 'F':	command(out, GS, 'B', 0);		break;	// inverse off
			case 'S':	command(out, GS, '!', 0x00);	break;	// normal size
			case 'D':	command(out, GS, '!', 0x11);	break;	// double width and height
			case 'W':	command(out, GS, '!', 0x10);	break;	// double width
			case 'H':	command(out, GS, '!', 0x01);	break;	// double height
			default:	break;
			}
		}
		return out.toByteArray();
	}

	private static void command(ByteArrayOutputStream out, byte cmd, char c, int n) {
		out.write(cmd);
		out.write((byte) c);
		out.write((byte) n);
	}

	private boolean write(byte[] pkt) {
		StringBuilder s = new StringBuilder("P TX Pkt - ");
		for (byte b : pkt) {
			if (b > ' ' && b <= '~') {
				s.append((char) b).append(' ');
			} else {
				if ((b & 0xFF) <= 0xF)
					s.append('0');
				s.append(Integer.toHexString(b & 0xFF)).append(' ');
			}
		}
		cmi.cmiLog(s.toString());
		return cmi.printerWrite(pkt);
	}

	private static long now() {
		return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
	}

	private void setState(int st) {
		state = st;
		stateTime = now();
	}

	private class StateThread implements Runnable {
		public void run() {
			long sleepTime = 0;
			while (!closed && state != STATE_END) {
				long currTime = now();
				byte[] pkt = null;
				synchronized (rxMsgQ) {
					if (!rxMsgQ.isEmpty())
						pkt = rxMsgQ.remove();
				}
				if (pkt != null && pkt[0] == XOFF && state != STATE_XOFF) {
					// Remember the interrupted state so XON or the timeout can resume it.
					nextState = state;
					setState(STATE_XOFF);
				}

				switch (state) {
				case STATE_INIT:
					// Backdated so a status request goes out at once.
					state = STATE_IDLE;
					stateTime = currTime - 11000;
					sleepTime = 0;
					break;
				case STATE_IDLE:
					if (printing && !txMsgQ.isEmpty()) {
						setState(STATE_WAIT_RESET);
						write(new byte[] { ESC, '@' });
						sleepTime = 200;
					} else if ((currTime - stateTime) >= 10000) {
						setState(STATE_WAIT_STATUS);
						write(new byte[] { DLE, EOT, 4 });
						sleepTime = 2000;
					} else {
						sleepTime = 10000 - (currTime - stateTime);
					}
					break;
				case STATE_WAIT_STATUS:
					if (pkt != null) {
						if (!printerConnected) {
							printerConnected = true;
							cmi.printerPrintWidth(printWidth);
							cmi.printerConnected();
						}
						disconnectCnt = 0;
						setState(STATE_IDLE);
						sleepTime = 0;
					} else if ((currTime - stateTime) >= 2000) {
						cmi.cmiLog("Printer Wait Status time out");
						disconnectCnt++;
						if (printerConnected && disconnectCnt > 3) {
							printerConnected = false;
							cmi.printerDisconnected();
						}
						// Backdated so the next request goes out after 2 s, not 10 s.
						state = STATE_IDLE;
						stateTime = currTime - 8000;
						sleepTime = 2000;
					} else {
						sleepTime = 2000 - (currTime - stateTime);
					}
					break;
				case STATE_WAIT_RESET:
					if ((currTime - stateTime) >= 200) {
						setState(printing ? STATE_PRINT : STATE_IDLE);
						sleepTime = 0;
					} else {
						sleepTime = 200 - (currTime - stateTime);
					}
					break;
				case STATE_PRINT:
					byte[] block = null;
					synchronized (txMsgQ) {
						if (!txMsgQ.isEmpty())
							block = txMsgQ.remove();
					}
					if (!printing) {
						setState(STATE_IDLE);
						sleepTime = 0;
					} else if (block != null) {
						write(block);
						sleepTime = 50;
					} else {
						printing = false;
						setState(STATE_IDLE);
						sleepTime = 0;
						cmi.printDone();
					}
					break;
				case STATE_XOFF:
					if (pkt != null && pkt[0] == XON) {
						setState(nextState);
						sleepTime = 0;
					} else if ((currTime - stateTime) >= 2000) {
						setState(nextState);
						sleepTime = 0;
					} else {
						sleepTime = 2000 - (currTime - stateTime);
					}
					break;
				default:
					sleepTime = 100;
					break;
				}
				// Bytes waiting, print() and close() all cut the sleep short.
				if (rxMsgQ.isEmpty() && sleepTime > 0) {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
					}
				}
			}
			cmi.cmiLog("Printer State Thread Ending");
		}
	}
}
