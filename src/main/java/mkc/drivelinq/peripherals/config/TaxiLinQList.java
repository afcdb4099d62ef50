/*
 * Keeps lists of paired Bluetooth devices, of those named as TaxiLinQ units, and of bonded devices
 * seen during discovery. init clears state, registers a receiver for discovery and ACL connection
 * broadcasts, and fills the paired lists from the adapter's bonded set. Discovery runs
 * asynchronously: the receiver collects found devices and, when a scan ends, copies each paired
 * device's in-view state and reports to the parent through Notify. checkDiscovery is meant to be
 * polled; it starts a new scan at least 5000 ms after the last one finished and returns whether
 * any paired device's in-view state changed.
 */
package mkc.drivelinq.peripherals.config;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import mkc.drivelinq.peripherals.BluetoothComm;
import mkc.drivelinq.web;

public class TaxiLinQList {

    /**
     * Context used to register and unregister the receiver and to receive Notify calls.
     */
    private web mParent = null;

    /**
     * Unlike the other two lists, this one is not emptied by clear or refresh, so entries
     * accumulate across refreshes.
     */
    public ArrayList<ListItem> mPairedTaxiLinQs = new ArrayList<>();
    public ArrayList<ListItem> mPairedDevices = new ArrayList<>();
    public ArrayList<ListItem> mInViewDevices = new ArrayList<>();

    private BluetoothAdapter mBtAdapter = null;

    public TaxiLinQList(web parent,String src )
    {
        mParent = parent;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * clear runs first so the receiver is unregistered before getBluetoothInfo registers it again.
     */
    public void init()
    {
        clear();
        getBluetoothInfo();
    }

    public void CheckUUIDs()
    {
        if( mPairedDevices == null )
            return;

        for( int i=0; i<mPairedDevices.size(); i++ )
        {
            CheckUUIDs(mPairedDevices.get(i).Address);
        }
    }

    /**
     * Logs each service UUID the device reports; any exception, for example from an invalid
     * address or a device with no cached UUIDs, is logged and ignored.
     */
    public void CheckUUIDs(String MAC)
    {
        try {
            BluetoothDevice btDevice = mBtAdapter.getRemoteDevice(MAC);
            ParcelUuid[] uuids = btDevice.getUuids();
            for( int i = 0; i < uuids.length; i++ )
            {
                Log.d("Bluetooth", "Device:" + btDevice.getName() + ", UUID:" + uuids[i].getUuid().toString());

                if( uuids[i].getUuid().compareTo(BluetoothComm.NAP_UUID) == 0 )
                {
                }
            }
        } catch (Exception e)
        {
            Log.d("Bluetooth","Error:"+ e.getMessage());
        }
    }


    /**
     * Set when a finished scan changes a paired device's in-view flag; reset when checkDiscovery
     * starts a new scan.
     */
    private boolean updated = false;
    /**
     * Time in milliseconds, from System.nanoTime, at which the last scan finished.
     */
    private long lastTime = 0;

    private void getBluetoothInfo()
    {
        try {
            mPairedDevices.clear();
            mInViewDevices.clear();

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            IntentFilter filter4 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            IntentFilter filter5 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

            // One receiver is registered once per action; a single unregisterReceiver in clear
            // removes all five registrations.
            mParent.registerReceiver(mReceiver, filter);
            mParent.registerReceiver(mReceiver, filter2);
            mParent.registerReceiver(mReceiver, filter3);
            mParent.registerReceiver(mReceiver, filter4);
            mParent.registerReceiver(mReceiver, filter5);
            Log.d("Bluetooth", "registerReceiver...");

            // Runs after registration so the paired lists are filled even if no broadcast arrives.
            refresh();

        } catch(Exception e){
            Log.e("Bluetooth","getBluetoothInfo Error: " + e.getMessage() );
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds mPairedDevices from the adapter's bonded set and adds any newly paired TaxiLinQ
     * unit to mPairedTaxiLinQs; an exception is logged and leaves the lists partly filled.
     */
    public void refresh()
    {
        try {
            mPairedDevices.clear();
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
            for( BluetoothDevice btDevice : pairedDevices )
            {
                Log.d("Bluetooth", "Paired Device:" + btDevice.getName() + " " + btDevice.getAddress() );

                ListItem item = new ListItem(btDevice.getName(), btDevice.getAddress() );
                mPairedDevices.add(item);

                // A device counts as a TaxiLinQ unit when its name contains "TaxiLinQ" or "TLQ".
                if( btDevice.getName().contains("TaxiLinQ") || btDevice.getName().contains("TLQ") ) {
                    boolean found = false;
                    // See if this is already in the list
                    for( int i = 0; i < mPairedTaxiLinQs.size(); i++ )
                    {
                        // Duplicates are found by address, so a device already listed is not added
                        // again on a later refresh.
                        if( mPairedTaxiLinQs.get(i).Address.contains(btDevice.getAddress() ) ) {
                            found = true;
                            break;
                        }
                    }
                    if( found == false )
                        mPairedTaxiLinQs.add(item);

                }
            }
            CheckUUIDs();
        } catch( Exception e )
        {
            Log.d("Bluetooth","refresh Error: " + e.getMessage() );
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; it is
     * caught here after the lists are already cleared.
     */
    public void clear()
    {
        try {
            if (mBtAdapter.isDiscovering())
                cancelDiscovery();

            mPairedDevices.clear();
            mInViewDevices.clear();
            if( mReceiver != null )
                mParent.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.d("Bluetooth","clear Error: " + e.getMessage() );
        }

    }

    public void cancelDiscovery()
    {
        mBtAdapter.cancelDiscovery();
    }

    /**
     * Results arrive later through mReceiver: ACTION_FOUND for each device, then
     * ACTION_DISCOVERY_FINISHED.
     */
    public void doDiscovery()
    {
        try {
            // If we're already discovering, stop it
            if (mBtAdapter.isDiscovering())
                mBtAdapter.cancelDiscovery();

            mInViewDevices.clear();

            // Request discover from BluetoothAdapter
            Log.d("Bluetooth", "startDiscovery with:" + mBtAdapter.getName() + " " + mBtAdapter.getAddress());

            mBtAdapter.startDiscovery();

        } catch(Exception e)
        {
            Log.d("Bluetooth","doDiscovery Error:" + e.getMessage() );
        }
    }

    // The BroadcastReceiver that listens for discovered devices, the end of
    // discovery and ACL connection changes
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Log.d("Bluetooth", "See Device:" + btDevice.getName() + " " + btDevice.getAddress() + " bonded:" + btDevice.getBondState());

                // Only bonded devices with a known name are tracked as in view
                if( btDevice.getBondState() == BluetoothDevice.BOND_BONDED && btDevice.getName() != null )
                {
                    ListItem itm = new ListItem(btDevice.getName(),btDevice.getAddress() );
                    itm.inView = true;
                    boolean found = false;
                    for( int i = 0; i<mInViewDevices.size(); i++ )
                    {
                        // Matching is by address: a found device matches a stored entry with the
                        // same address.
                        if( itm.Address.equals(mInViewDevices.get(i).Address ) )
                        {
                            // Reuses the existing entry, restoring the inView flag that
                            // checkDiscovery cleared before this scan.
                            mInViewDevices.get(i).inView = true;
                            found = true;
                            break;
                        }
                    }
                    if( !found )
                        mInViewDevices.add(itm);
                }

            }
            // When discovery is finished, update the paired devices' in-view state
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Each paired device takes the inView flag of the seen entry with the same
                // address, or false when none matches. Example: a paired device that was in view
                // but not seen in this scan becomes false and sets updated.
                for( int i = 0; i < mPairedDevices.size(); i++ ) {
                    ListItem p = mPairedDevices.get(i);
                    CheckUUIDs(p.Address);
                    boolean found = false;
                    for( int j = 0; j < mInViewDevices.size(); j++ ) {
                        Log.d("Bluetooth", "In View Device:" + mInViewDevices.get(j).Name + " (" + mInViewDevices.get(j).Alias + ") " + mInViewDevices.get(j).Address + ", Level:" + mInViewDevices.get(j).level+ ", Connected:" + mInViewDevices.get(j).Connected);
                        if (p.Address.equals(mInViewDevices.get(j).Address)) {
                            if( p.inView != mInViewDevices.get(j).inView )
                                updated = true;
                            p.inView = mInViewDevices.get(j).inView;
                            found = true;
                            break;
                        }
                    }
                    if( found == false )
                    {
                        if (p.inView == true )
                            updated = true;
                        p.inView = false;
                    }
                }
                // Starts the 5000 ms wait that checkDiscovery observes before the next scan.
                lastTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                // Passes the number of entries in mInViewDevices, including stale ones whose flag
                // is false.
                mParent.Notify(1009,0,0,mInViewDevices.size(),"");
            }
            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d("Bluetooth", "connected:" + (btDevice!=null ? btDevice.getName() : "?") );
                // On an ACL connection the parent gets the device name, or "?" when the intent
                // carries no device.
                mParent.Notify(1009,1,1,1,(btDevice!=null ? btDevice.getName() : "?") );
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d("Bluetooth", "about to be disconnected:" + (btDevice!=null ? btDevice.getName() : "?") );
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d("Bluetooth", "disconnected:" + (btDevice!=null ? btDevice.getName() : "?" ));
                // Same as the connected case but with zeros in place of the two ones.
                mParent.Notify(1009,1,0,0,(btDevice!=null ? btDevice.getName() : "?") );
            }
        }
    };

    /**
     * When no scan is running and more than 5000 ms have passed since the last one finished,
     * resets updated, marks every seen entry stale and starts a new scan. Returns updated, which
     * stays false after a restart until the next finished scan reports a change.
     */
    public boolean checkDiscovery()
    {
        try {
            if( !mBtAdapter.isDiscovering() )
            {

                long now = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                long elapsed = now - lastTime;

                if( elapsed > 5000 )
                {
                    updated = false;
                    for( int i = 0; i < mInViewDevices.size(); i++ )
                    {
                        // Entries are kept but flagged out of view; ACTION_FOUND sets the flag
                        // again for devices seen in the new scan.
                        mInViewDevices.get(i).inView = false;
                    }
                    mBtAdapter.startDiscovery();
                }
            }

        }catch(Exception e)
        {
            Log.d("Bluetooth","checkDiscovery Error:" + e.getMessage() );
        }

        return updated;
    }

    /**
     * Matches by exact name against the seen list; an entry counts even if its inView flag was
     * cleared by checkDiscovery.
     */
    public boolean isItInView(String deviceName) {
        Log.d("Bluetooth","Looking for:" + deviceName );
        for( int i = 0; i<mInViewDevices.size(); i++ )
        {
            if( deviceName.equals(mInViewDevices.get(i).Name) )
            {
                Log.d("Bluetooth", "In View Device:" + mInViewDevices.get(i).Name + " (" + mInViewDevices.get(i).Alias + ") " + mInViewDevices.get(i).Address + ", Level:" + mInViewDevices.get(i).level+ ", Connected:" + mInViewDevices.get(i).Connected);
                return true;
            }
        }
        return false;
    }

}
