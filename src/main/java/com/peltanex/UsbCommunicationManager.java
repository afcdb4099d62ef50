/*
 * Manages one USB serial link to the owning web object. The constructor registers a receiver for
 * permission results and for attach and detach broadcasts. connect() picks the first listed device
 * and asks for permission, and setup() opens it with a CDC ACM driver and runs a
 * SerialInputOutputManager on a single-thread executor. Data, readiness and run errors flow
 * through mListener to the owner, as do permission and attach events from the receiver. send()
 * queues writes on the running manager, and stop() unregisters the receiver, stops the runner and
 * shuts the executor, after which setup() does nothing.
 */
package com.peltanex;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mkc.drivelinq.web;

public class UsbCommunicationManager {

    /**
     * The receiver compares against this action to tell a permission result apart from attach and
     * detach broadcasts.
     */
    public static final String ACTION_USB_PERMISSION = "mkc.drivelinq.USB_PERMISSION";
    private UsbManager usbManager;
    private Context context;
    private PendingIntent permissionIntent;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    /**
     * This is null whenever no port is running; send() and stopIoManager() both check it.
     */
    private SerialInputOutputManager mSerialIoManager;
    /**
     * Runners are queued on one thread, so a runner submitted by setup() starts only after the
     * previously stopped one's run returns.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * The first three calls mirror the serial runner's listener, while onGranted and onAttached
     * come from the broadcast receiver.
     */
    public interface Process {
        void onRunError(Exception e);
        void onReady();
        void onNewData(byte[] data);
        void onGranted();
        void onAttached();
    }

    private web act;
    private Process mCallbacks = null;

    /**
     * Events arrive on the executor thread; mCallbacks is checked each time because release() can
     * clear it while a runner is still going.
     */
    private final SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() {
        @Override
        public void onRunError(Exception e) {
            Log("SerialDriver Runner stopped.");
            if(mCallbacks != null)
                mCallbacks.onRunError(e);
        }

        @Override
        public void onReady() {
            Log("SerialDriver Runner ready...");
            if(mCallbacks != null)
                mCallbacks.onReady();
        }

        @Override
        public void onNewData(final byte[] data) {
            if(mCallbacks != null)
                mCallbacks.onNewData(data);

        }

    };

    /**
     * Only detaches the owner so later events are dropped; the runner keeps going and the receiver
     * stays registered until stop().
     */
    public void release() {
        mCallbacks = null;
    }

    private static void Log(String log) { Log.d("UsbCommunicationManager",log); }

    public UsbCommunicationManager(web act) {
        this.act = act;
        // The web object is also the callback target, so it must implement Process.
        mCallbacks = act;
        context = act.getApplicationContext();

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // FLAG_MUTABLE lets the system add the permission extras to this intent, and setPackage
        // limits the broadcast to this app.
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered once per instance, so stop() must unregister it exactly once.
        Intent rxUsb = context.registerReceiver(usbReceiver, filter);
        Log("usbReceiver:"+(rxUsb!=null?rxUsb.toString():"?")+" "+(usbReceiver!=null?usbReceiver.toString():"?"));
    }

    /**
     * Data passed while no runner exists is dropped without notice.
     */
    public void send(final byte[] data) {
        if( mSerialIoManager != null )
            mSerialIoManager.writeAsync(data);
    }

    /**
     * Clearing the field makes send() drop data until setup() starts a new runner.
     */
    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log("Stopping SerialInputOutputManager...");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    private void startIoManager( UsbSerialPort sPort ) {
        if (sPort != null) {
            Log("Starting SerialInputOutputManager...");
            mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    private void setEvent(int event, byte[] data)
    {
        try {
            Log("SerialDriver setEvent:"+event);
            act.postUSBEvent(1, event, data);
        }catch (Exception e) {
            e.printStackTrace();
            Log("SerialDriver Error:" + e.getMessage());
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // If no device was chosen yet, the first listed one is used; with an empty list
                // next() throws and the catch below swallows it, so the event is ignored.
                if( usbDevice==null )
                    usbDevice = usbManager.getDeviceList().values().iterator().next();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        // A missing grant extra defaults to false and is treated as a denial.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if(mCallbacks != null)
                                mCallbacks.onGranted();
                            Log("Permission GRANTED for USB device:["+usbDevice.getDeviceName()+"] "+usbDevice.toString());
                        } else {
                            Log("Permission denied for USB device");
                        }
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    if(mCallbacks != null)
                        mCallbacks.onAttached();
                    Log("USB device "+usbDevice.getDeviceName()+" attached");
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    // Detach stops only the runner; usbDevice still holds the old device.
                    clear();
                    Log("USB device detached");
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void clear() {
        stopIoManager();
    }

    /**
     * The answer arrives asynchronously as an ACTION_USB_PERMISSION broadcast handled by
     * usbReceiver. If the app already holds permission, the system sends that broadcast right away
     * with the grant set to true.
     */
    public void connect() {
        if(usbManager.getDeviceList().isEmpty()) {
            Log("No connected devices");
            return;
        }
        usbDevice = usbManager.getDeviceList().values().iterator().next();
        usbManager.requestPermission(usbDevice, permissionIntent);
    }

    /**
     * Call once only; unregistering a receiver that is no longer registered throws
     * IllegalArgumentException. The serial loop stops too, so the device is free for its next user.
     */
    public void stop() {
        context.unregisterReceiver(usbReceiver);
        clear();
        mExecutor.shutdown();
    }

    /**
     * Returns a fixed message for an empty list. On an exception, it returns whatever text was
     * gathered up to that point.
     */
    public String listUsbDevices() {
        String res ="";
        try {
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList.size() == 0) return "no usb devices found";
            for(UsbDevice device : deviceList.values()) {
                res += "Name: " + device.getDeviceName();
                res += "\nID: " + device.getDeviceId();
                res += "\nProtocol: " + device.getDeviceProtocol();
                res += "\nClass: " + device.getDeviceClass();
                res += "\nSubclass: " + device.getDeviceSubclass();
                res += "\nProduct ID: " + device.getProductId();
                res += "\nVendor ID: " + device.getVendorId();
                res += "\nInterface count: " + device.getInterfaceCount();

                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    final UsbInterface ui = device.getInterface(i);
                    res+= "\n  Interface " + i;
                    res+= "\n\tInterface ID: " + ui.getId();
                    res+= "\n\tClass: " + ui.getInterfaceClass();
                    res+= "\n\tProtocol: " + ui.getInterfaceProtocol();
                    res+= "\n\tSubclass: " + ui.getInterfaceSubclass();
                    res+= "\n\tEndpoint count: " + ui.getEndpointCount();
                    for (int j = 0; j < ui.getEndpointCount(); j++) {
                        res+="\n\t  Endpoint " + j;
                        res+="\n\t\tAddress: " + ui.getEndpoint(j).getAddress();
                        res+="\n\t\tAttributes: " + ui.getEndpoint(j).getAttributes();
                        res+="\n\t\tDirection: " + ui.getEndpoint(j).getDirection();
                        res+="\n\t\tNumber: " + ui.getEndpoint(j).getEndpointNumber();
                        res+="\n\t\tInterval: " + ui.getEndpoint(j).getInterval();
                        res+="\n\t\tType: " +  ui.getEndpoint(j).getType();
                        res+="\n\t\tMax packet size: " + ui.getEndpoint(j).getMaxPacketSize();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Precondition: usbDevice must already be set by connect() or the receiver. Returns early
     * after stop() has shut the executor, since a runner could no longer be submitted, and accepts
     * only vendor ID 2816.
     */
    public void setup() {
        if (mExecutor.isShutdown())
            return;
        if( usbDevice.getVendorId()!=2816 ) {
            Log("Device Vendor: "+usbDevice.getVendorId()+" IGNORED");
            return;
        }
        // Any earlier runner is stopped before reopening, so two runners never share the port.
        clear();
        connection = usbManager.openDevice(usbDevice);
        CdcAcmSerialDriver driver = new CdcAcmSerialDriver( usbDevice );
        try {
            List<UsbSerialPort> ports = driver.getPorts();
            for( int i = 0; i<ports.size(); i++) Log( "Port:"+ports.get(i).toString() );

            // The driver must report at least one port; only the first one is used.
            UsbSerialPort sPort = ports.get( 0 );
            sPort.open(connection);
            startIoManager( sPort );
        } catch (IOException e) {
            Log("ERROR:"+e.getMessage());
            e.printStackTrace();
            // The port did not take the connection, so no runner will close it.
            if (connection != null)
                connection.close();
        }

    }
}
