package mkc.drivelinq.peripherals;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The open side of a socket link (NetComm, BluetoothComm, NetServer's client): the socket, its
 * output stream and the one thread that writes to it. What it reads and writes is posted to the
 * link's Handler: what 2 = bytes read, obj = byte[] (a fresh copy), arg1 = count; what 3 = bytes
 * written, obj = the byte[] passed to write, arg1 = its length; what 5 = notice, data string
 * "toast".
 */
public class Wire {
	static final int BUFFER_SIZE			= 1024;

	private final Handler mHandler;
	private final String tag;
	private Closeable socket				= null;
	private OutputStream out				= null;
	private ExecutorService writer			= null;

	public Wire(Handler handler, String tag) {
		mHandler = handler;
		this.tag = tag;
	}

	/**
	 * The socket that close() closes, from before it connects.
	 */
	public synchronized void hold(Closeable socket) {
		this.socket = socket;
	}

	/**
	 * The socket is connected: write() sends to out from now on.
	 */
	public synchronized void open(OutputStream out) {
		this.out = out;
		writer = Executors.newSingleThreadExecutor();
	}

	/**
	 * Sends on the writer thread, so it may be called from the UI thread; dropped when not open.
	 */
	public synchronized void write(final byte[] buffer) {
		if (buffer == null || writer == null || out == null)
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
					Log.d(tag, "write: " + e.getMessage());
				}
			}
		});
	}

	/**
	 * Posts what comes in until the other end closes or close() is called.
	 */
	public void read(InputStream in) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int count;
		while ((count = in.read(buffer)) >= 0) {
			synchronized (this) {
				if (socket == null)
					break;
			}
			if (count > 0) {
				byte[] data = new byte[count];
				System.arraycopy(buffer, 0, data, 0, count);
				mHandler.obtainMessage(2, count, -1, data).sendToTarget();
			}
		}
	}

	public synchronized void close() {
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

	public void toast(String text) {
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
}
