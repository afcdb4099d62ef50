package mkc.drivelinq.peripherals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bluetooth RFCOMM client link. connect() opens the socket on a thread of its own and everything
 * that happens is posted to the Handler given at construction:
 * what 1 = state change, arg1 = STATE_CONNECTING, STATE_CONNECTED or STATE_IDLE (down);
 * what 2 = bytes read, obj = byte[] (a fresh copy), arg1 = count;
 * what 3 = bytes written, obj = the byte[] passed to write, arg1 = its length;
 * what 5 = notice, data string "toast".
 * A refused or dropped connection is reported once and left down; the caller connects again.
 */
public class BluetoothComm extends Comm {
	private static final String TAG = "BluetoothComm";

	/**
	 * Service class of a Bluetooth network access point. TaxiLinQList compares a paired device's
	 * services with it.
	 */
	public static final UUID NAP_UUID = UUID.fromString("00001116-0000-1000-8000-00805F9B34FB");

	/**
	 * Serial port profile, the service plain serial devices (meters, printers, OBD, GPS) offer.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	static final int BUFFER_SIZE			= 1024;

	private Context mContext;
	private Handler mHandler;

	/**
	 * Milliseconds between connection attempts after a failure or a drop; 0 means no retry.
	 * BTCommsLink sets it.
	 */
	protected long retryTime				= 0;

	private volatile int mState				= STATE_IDLE;
	private volatile Link mLink				= null;

	public BluetoothComm(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * address is the device's MAC address. A channel above CHANNEL_DEFAULT is a TaxiLinQ channel
	 * (3 meter, 4 printer, 6 OBD, ...) and is opened as that RFCOMM channel; channel 0 or 1 opens
	 * the device's serial port service. The socket id (a port id or, for a GPS, the baud rate) is
	 * not needed on an RFCOMM link. A connection already open is closed first.
	 */
	@Override
	public void connect(String address, long socketid, int port) {
		Link link;
		synchronized (this) {
			if (mLink != null)
				mLink.cancel();
			link = new Link(address == null ? "" : address.trim().toUpperCase(), port);
			mLink = link;
		}
		Thread t = new Thread(link);
		t.setName("BluetoothComm-" + link.address);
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

	private BluetoothAdapter adapter() {
		BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		return (manager != null) ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Opens the RFCOMM socket: a numbered channel through the adapter's createRfcommSocket(int),
	 * which is not public API, else the serial port service.
	 */
	private static BluetoothSocket open(BluetoothDevice device, int channel) throws IOException {
		if (channel > Peripherals.CHANNEL_DEFAULT) {
			try {
				return (BluetoothSocket) device.getClass()
						.getMethod("createRfcommSocket", int.class).invoke(device, channel);
			} catch (Exception e) {
				Log.d(TAG, "RFCOMM channel " + channel + " not available, using SPP: " + e);
			}
		}
		return device.createRfcommSocketToServiceRecord(SPP_UUID);
	}

	/**
	 * One connection (with its retries) to one device. Once cancelled it posts nothing more, so a
	 * newer connection's state is never overwritten by an old one.
	 */
	private class Link implements Runnable {
		final String address;
		final int channel;
		private volatile boolean cancelled = false;
		private volatile Thread thread = null;
		private BluetoothSocket socket = null;
		private OutputStream out = null;
		private ExecutorService writer = null;

		Link(String address, int channel) {
			this.address = address;
			this.channel = channel;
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
				String problem = null;
				try {
					BluetoothAdapter adapter = adapter();
					if (adapter == null) {
						problem = "Bluetooth is not available";
					} else if (!BluetoothAdapter.checkBluetoothAddress(address)) {
						problem = "Invalid Bluetooth address " + address;
					} else if (!adapter.isEnabled()) {
						problem = "Bluetooth is off";
					} else {
						try {
							// Discovery slows a connection down a lot.
							adapter.cancelDiscovery();
						} catch (SecurityException e) {
						}
						BluetoothSocket s = open(adapter.getRemoteDevice(address), channel);
						synchronized (this) {
							if (cancelled)
								break;
							socket = s;
						}
						s.connect();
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
					}
				} catch (IOException | IllegalArgumentException | SecurityException e) {
					Log.d(TAG, address + " " + e.getMessage());
				}
				close();
				if (!current())
					break;
				if (wasConnected)
					toast("Connection to " + address + " lost");
				else if (first)
					toast(problem != null ? problem : "Unable to connect to " + address);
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
							Log.d(TAG, address + " write: " + e.getMessage());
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
