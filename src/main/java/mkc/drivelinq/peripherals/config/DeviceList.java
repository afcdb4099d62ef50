/*
 * Lets the user choose a device type and then a network host and port or a Bluetooth device for
 * one peripheral kind, and returns the choice to the caller as a result intent. onCreate reads the
 * launching extras and loads the saved settings for the named kind from the "Peripherals"
 * preferences. It then builds either the network form or the Bluetooth lists. In Bluetooth mode,
 * getBluetoothInfo lists bonded devices, the scan button starts doDiscovery, and mReceiver fills
 * the list of new devices. Every selection path ends in finishWithValues, which replaces the
 * default cancelled result with RESULT_OK.
 */
package mkc.drivelinq.peripherals.config;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrerex.reader;
import com.eldatro.obd;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import mkc.drivelinq.R;
import mkc.drivelinq.cmi.CMI;
import mkc.drivelinq.content.CRC32;
import mkc.drivelinq.peripherals.APR;
import mkc.drivelinq.peripherals.CURB;
import mkc.drivelinq.peripherals.Peripherals;
import mkc.drivelinq.peripherals.Rooflight;

public class DeviceList extends Activity 
{
	/**
	 * Keys of the result intent; EXTRA_PERIPHERAL and EXTRA_PERIPHERAL_COMM, like CAPTION, are
	 * also read from the launching intent.
	 */
	public static final String EXTRA_DEVICE_NAME = "device_name";
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	public static final String EXTRA_DEVICE_PORT = "device_port";
	public static final String EXTRA_DEVICE_PIN = "device_pin";
	public static final String EXTRA_DEVICE_TYPE = "device_type";
	public static final String EXTRA_PERIPHERAL = "peripheral";	
	public static final String EXTRA_PERIPHERAL_COMM = "peripheral_comm";
	public static final String CAPTION = "Caption";
	/**
	 * These strings hold the same values as the platform Bluetooth extra and action names, so they
	 * can be compared against received intents.
	 */
	public static final String EXTRA_DEVICE = "android.bluetooth.device.extra.DEVICE";
	public static final String EXTRA_NAME = "android.bluetooth.device.extra.NAME";
	public static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";
	public static final String EXTRA_PASSKEY = "android.bluetooth.device.extra.PASSKEY";
	public static final int PAIRING_VARIANT_PIN = 0;
	public static final int PAIRING_VARIANT_PASSKEY = 1;
	public static final int PAIRING_VARIANT_PASSKEY_CONFIRMATION = 2;

	/**
	 * Set only in Bluetooth mode, so it stays null on the network path; onDestroy checks for that.
	 */
	private BluetoothAdapter mBtAdapter;
	/**
	 * Paired entries and discovered entries both use the text form "name\naddress", which the
	 * click listeners split back apart.
	 */
	private SelectableListAdapter mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private SelectableListAdapter mTypesArrayAdapter;
	/**
	 * Matched with contains() against each kind keyword; a missing extra becomes the text "null"
	 * here because of the string concatenation in onCreate.
	 */
	private String mPeripheral = "";
	/**
	 * Returned as EXTRA_DEVICE_TYPE; it starts as the saved type and changes when a row in the
	 * type list is tapped.
	 */
	private int mSelectedType = -1;
	/**
	 * Saved type index for the current kind, or -1 when no kind keyword matched.
	 */
	private int mType = -1;
	/**
	 * Saved device name and address; in network mode mPort holds the host and mPortId the port
	 * shown in the form.
	 */
	private String mDevice = "";	
	private String mPort = "";	
	private long mPortId = 0;
	/**
	 * Loaded only for the taxilinq, curb and rlc kinds.
	 */
	private long mPinId = 0;
	/**
	 * Chooses the UI: text containing "net" gives the network form, and anything else gives the
	 * Bluetooth lists.
	 */
	private String mPeripheralComm = "";
	private boolean waitingForBonding = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView; it enables the title progress spinner that doDiscovery
		// and mReceiver toggle.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);		
		setContentView(R.layout.device_list);
		
        Bundle extras = getIntent().getExtras();
        if (extras != null) 
        {
        	// Concatenating with "" turns a missing caption into the text "null" rather than
        	// passing null to setTitle.
        	setTitle(extras.getString(CAPTION) + "");
        	mPeripheral = extras.getString(EXTRA_PERIPHERAL) + "";
        	mPeripheralComm = extras.getString(EXTRA_PERIPHERAL_COMM, "");
        } 
        
        // A missing or empty communication extra falls back to network mode.
        if (mPeripheralComm.length() == 0)
        	mPeripheralComm = "net";
		
		// Leaving by back or Cancel therefore reports RESULT_CANCELED; only finishWithValues
		// overrides it.
		setResult(Activity.RESULT_CANCELED);		
				
        Button scanButton = (Button) findViewById(R.id.button_scan);
        // The button hides itself after starting a scan, so each screen offers one scan.
        scanButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                v.setVisibility(View.GONE);
            }
        });        

		mTypesArrayAdapter = new SelectableListAdapter(this, R.layout.device_name);
		ListView typesView = (ListView) findViewById(R.id.device_types);
		typesView.setAdapter(mTypesArrayAdapter);
		typesView.setOnItemClickListener(mTypeClickListener);

		// Each kind reads its own key prefix from one private preferences file, with 0 or "" as
		// defaults when nothing was saved.
		SharedPreferences peripherals = getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
		
		// The first matching keyword wins, so a kind text containing both "pos" and "obd" takes
		// the pos branch.
		if (mPeripheral.contains("meter")) 
		{
			mType = (int) peripherals.getLong("MeterType", 0);
			mDevice = peripherals.getString("MeterDevice", "");
			mPort = peripherals.getString("MeterPort", "");
			mPortId = peripherals.getLong("MeterPortId", 0);
			findViewById(R.id.title_device_types).setVisibility(View.VISIBLE);
			
			// Only meters whose Bluetooth-support flag is 1 are listed, so list positions can
			// differ from meter indices. For example, with only meters 0 and 2 supported, meter 2
			// sits at position 1. The saved row is therefore found by item id and selected at the
			// adapter's last position.
			for(int i=0;i<CMI.meterNames.length;i++)
			if (CMI.meterBTSupport[i] == 1)
			{
				StateListItem stateListItem = new StateListItem(CMI.meterNames[i], i);
				mTypesArrayAdapter.add(stateListItem);
				if (stateListItem.id == mType)
					mTypesArrayAdapter.setSelectable(mTypesArrayAdapter.getCount()-1);
			}
		}
		else
		if (mPeripheral.contains("printer")) 
		{
			mType = (int) peripherals.getLong("PrinterType", 0);
			mDevice = peripherals.getString("PrinterDevice", "");
			mPort = peripherals.getString("PrinterPort", "");
			mPortId = peripherals.getLong("PrinterPortId", 0);
			findViewById(R.id.title_device_types).setVisibility(View.VISIBLE);
			
			// For the kinds below every name is listed, so the list position equals the type index
			// and setSelectable(i) marks the saved row.
			for(int i=0;i<CMI.printerNames.length;i++)
			{
				StateListItem stateListItem = new StateListItem(CMI.printerNames[i], i);
				mTypesArrayAdapter.add(stateListItem);
				if (i == mType)
					mTypesArrayAdapter.setSelectable(i);
			}		
		}
		else
		if (mPeripheral.contains("pos")) 
		{
			mType = (int) peripherals.getLong("POSType", 0);
			mDevice = peripherals.getString("POSDevice", "");
			mPort = peripherals.getString("POSPort", "");
			mPortId = peripherals.getLong("POSPortId", 0);
			findViewById(R.id.title_device_types).setVisibility(View.VISIBLE);
			
			for(int i=0;i<Peripherals.POSNames.length;i++)
			{
				StateListItem stateListItem = new StateListItem(Peripherals.POSNames[i], i);
				mTypesArrayAdapter.add(stateListItem);
				if (i == mType)
					mTypesArrayAdapter.setSelectable(i);
			}
		}
		else
		if (mPeripheral.contains("obd")) 
		{
			mType = (int) peripherals.getLong("OBDType", 0);
			mDevice = peripherals.getString("OBDDevice", "");
			mPort = peripherals.getString("OBDPort", "");
			mPortId = peripherals.getLong("OBDPortId", 0);
			findViewById(R.id.title_device_types).setVisibility(View.VISIBLE);

			for(int i=0;i<obd.OBDNames.length;i++)
			{
				StateListItem stateListItem = new StateListItem(obd.OBDNames[i], i);
				mTypesArrayAdapter.add(stateListItem);
				if (i == mType)
					mTypesArrayAdapter.setSelectable(i);
			}					
		}
		else
		if (mPeripheral.contains("cardreader")) 
		{
			mType = (int) peripherals.getLong("ReaderType", 0);
			mDevice = peripherals.getString("ReaderDevice", "");
			mPort = peripherals.getString("ReaderPort", "");
			mPortId = peripherals.getLong("ReaderPortId", 0);
			findViewById(R.id.title_device_types).setVisibility(View.VISIBLE);

			for(int i=0;i<reader.ReaderNames.length;i++)
			{
				StateListItem stateListItem = new StateListItem(reader.ReaderNames[i], i);
				mTypesArrayAdapter.add(stateListItem);
				if (i == mType)
					mTypesArrayAdapter.setSelectable(i);
			}					
		}
		else
		if (mPeripheral.contains("taxilinq")) 
		{
			mType = (int) peripherals.getLong("TaxiLinQType", 0);
			mDevice = peripherals.getString("TaxiLinQDevice", "");
			mPort = peripherals.getString("TaxiLinQPort", "");
			mPortId = peripherals.getLong("TaxiLinQPortId", 0);
			mPinId = peripherals.getLong("TaxiLinQPinId", 0);
			findViewById(R.id.title_device_types).setVisibility(View.VISIBLE);

			for(int i=0;i<APR.Names.length;i++)
			{
				StateListItem stateListItem = new StateListItem(APR.Names[i], i);
				mTypesArrayAdapter.add(stateListItem);
				if (i == mType)
					mTypesArrayAdapter.setSelectable(i);
			}					
		}
		else
		if (mPeripheral.contains("curb")) 
		{
			// Unlike the other kinds, which read a long and cast it, the curb type is read with
			// getInt.
			mType = peripherals.getInt("CurbType", 0);
			mDevice = peripherals.getString("CurbDevice", "");
			mPort = peripherals.getString("CurbPort", "");
			mPortId = peripherals.getLong("CurbPortId", 0);
			mPinId = peripherals.getLong("CurbPinId", 0);
			findViewById(R.id.title_device_types).setVisibility(View.VISIBLE);

			for(int i=0;i<CURB.Names.length;i++)
			{
				StateListItem stateListItem = new StateListItem(CURB.Names[i], i);
				mTypesArrayAdapter.add(stateListItem);
				if (i == mType)
					mTypesArrayAdapter.setSelectable(i);
			}					
		}
		else
		if (mPeripheral.contains("rlc")) 
		{
			mType = (int) peripherals.getLong("RLCType", 0);
			mDevice = peripherals.getString("RLCDevice", "");
			mPort = peripherals.getString("RLCPort", "");
			mPortId = peripherals.getLong("RLCPortId", 0);
			mPinId = peripherals.getLong("RLCPinId", 0);
			findViewById(R.id.title_device_types).setVisibility(View.VISIBLE);

			for(int i=0;i<Rooflight.Names.length;i++)
			{
				StateListItem stateListItem = new StateListItem(Rooflight.Names[i], i);
				mTypesArrayAdapter.add(stateListItem);
				if (i == mType)
					mTypesArrayAdapter.setSelectable(i);
			}					
		}
		
		// Confirming without tapping a type row returns the saved type.
		mSelectedType = mType;
		
		TextView title = (TextView) findViewById(R.id.title_paired_devices);
		
		// Network mode fills the form from the saved host and port, hides the Bluetooth list and
		// scan button, and wires OK and Cancel.
		if(mPeripheralComm.contains("net"))
		{
            EditText sourceIP = (EditText)findViewById(R.id.Source);
            EditText sourcePort = (EditText)findViewById(R.id.SourcePort);
        	sourceIP.setText(mPort);
        	sourcePort.setText(String.valueOf(mPortId));
        	title.setVisibility(View.VISIBLE);
        	title.setText(getResources().getString(R.string.CONFIG_COMM_NET_TITLE));
        	findViewById(R.id.paired_devices).setVisibility(View.GONE);
        	findViewById(R.id.button_scan).setVisibility(View.GONE);
        	
	        Button openButton = (Button) findViewById(R.id.buttonOk);
	        openButton.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
                    EditText sourceIP = (EditText)findViewById(R.id.Source);
                    EditText sourcePort = (EditText)findViewById(R.id.SourcePort);
                    try {
                        // An empty port field is sent as 0; the host goes out as the address, with
                        // an empty name and pin 0.
                        finishWithValues("",sourceIP.getText().toString(),
                                sourcePort.getText().toString().length() > 0 ? Integer.parseInt(sourcePort.getText().toString()) : 0,0);
                    } catch (NumberFormatException e) {
                        // A port beyond int range keeps the screen open, so it can be corrected
                        e.printStackTrace();
                    }
	            }
	        });        
			
	        Button cancelButton = (Button) findViewById(R.id.buttonCancel);        
	        cancelButton.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	                finish();
	            }
	        });
		}
		else
		{
	        // Bluetooth mode hides the network form and both buttons; tapping a device is what
	        // finishes the screen.
	        title.setText(getResources().getString(R.string.CONFIG_COMM_BT_TITLE));
	        findViewById(R.id.buttonOk).setVisibility(View.GONE);
	        findViewById(R.id.buttonCancel).setVisibility(View.GONE);
			findViewById(R.id.Source_caption).setVisibility(View.GONE);
			findViewById(R.id.Source).setVisibility(View.GONE);
			findViewById(R.id.SourcePort_caption).setVisibility(View.GONE);
			findViewById(R.id.SourcePort).setVisibility(View.GONE);			
	        
	        getBluetoothInfo();
		}		
	}
	
	/**
	 * Creates the paired and discovered adapters, registers mReceiver for found-device and
	 * discovery-finished broadcasts, and lists bonded devices, pre-marking the one that matches
	 * the saved name and address.
	 */
	private void getBluetoothInfo()
	{
		// Initialize the array adapters for paired and newly discovered devices
		mPairedDevicesArrayAdapter = new SelectableListAdapter(this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);

		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mNonPairedDeviceClickListener);

		IntentFilter filter;
		
		// Register for broadcasts when a device is discovered
		filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Get a set of currently paired devices
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        
		// If there are paired devices, add each one to the ArrayAdapter
		if (pairedDevices.size() > 0) 
		{
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) 
			{
				// Every paired entry uses id 0; the text, not the id, identifies the device when
				// it is clicked.
				StateListItem stateListItem = new StateListItem(device.getName() + "\n" + device.getAddress(), 0);
				// The saved device is recognised when the stored name contains the device name and
				// the stored address contains its address.
				if (mDevice.contains(device.getName()) && mPort.contains(device.getAddress()))
					stateListItem.isItemSelected = true; 
				else
				stateListItem.isItemSelected = false;
				mPairedDevicesArrayAdapter.add(stateListItem);
			}
		} else {
			// This placeholder row is compared by text in mDeviceClickListener, so clicking it
			// does nothing.
			String noDevices = getResources().getText(R.string.none_paired).toString();
			StateListItem stateListItem = new StateListItem(noDevices, 0);	    	  
			mPairedDevicesArrayAdapter.add(stateListItem);
		}
	}
	
	@Override	
	protected void onStart() {
		super.onStart();
		
		// Highlights the saved type row; getChildAt returns null when mType is -1 or that row is
		// not laid out, and then the colour is skipped.
		ListView typeList = (ListView) findViewById(R.id.device_types);
		typeList.setFocusableInTouchMode(true);	
		typeList.setSelection(mType);
		View background = typeList.getChildAt(mType);
		if (background != null)
			background.setBackgroundColor(Color.BLUE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Discovery runs on the adapter rather than the activity, so it is cancelled explicitly
		// here.
		if (mBtAdapter != null)
			mBtAdapter.cancelDiscovery();

		if (mPeripheralComm.contains("bluetooth"))
			this.unregisterReceiver(mReceiver);
	}
	
	/**
	 * Shows the spinner and the new-devices header, then restarts discovery; results arrive
	 * asynchronously through mReceiver.
	 */
	private void doDiscovery() 
	{
		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);

		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) 
			mBtAdapter.cancelDiscovery();

		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}	
		
    /**
     * Position 0 finishes at once with an empty name and address and type 0; any other row is
     * marked and mSelectedType takes setSelectable's return value.
     */
    private OnItemClickListener mTypeClickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        	mSelectedType = position;
        	if (mSelectedType == 0)
        		finishWithValues("", "", 0, 0);
    		else
    			mSelectedType = (int) mTypesArrayAdapter.setSelectable(position);
        }
    };
	
    private OnItemClickListener mDeviceClickListener = new OnItemClickListener() 
    {
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3)
        {
			// Discovery is cancelled before returning a device, because an ongoing scan keeps the
			// adapter busy.
			mBtAdapter.cancelDiscovery();

			String info = ((TextView) v).getText().toString();
			if (info.equals(getResources().getText(R.string.none_paired).toString()))
				return;
			// A Bluetooth address has 17 characters and is preceded by a newline. For the name
			// "Meter", the text is 23 characters long, the name is characters 0 to 5, and the
			// address is the last 17.
			String name = info.substring(0, info.length() - 18);
			String address = info.substring(info.length() - 17);

			finishWithValues(name, address, 0, 0);
        }
    };
		
    /**
     * For a device found by the scan, the PIN to use is copied to the clipboard and shown in a
     * toast before the device is returned. If the text does not end in a valid address, substring
     * or getRemoteDevice throws; the outer catch logs it and the screen stays open.
     */
    private OnItemClickListener mNonPairedDeviceClickListener = new OnItemClickListener() 
    {
        public void onItemClick(AdapterView<?> av, View v, int nPosition, long id) 
        {
			mBtAdapter.cancelDiscovery();

			String info = ((TextView) v).getText().toString();
			
			try
			{
				String name = info.substring(0, info.length() - 18);
				String address = info.substring(info.length() - 17);
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				BluetoothDevice nonPairedDevice = adapter.getRemoteDevice(address);
				long pin = 0;

				if(nonPairedDevice != null)
				try
				{
					// Fixed default PIN, used for every device whose name does not qualify for the
					// derived PIN below.
					String devicePin = "1234";
					String deviceName = nonPairedDevice.getName();
					// TaxiLinQ devices use a PIN derived from a CRC32 of the last 12 characters of their name
					if (nonPairedDevice.getName().contains("TaxiLinQ") && deviceName.length() > 12)
					{
						// The name is cut to its last 12 characters and uppercased. The last 8 of
						// those are parsed as hex into the seed did, which falls back to 0 if
						// parsing fails. A CRC32 built with that seed is then calculated over all
						// 12 characters, and its decimal text becomes the PIN.
						deviceName = deviceName.substring(deviceName.length() - 12).toUpperCase();
						long did;
						try {
							did = Long.parseLong(deviceName.substring(deviceName.length() - 8), 16);
						} catch (Exception e) {
							did = 0; e.printStackTrace();
						}
						CRC32 crc = new CRC32(did);
						pin = crc.Calculate(deviceName.toCharArray(), 0, deviceName.length());
						devicePin = Long.toString(pin);
					}
					
					// Copying the PIN to the clipboard lets it be pasted when the system pairing
					// prompt appears; the toast shows the PIN and the shortened name.
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(devicePin);
									
					Toast.makeText(getBaseContext(), String.format(
							getResources().getString(R.string.TOAST_FOR_PAIRING), 
							devicePin, deviceName), Toast.LENGTH_SHORT).show();
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Port is always 0 on the Bluetooth path; pin is non-zero only for derived
				// TaxiLinQ PINs.
				finishWithValues(name, address, 0, pin);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
        }
    };
    
    
    // The BroadcastReceiver intent filter that receives actions from the Bluetooth API
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Found devices that are already bonded are skipped because the paired list shows
            // them. When discovery finishes, the spinner and title are reset and a none-found row
            // is added if nothing was listed.
            String action = intent.getAction();
            
            if (BluetoothDevice.ACTION_FOUND.equals(action)) 
            {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // List only devices that are not bonded yet
                if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                	mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());            
           } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);
                
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    String noDevices = getResources().getText(R.string.none_found).toString();
                    mNewDevicesArrayAdapter.add(noDevices);        	
                }
           } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {      
			int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
			int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
			
			Log.d("DriveLinQ.Bluetooth", "Bond State: " + state);
			
			// Moving from BONDING to either BONDED or NONE counts as a finished attempt, whether
			// it succeeded or failed, and wakes any thread waiting on this receiver's monitor.
			if (waitingForBonding && prevState == BluetoothDevice.BOND_BONDING && (state == BluetoothDevice.BOND_BONDED || state == BluetoothDevice.BOND_NONE)) {
				waitingForBonding = false;
				notify();
			}           	
           } else if (ACTION_PAIRING_REQUEST.equals(action)) {
        		setProgressBarIndeterminateVisibility(false);
        		BluetoothDevice btDevice = intent.getParcelableExtra(EXTRA_DEVICE);
        		try {
        			// setPin takes the PIN as UTF-8 bytes and returns a Boolean, which is logged
        			// together with the createBond result.
        			boolean setPIN = ((Boolean) btDevice.getClass().getMethod("setPin", byte[].class).invoke(btDevice, new Object[] {"1234".getBytes("UTF-8")}));	
        			Log.d("DriveLinQ.Bluetooth", btDevice.getName() + " setPIN:" + setPIN);
        			boolean createBond = ((Boolean) btDevice.getClass().getMethod("createBond").invoke(btDevice));                          			
        			Log.d("DriveLinQ.Bluetooth", btDevice.getName() + " createBond:" + createBond);
        		} catch (SecurityException e) {
        			e.printStackTrace();
        		} catch (NoSuchMethodException e) {
        			e.printStackTrace();
        		} catch (IllegalArgumentException e) {
        			e.printStackTrace();
        		} catch (UnsupportedEncodingException e) {
        			e.printStackTrace();
        		} catch (IllegalAccessException e) {
        			e.printStackTrace();
        		} catch (InvocationTargetException e) {
        			e.printStackTrace();
        		}
           }
        }
    };    
    
    /**
     * Packs the peripheral kind, the selected type, name, address, port and pin into the result.
     * When this activity is embedded, the result goes to its parent activity instead, and then the
     * screen closes.
     */
    private void finishWithValues(String name, String address, long port, long pin)
    {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_PERIPHERAL, mPeripheral);
		intent.putExtra(EXTRA_DEVICE_TYPE, mSelectedType);
		intent.putExtra(EXTRA_DEVICE_NAME, name);
		intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
		// Port and pin are stored as long extras and the type as an int, so readers must use the
		// matching getter.
		intent.putExtra(EXTRA_DEVICE_PORT, port);
		intent.putExtra(EXTRA_DEVICE_PIN, pin);

		if (getParent() == null) {
			setResult(RESULT_OK, intent);
		} else {
			getParent().setResult(RESULT_OK, intent);        	    
		}
		finish();	    
    }
}
