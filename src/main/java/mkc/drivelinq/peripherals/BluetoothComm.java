package mkc.drivelinq.peripherals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth RFCOMM client link; connects, reports and retries as LinkComm says.
 */
public class BluetoothComm extends LinkComm<BluetoothSocket> {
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

	private Context mContext;

	public BluetoothComm(Context context, Handler handler) {
		super(handler);
		mContext = context;
	}

	/**
	 * address is the device's MAC address. A channel above CHANNEL_DEFAULT is a TaxiLinQ channel
	 * (3 meter, 4 printer, 6 OBD, ...) and is opened as that RFCOMM channel; channel 0 or 1 opens
	 * the device's serial port service. The socket id (a port id or, for a GPS, the baud rate) is
	 * not needed on an RFCOMM link. A connection already open is closed first.
	 */
	@Override
	public void connect(String address, long socketid, int port) {
		String device = address == null ? "" : address.trim().toUpperCase();
		start(device, port, device);
	}

	private BluetoothAdapter adapter() {
		BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		return (manager != null) ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * The RFCOMM socket: a numbered channel through the adapter's createRfcommSocket(int), which
	 * is not public API, else the serial port service.
	 */
	@Override
	protected BluetoothSocket create(Link link) throws IOException {
		BluetoothAdapter adapter = adapter();
		if (adapter == null) {
			link.problem = "Bluetooth is not available";
		} else if (!BluetoothAdapter.checkBluetoothAddress(link.address)) {
			link.problem = "Invalid Bluetooth address " + link.address;
		} else if (!adapter.isEnabled()) {
			link.problem = "Bluetooth is off";
		} else {
			try {
				// Discovery slows a connection down a lot.
				adapter.cancelDiscovery();
			} catch (SecurityException e) {
			}
			BluetoothDevice device = adapter.getRemoteDevice(link.address);
			if (link.port > Peripherals.CHANNEL_DEFAULT) {
				try {
					return (BluetoothSocket) device.getClass()
							.getMethod("createRfcommSocket", int.class).invoke(device, link.port);
				} catch (Exception e) {
					Log.d(TAG, "RFCOMM channel " + link.port + " not available, using SPP: " + e);
				}
			}
			return device.createRfcommSocketToServiceRecord(SPP_UUID);
		}
		return null;
	}

	@Override
	protected void open(BluetoothSocket socket, Link link) throws IOException {
		socket.connect();
	}

	@Override
	protected InputStream input(BluetoothSocket socket) throws IOException {
		return socket.getInputStream();
	}

	@Override
	protected OutputStream output(BluetoothSocket socket) throws IOException {
		return socket.getOutputStream();
	}
}
