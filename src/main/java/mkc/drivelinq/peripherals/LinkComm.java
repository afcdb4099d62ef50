package mkc.drivelinq.peripherals;

import android.os.Handler;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Client link over a socket (NetComm over TCP, BluetoothComm over RFCOMM). connect() opens the
 * socket on a thread of its own and everything that happens is posted to the Handler given at
 * construction:
 * what 1 = state change, arg1 = STATE_CONNECTING, STATE_CONNECTED or STATE_IDLE (down);
 * what 2, 3 and 5 as in Wire (bytes read, bytes written, notice).
 * A refused or dropped connection is reported once and left down; the caller connects again,
 * unless retryTime has the link try again by itself.
 */
public abstract class LinkComm<S extends Closeable> extends Comm {
	protected Handler mHandler;

	/**
	 * Milliseconds between connection attempts after a failure or a drop; 0 means no retry.
	 * NetCommsLink and BTCommsLink set it.
	 */
	protected long retryTime				= 0;

	private volatile int mState				= STATE_IDLE;
	private volatile Link mLink				= null;

	protected LinkComm(Handler handler) {
		mHandler = handler;
	}

	/**
	 * The socket to address, not connected yet; null when the device can't be reached at all, with
	 * the reason in link.problem.
	 */
	protected abstract S create(Link link) throws IOException;

	/**
	 * Connects the socket to the link's address and port.
	 */
	protected abstract void open(S socket, Link link) throws IOException;

	protected abstract InputStream input(S socket) throws IOException;

	protected abstract OutputStream output(S socket) throws IOException;

	/**
	 * Opens a connection to address (port is the TCP port or RFCOMM channel) on a thread of its
	 * own, named after name in the notices. A connection already open is closed first.
	 */
	protected void start(String address, int port, String name) {
		Link link;
		synchronized (this) {
			if (mLink != null)
				mLink.cancel();
			link = new Link(address, port, name);
			mLink = link;
		}
		Thread t = new Thread(link);
		t.setName(getClass().getSimpleName() + "-" + name);
		t.start();
	}

	@Override
	public void write(byte[] buffer) {
		Link link = mLink;
		if (link != null)
			link.wire.write(buffer);
	}

	@Override
	public void disconnect() {
		stop();
	}

	/**
	 * Closes the connection and ends any retry; reported as STATE_IDLE if the link was not down
	 * already. connect() may be called again afterwards.
	 */
	@Override
	public void stop() {
		Link link;
		synchronized (this) {
			link = mLink;
			mLink = null;
		}
		if (link != null)
			link.cancel();
		setState(STATE_IDLE);
	}

	@Override
	public int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		if (mState != state) {
			mState = state;
			mHandler.obtainMessage(1, state, -1).sendToTarget();
		}
	}

	/**
	 * A link's own state change; dropped once the link was replaced or stopped.
	 */
	private synchronized void linkState(Link link, int state) {
		if (mLink == link && !link.cancelled)
			setState(state);
	}

	/**
	 * One connection (with its retries) to one device. Once cancelled it posts nothing more, so a
	 * newer connection's state is never overwritten by an old one.
	 */
	protected class Link implements Runnable {
		final String address;
		final int port;
		final String name;
		final Wire wire;
		/** Why the device can't be reached, for the first notice; null for a plain failure. */
		String problem = null;
		private volatile boolean cancelled = false;
		private volatile Thread thread = null;

		Link(String address, int port, String name) {
			this.address = address;
			this.port = port;
			this.name = name;
			wire = new Wire(mHandler, LinkComm.this.getClass().getSimpleName());
		}

		private boolean current() {
			return !cancelled && mLink == this;
		}

		@Override
		public void run() {
			thread = Thread.currentThread();
			boolean first = true;
			while (current()) {
				// Retries stay quiet: the link was reported down once and is reported again only
				// when it comes up.
				if (first)
					linkState(this, STATE_CONNECTING);
				boolean wasConnected = false;
				problem = null;
				try {
					S s = create(this);
					if (s != null) {
						synchronized (this) {
							if (cancelled)
								break;
							wire.hold(s);
						}
						open(s, this);
						InputStream in = input(s);
						synchronized (this) {
							if (cancelled)
								break;
							wire.open(output(s));
						}
						if (!current())
							break;
						wasConnected = true;
						linkState(this, STATE_CONNECTED);
						wire.read(in);
					}
				} catch (IOException | IllegalArgumentException | SecurityException e) {
					Log.d(LinkComm.this.getClass().getSimpleName(), name + " " + e.getMessage());
				}
				wire.close();
				if (!current())
					break;
				if (wasConnected)
					wire.toast("Connection to " + name + " lost");
				else if (first)
					wire.toast(problem != null ? problem : "Unable to connect to " + name);
				linkState(this, STATE_IDLE);
				first = false;
				if (retryTime <= 0)
					break;
				try {
					Thread.sleep(retryTime);
				} catch (InterruptedException e) {
				}
			}
			wire.close();
		}

		void cancel() {
			synchronized (this) {
				cancelled = true;
			}
			wire.close();
			Thread t = thread;
			if (t != null)
				t.interrupt();
		}
	}
}
