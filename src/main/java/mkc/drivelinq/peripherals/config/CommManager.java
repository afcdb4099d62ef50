/*
 * Lets the user choose how one peripheral is connected and saves that choice. onCreate reads the
 * peripheral key and the link type from the launching intent, and for a Bluetooth link it fetches
 * the local adapter. onStart asks for Bluetooth to be turned on if it is off; otherwise it opens
 * DeviceList with a caption that fits the peripheral, or it starts a QR scan. onActivityResult
 * writes the chosen type, device name, address and port id into the private "Peripherals"
 * preferences under per-peripheral keys, or it copies a scan result to the clipboard, and then
 * finishes.
 */
package mkc.drivelinq.peripherals.config;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import mkc.drivelinq.R;
import mkc.drivelinq.peripherals.Peripherals;

public class CommManager extends Activity {

	/**
	 * Extras key for the device name that DeviceList sends back in its result.
	 */
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Extras key for the link type; it is passed to DeviceList unchanged.
	 */
	public static final String COMM_TYPE = "COMM_TYPE";
	/**
	 * Extras key for the peripheral key, which onStart and onActivityResult match by substring.
	 */
	public static final String BT_CHECK = "BT_CHECK";
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Not null once onCreate has passed its extras check, because a missing extra becomes the text
	 * "null".
	 */
	private String PeripheralToCheck = null;
	private String PeripheralComm = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Appending "" turns a missing extra into the text "null", so the contains() checks
			// below get a string rather than a null. A missing link type is passed on empty, so
			// DeviceList falls back to its network default.
			PeripheralToCheck = extras.getString(BT_CHECK) + "";
			PeripheralComm = extras.getString(COMM_TYPE, "");
		} else {
			// With no extras there is nothing to configure, and the return stops the null fields
			// from being read below.
			finish();
			return;
		}
		// This is a substring test, so any link type that contains "bluetooth" takes this path.
		if (PeripheralComm.contains("bluetooth")) {
			// Get local Bluetooth adapter
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// If the adapter is null, then Bluetooth is not supported
			if (mBluetoothAdapter == null) {
				Toast.makeText(this,
						getResources().getString(R.string.BT_NOT_AVAILABLE),
						Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent intentEnableBt = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The return holds back the device list. The answer to this request arrives in
				// onActivityResult under REQUEST_ENABLE_BT.
				startActivityForResult(intentEnableBt, REQUEST_ENABLE_BT);
				return;
			}
		}

		// The branches are tested in order with contains, and the first match wins, so a key
		// holding two names takes the earlier branch. Each DeviceList launch differs only in its
		// caption. The peripheral key and link type go along, and the result comes back under
		// REQUEST_CONNECT_DEVICE.
		if (PeripheralToCheck.contains("meter")) {
			Bundle bundle = new Bundle();
			Intent serverIntent = null;
			serverIntent = new Intent(this, DeviceList.class);
			bundle.putString("Caption", getResources().getString(
					R.string.BT_METER_INTERFACE));
			bundle.putString("peripheral", PeripheralToCheck);
			bundle.putString("peripheral_comm", PeripheralComm);
			serverIntent.putExtras(bundle);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		} else if (PeripheralToCheck.contains("printer")) {
			Bundle bundle = new Bundle();
			Intent serverIntent = null;
			serverIntent = new Intent(this, DeviceList.class);
			bundle.putString("Caption", getResources().getString(
					R.string.BT_PRINTER_INTERFACE));
			bundle.putString("peripheral", PeripheralToCheck);
			bundle.putString("peripheral_comm", PeripheralComm);
			serverIntent.putExtras(bundle);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		} else if (PeripheralToCheck.contains("pos")) {
			Bundle bundle = new Bundle();
			Intent serverIntent = null;
			serverIntent = new Intent(this, DeviceList.class);
			bundle.putString("Caption",
					getResources().getString(R.string.POS_INTERFACE));
			bundle.putString("peripheral", PeripheralToCheck);
			bundle.putString("peripheral_comm", PeripheralComm);
			serverIntent.putExtras(bundle);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		} else if (PeripheralToCheck.contains("obd")) {
			Bundle bundle = new Bundle();
			Intent serverIntent = null;
			serverIntent = new Intent(this, DeviceList.class);
			bundle.putString("Caption",
					getResources().getString(R.string.OBD_INTERFACE));
			bundle.putString("peripheral", PeripheralToCheck);
			bundle.putString("peripheral_comm", PeripheralComm);
			serverIntent.putExtras(bundle);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		} else if (PeripheralToCheck.contains("cardreader")) {
			Bundle bundle = new Bundle();
			Intent serverIntent = null;
			serverIntent = new Intent(this, DeviceList.class);
			bundle.putString("Caption",
					getResources().getString(R.string.SWIPE));
			bundle.putString("peripheral", PeripheralToCheck);
			bundle.putString("peripheral_comm", PeripheralComm);
			serverIntent.putExtras(bundle);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		} else if (PeripheralToCheck.contains("taxilinq")) {
			Bundle bundle = new Bundle();
			Intent serverIntent = null;
			serverIntent = new Intent(this, DeviceList.class);
			bundle.putString("Caption", getResources().getString(
					R.string.TAXILINQ_INTERFACE));
			bundle.putString("peripheral", PeripheralToCheck);
			bundle.putString("peripheral_comm", PeripheralComm);
			serverIntent.putExtras(bundle);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		} else if (PeripheralToCheck.contains("curb")) {
			Bundle bundle = new Bundle();
			Intent serverIntent = null;
			serverIntent = new Intent(this, DeviceList.class);
			bundle.putString("Caption", getResources().getString(
					R.string.CURB_INTERFACE));
			bundle.putString("peripheral", PeripheralToCheck);
			bundle.putString("peripheral_comm", PeripheralComm);
			serverIntent.putExtras(bundle);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		} else if (PeripheralToCheck.contains("rlc")) {
			Bundle bundle = new Bundle();
			Intent serverIntent = null;
			serverIntent = new Intent(this, DeviceList.class);
			bundle.putString("Caption",
					getResources().getString(R.string.RLC));
			bundle.putString("peripheral", PeripheralToCheck);
			bundle.putString("peripheral_comm", PeripheralComm);
			serverIntent.putExtras(bundle);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		} else if (PeripheralToCheck.contains("qrcode")) {
			// A QR scan does not use DeviceList; its result is taken at the top of
			// onActivityResult.
			IntentIntegrator.initiateScan(this);
		} else {
			// A key that matches none of the names has nothing to configure, so the activity just
			// closes.
			finish();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This runs before the request-code switch. Whenever the parse gives a non-null result,
		// the scan branch handles it and returns before any device result is looked at.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, data);
		if (scanResult != null) {
			// handle scan result
			Log.d("DriveLinQ", "Scan Format:" + scanResult.getFormatName() + ", Result: " + scanResult.getContents());
		    // This is the legacy text-only clipboard API; it receives the scanned contents as
		    // plain text.
		    ClipboardManager clip=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); 
		    clip.setText(scanResult.getContents());
		    finish();
		    return;
		}
		
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:

			// When DeviceList returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {

				// The extras are read without a null check, so a RESULT_OK reply must carry a
				// bundle.
				String PeripheralName = data.getExtras().getString("peripheral");
				int CommChoice = data.getExtras().getInt("device_type");
				// A device type of -1 marks a cancelled selection, and nothing is saved.
				if (CommChoice == -1) {
					Log.d("DriveLinQ", PeripheralName+": selection cancelled");
					finish();
					return;
				}
				String comm_name = data.getExtras().getString(DEVICE_NAME);
				String comm_port = data.getExtras().getString("device_address");
				// Bundle.getLong returns 0 when the key is absent, so a missing port or pin id is
				// stored as 0.
				long port_id = data.getExtras().getLong(
						"device_port");
				long pin_id = data.getExtras().getLong(
						"device_pin");

				Log.d("DriveLinQ", PeripheralName+":"+comm_name+" "+comm_port+" "+String.valueOf(port_id));
				// The names are tested in the same order as in onStart, so one key maps to the
				// same peripheral on both sides.
				if (PeripheralName.contains("meter")) {
					// Record the last used address
					SharedPreferences pref = getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
					SharedPreferences.Editor pref_editor = pref.edit();
					// The int choice is widened to long here. Readers of this key must use
					// getLong.
					pref_editor.putLong(
							"MeterType", CommChoice);
					// Choice 0 blanks the device name and address so that no old address stays
					// with it. The port id is still stored.
					if(CommChoice==0) {
						comm_name = "";
						comm_port = "";
					}
					pref_editor.putString("MeterDevice", comm_name);
					pref_editor.putString("MeterPort", comm_port);
					pref_editor.putLong(
							"MeterPortId", port_id);
					// commit writes at once, before finish closes the activity.
					pref_editor.commit();
				} else if (PeripheralName.contains("printer")) {
					// Record the last used address
					SharedPreferences pref = getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
					SharedPreferences.Editor pref_editor = pref.edit();
					pref_editor.putLong("PrinterType",
							CommChoice);
					if(CommChoice==0) {
						comm_name = "";
						comm_port = "";
					}
					pref_editor.putString("PrinterDevice", comm_name);
					pref_editor.putString("PrinterPort", comm_port);
					pref_editor.putLong("PrinterPortId",
							port_id);
					pref_editor.commit();
				} else if (PeripheralName.contains("pos")) {
					// Record the last used address
					SharedPreferences pref = getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
					SharedPreferences.Editor pref_editor = pref.edit();
					pref_editor.putLong(
							"POSType", CommChoice);
					if(CommChoice==0) {
						comm_name = "";
						comm_port = "";
					}
					pref_editor.putString("POSDevice", comm_name);
					pref_editor.putString("POSPort", comm_port);
					pref_editor.putLong("POSPortId",
							port_id);
					pref_editor.commit();
				} else if (PeripheralName.contains("obd")) {
					// Record the last used address
					SharedPreferences pref = getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
					SharedPreferences.Editor pref_editor = pref.edit();
					pref_editor.putLong(
							"OBDType", CommChoice);
					if(CommChoice==0) {
						comm_name = "";
						comm_port = "";
					}
					pref_editor.putString("OBDDevice", comm_name);
					pref_editor.putString("OBDPort", comm_port);
					pref_editor.putLong("OBDPortId",
							port_id);
					pref_editor.commit();
				} else if (PeripheralName.contains("cardreader")) {
					// Record the last used address
					SharedPreferences pref = getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
					SharedPreferences.Editor pref_editor = pref.edit();
					pref_editor.putLong("ReaderType",
							CommChoice);
					if(CommChoice==0) {
						comm_name = "";
						comm_port = "";
					}
					pref_editor.putString("ReaderDevice", comm_name);
					pref_editor.putString("ReaderPort", comm_port);
					pref_editor.putLong("ReaderPortId",
							port_id);
					pref_editor.commit();
				} else if (PeripheralName.contains("taxilinq")) {
					// Record the last used address
					SharedPreferences pref = getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
					SharedPreferences.Editor pref_editor = pref.edit();
					pref_editor.putLong(
							"TaxiLinQType",
							CommChoice);
					// When TaxiLinQ uses choice 0, the meter, printer and POS types are also set
					// to 0. Their stored device, port and port-id entries are left as they were.
					if (CommChoice == 0) {
						// Set all others (except TaxiLinQ) to internal choice
						pref_editor.putLong(
								"MeterType",
								CommChoice);
						pref_editor.putLong(
								"PrinterType",
								CommChoice);
						pref_editor.putLong(
								"POSType",
								CommChoice);
					}
					if (CommChoice == 0) {
						comm_name = "";
						comm_port = "";
					}
					pref_editor.putString("TaxiLinQDevice",
							comm_name);
					pref_editor.putString("TaxiLinQPort", comm_port);
					// A port id of 0, including an absent one, is replaced by
					// Peripherals.CHANNEL_APR. For example, a reply with no "device_port" stores
					// CHANNEL_APR as TaxiLinQPortId.
					if (port_id == 0) {
						port_id = Peripherals.CHANNEL_APR;
					}
					pref_editor.putLong("TaxiLinQPortId",
							port_id);
					// Only the TaxiLinQ branch stores the pin id.
					pref_editor.putLong("TaxiLinQPinId",
							pin_id);
					pref_editor.commit();

					// The GPS flags live in the default shared preferences, a separate file from
					// "Peripherals", so they need their own editor and commit.
					if (CommChoice == 0) {
						// Disable GPS
						SharedPreferences pref_gps = PreferenceManager
								.getDefaultSharedPreferences(getBaseContext());

						SharedPreferences.Editor gps_editor = pref_gps.edit();
						gps_editor.putBoolean("startBTGps", false);
						gps_editor.putBoolean("useGPS", false);
						gps_editor.commit();
					}
				} else if (PeripheralName.contains("curb")) {
					// Record the last used address
					SharedPreferences pref = getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
					SharedPreferences.Editor pref_editor = pref.edit();
					Log.d("CURB", CommChoice + " | " + comm_name + " | " + comm_port + " | " + port_id);
					// CURB and DeviceList read the type as an int.
					pref_editor.putInt("CurbType", CommChoice);
					if(CommChoice==0) {
						comm_name = "";
						comm_port = "";
					}
					pref_editor.putString("CurbDevice", comm_name);
					pref_editor.putString("CurbPort", comm_port);
					pref_editor.putLong("CurbPortId",
							port_id);
					pref_editor.commit();
				} else if (PeripheralName.contains("rlc")) {
					// Record the last used address
					SharedPreferences pref = getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
					SharedPreferences.Editor pref_editor = pref.edit();
					// Logs the choice, name, address and port id before they are saved; a choice
					// of 0 blanks the name and address below.
					Log.d("Rooflight", CommChoice + " | " + comm_name + " | " + comm_port + " | " + port_id);
					pref_editor.putLong("RLCType",
							CommChoice);
					if(CommChoice==0) {
						comm_name = "";
						comm_port = "";
					}
					pref_editor.putString("RLCDevice", comm_name);
					pref_editor.putString("RLCPort", comm_port);
					pref_editor.putLong("RLCPortId",
							port_id);
					pref_editor.commit();
				}
				// Exit this activity now
				finish();
			} else {
				// Exit this activity now
				finish();
			}
			// The activity finishes whether or not a peripheral branch matched, and whether or not
			// the result was OK.
			break;
		case REQUEST_ENABLE_BT:
			// Once Bluetooth is turned on, the activity closes here instead of going on to the
			// device list.
			if (resultCode == Activity.RESULT_OK) {
				finish();
			} else {
				// User did not enable Bluetooth or an error occured
				Toast.makeText(this,
						getResources().getString(R.string.BT_DISABLED),
						Toast.LENGTH_SHORT).show();
				// If the user refuses or the request fails, a short notice is shown and nothing is
				// saved.
				finish();
			}
			break;
		}
	}
}
