package com.peltanex;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Runner that owns an open UsbSerialPort: it polls the port for incoming bytes, hands them to the
 * Listener, and sends whatever writeAsync queued. Run it on its own thread (an executor); stop()
 * ends the loop within one read timeout, and the port is closed when the loop ends.
 */
public class SerialInputOutputManager implements Runnable {

    private static final String TAG = "SerialInputOutputManager";
    private static final int READ_TIMEOUT_MS = 200;
    private static final int WRITE_TIMEOUT_MS = 2000;
    private static final int BUFFER_SIZE = 4096;

    /**
     * Runner events; all of them arrive on the runner's thread.
     */
    public interface Listener {
        /**
         * The loop ended because of e (it is not called after stop()).
         */
        void onRunError(Exception e);

        /**
         * The loop has started and the port is being read.
         */
        void onReady();

        /**
         * Bytes read from the port, in a fresh array each time.
         */
        void onNewData(byte[] data);
    }

    private final UsbSerialPort mPort;
    private final Listener mListener;
    private final byte[] mReadBuffer = new byte[BUFFER_SIZE];
    private final ByteArrayOutputStream mWriteBuffer = new ByteArrayOutputStream();
    private volatile boolean mStopRequested = false;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    /**
     * Queues data for the runner to send; data queued before the runner starts goes out first.
     */
    public void writeAsync(byte[] data) {
        synchronized (mWriteBuffer) {
            mWriteBuffer.write(data, 0, data.length);
        }
    }

    /**
     * Asks the loop to end. A runner stopped before it started only closes the port.
     */
    public void stop() {
        mStopRequested = true;
    }

    @Override
    public void run() {
        try {
            if (!mStopRequested) {
                Log.i(TAG, "Running on " + mPort);
                if (mListener != null)
                    mListener.onReady();
                while (!mStopRequested)
                    step();
            }
            Log.i(TAG, "Stopped");
        } catch (Exception e) {
            Log.w(TAG, "Run ending due to exception: " + e.getMessage(), e);
            if (mListener != null && !mStopRequested)
                mListener.onRunError(e);
        } finally {
            try {
                mPort.close();
            } catch (IOException e) {
                Log.w(TAG, "Close: " + e.getMessage());
            }
        }
    }

    private void step() throws IOException {
        int n = mPort.read(mReadBuffer, READ_TIMEOUT_MS);
        if (n > 0 && mListener != null)
            mListener.onNewData(Arrays.copyOf(mReadBuffer, n));

        byte[] out = null;
        synchronized (mWriteBuffer) {
            if (mWriteBuffer.size() > 0) {
                out = mWriteBuffer.toByteArray();
                mWriteBuffer.reset();
            }
        }
        if (out != null)
            mPort.write(out, WRITE_TIMEOUT_MS);
    }
}
