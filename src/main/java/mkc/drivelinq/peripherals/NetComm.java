package mkc.drivelinq.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP client link. connect() opens the socket on a thread of its own and everything that happens
 * is posted to the Handler given at construction:
 * what 1 = state change, arg1 = STATE_CONNECTING, STATE_CONNECTED or STATE_IDLE (down);
 * what 2 = bytes read, obj = byte[] (a fresh copy), arg1 = count;
 * what 3 = bytes written, obj = the byte[] passed to write, arg1 = its length;
 * what 5 = notice, data string "toast".
 * A refused or dropped connection is reported once and left down; the caller connects again.
 * write() hands the bytes to a writer thread, so it may be called from the UI thread.
 */
public class NetComm extends Comm {
	private static final String TAG = "NetComm";

	static final int CONNECT_TIMEOUT		= 10000;
	static final int BUFFER_SIZE			= 1024;

	private Handler mHandler;

	/**
	 * Milliseconds between connection attempts after a failure or a drop; 0 means no retry.
	 * NetCommsLink sets it.
	 */
	protected long retryTime				= 0;

	private volatile int mState				= STATE_IDLE;
	private volatile Link mLink				= null;

	/**
	 * The context is not needed by a socket.
	 */
	public NetComm(Context context, Handler handler) {
		mHandler = handler;
	}

	/**
	 * address is the host name or address, socketid the TCP port. The ids 1 to 5 are TaxiLinQ
	 * channels (CommManager stores 2 when no port was given) and are taken as that channel's
	 * socket on the box (Peripherals.SOCKET_*). The channel is not needed on a TCP link. A
	 * connection already open is closed first.
	 */
	@Override
	public void connect(String address, long socketid, int port) {
		Link link;
		synchronized (this) {
			if (mLink != null)
				mLink.cancel();
			link = new Link(address == null ? "" : address.trim(), tcpPort(socketid));
			mLink = link;
		}
		Thread t = new Thread(link);
		t.setName("NetComm-" + link.host + ":" + link.port);
		t.start();
	}

	@Override
	public void write(byte[] buffer) {
		Link link = mLink;
		if (link != null && buffer != null)
			link.write(buffer);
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

	private static int tcpPort(long socketid) {
		switch ((int) socketid) {
		case Peripherals.CHANNEL_GPS:		return Peripherals.SOCKET_GPS;
		case Peripherals.CHANNEL_APR:		return Peripherals.SOCKET_APR;
		case Peripherals.CHANNEL_METER:		return Peripherals.SOCKET_METER;
		case Peripherals.CHANNEL_PRINTER:	return Peripherals.SOCKET_PRINTER;
		case Peripherals.CHANNEL_POS:		return Peripherals.SOCKET_POS;
		default:							return (int) socketid;
		}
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

	private void toast(String text) {
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * One connection (with its retries) to one host and port. Once cancelled it posts nothing
	 * more, so a newer connection's state is never overwritten by an old one.
	 */
	private class Link implements Runnable {
		final String host;
		final int port;
		private volatile boolean cancelled = false;
		private volatile Thread thread = null;
		private Socket socket = null;
		private OutputStream out = null;
		private ExecutorService writer = null;

		Link(String host, int port) {
			this.host = host;
			this.port = port;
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
				try {
					Socket s = new Socket();
					synchronized (this) {
						if (cancelled)
							break;
						socket = s;
					}
					s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
					s.setTcpNoDelay(true);
					InputStream in = s.getInputStream();
					synchronized (this) {
						if (cancelled)
							break;
						out = s.getOutputStream();
						writer = Executors.newSingleThreadExecutor();
					}
					if (!current())
						break;
					wasConnected = true;
					linkState(this, STATE_CONNECTED);
					byte[] buffer = new byte[BUFFER_SIZE];
					int count;
					while ((count = in.read(buffer)) >= 0) {
						if (!current())
							break;
						if (count > 0) {
							byte[] data = new byte[count];
							System.arraycopy(buffer, 0, data, 0, count);
							mHandler.obtainMessage(2, count, -1, data).sendToTarget();
						}
					}
				} catch (IOException | IllegalArgumentException | SecurityException e) {
					Log.d(TAG, host + ":" + port + " " + e.getMessage());
				}
				close();
				if (!current())
					break;
				if (wasConnected)
					toast("Connection to " + host + ":" + port + " lost");
				else if (first)
					toast("Unable to connect to " + host + ":" + port);
				linkState(this, STATE_IDLE);
				first = false;
				if (retryTime <= 0)
					break;
				try {
					Thread.sleep(retryTime);
				} catch (InterruptedException e) {
				}
			}
			close();
		}

		void write(final byte[] buffer) {
			synchronized (this) {
				if (writer == null || out == null)
					return;
				final OutputStream o = out;
				writer.execute(new Runnable() {
					@Override
					public void run() {
						try {
							o.write(buffer);
							o.flush();
							mHandler.obtainMessage(3, buffer.length, -1, buffer).sendToTarget();
						} catch (IOException e) {
							// The reader sees the broken socket and reports the drop.
							Log.d(TAG, host + ":" + port + " write: " + e.getMessage());
						}
					}
				});
			}
		}

		void cancel() {
			cancelled = true;
			close();
			Thread t = thread;
			if (t != null)
				t.interrupt();
		}

		private synchronized void close() {
			if (writer != null) {
				writer.shutdown();
				writer = null;
			}
			out = null;
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
				socket = null;
			}
		}
	}
}
