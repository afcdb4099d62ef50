package com.eldatro;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import mkc.drivelinq.peripherals.Comm;
import mkc.drivelinq.peripherals.Wire;

/**
 * TCP server link for PassThrough: an OBD program connects to it as it would to a Wi-Fi ELM327
 * adapter and talks to the vehicle's adapter through the app. It starts listening when built
 * (nothing calls start) on this device's loopback address, port PORT (or the one the
 * "Peripherals" preference PassThroughPort names), and serves one client at a time. Everything is
 * posted to the Handler given at construction:
 * what 1 = state change, arg1 = STATE_LISTEN (waiting for a client), STATE_CONNECTED (a client is
 * attached) or STATE_IDLE (stopped, or the port could not be opened);
 * what 2 (bytes from the client), 3 (bytes written) and 5 (notice) as in Wire.
 * If the port cannot be opened it tries again every RETRY_TIME ms until stop().
 */
public class NetServer extends Comm {
	private static final String TAG = "NetServer";

	/**
	 * The port Wi-Fi ELM327 adapters answer on, where OBD programs look for one.
	 */
	static final int PORT				= 35000;
	static final long RETRY_TIME		= 5000;

	private Handler mHandler;

	private volatile int mState			= STATE_IDLE;
	private volatile boolean stopped	= false;
	private ServerSocket server			= null;
	private final Wire client;
	private Thread thread				= null;
	private final int port;

	public NetServer(Context context, Handler handler) {
		mHandler = handler;
		client = new Wire(handler, TAG);
		port = (int) context.getSharedPreferences("Peripherals", Context.MODE_PRIVATE).getLong("PassThroughPort", PORT);
		thread = new Thread(new Listener());
		thread.setName("NetServer-" + port);
		thread.start();
	}

	/**
	 * Sends to the attached client; dropped when there is none.
	 */
	@Override
	public void write(byte[] buffer) {
		client.write(buffer);
	}

	/**
	 * Closes the client and the listening socket for good; reported as STATE_IDLE.
	 */
	@Override
	public void stop() {
		stopped = true;
		ServerSocket s;
		synchronized (this) {
			s = server;
			server = null;
			client.close();
		}
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		Thread t = thread;
		if (t != null)
			t.interrupt();
		setState(STATE_IDLE);
	}

	@Override
	public void disconnect() {
		stop();
	}

	@Override
	public int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		// After stop() only STATE_IDLE may be posted, in case the listener was between checks.
		if (stopped && state != STATE_IDLE)
			return;
		if (mState != state) {
			mState = state;
			mHandler.obtainMessage(1, state, -1).sendToTarget();
		}
	}

	private class Listener implements Runnable {
		@Override
		public void run() {
			boolean reported = false;
			while (!stopped) {
				ServerSocket s = null;
				try {
					s = new ServerSocket();
					s.setReuseAddress(true);
					s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
					synchronized (NetServer.this) {
						if (stopped) {
							s.close();
							break;
						}
						server = s;
					}
					reported = false;
					serve(s);
				} catch (IOException | SecurityException e) {
					Log.d(TAG, "port " + port + ": " + e.getMessage());
					if (!stopped && !reported) {
						reported = true;
						client.toast("Unable to listen on port " + port);
						setState(STATE_IDLE);
					}
				}
				if (s != null) {
					try {
						s.close();
					} catch (IOException e) {
					}
				}
				if (stopped)
					break;
				try {
					Thread.sleep(RETRY_TIME);
				} catch (InterruptedException e) {
				}
			}
			client.close();
		}

		/**
		 * Accepts clients one after the other until the listening socket fails or is closed.
		 */
		private void serve(ServerSocket s) throws IOException {
			while (!stopped) {
				setState(STATE_LISTEN);
				Socket c = s.accept();
				InputStream in;
				synchronized (NetServer.this) {
					if (stopped) {
						c.close();
						return;
					}
					client.hold(c);
					c.setTcpNoDelay(true);
					in = c.getInputStream();
					client.open(c.getOutputStream());
				}
				setState(STATE_CONNECTED);
				try {
					client.read(in);
				} catch (IOException e) {
					Log.d(TAG, "client: " + e.getMessage());
				}
				client.close();
				if (!stopped)
					client.toast("OBD client disconnected");
			}
		}
	}
}
