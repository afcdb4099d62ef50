package com.mk.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import mkc.drivelinq.R;
import mkc.drivelinq.web;

/**
 * Start intents and messages from bound clients are both relayed to every Messenger registered in
 * mClients.
 */
public class LocalService extends Service
{
    public static final String INTENT_FIREBASE_NOTE = "com.mk.drivelinq.SERVICE.FIREBASE_NOTE";
    public static final String DRIVELINQ_SERVICE = "com.mk.drivelinq.SERVICE";
    NotificationManager mNM;
    /**
     * Only used from the main thread (onStartCommand and the handler below), so it is not locked.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();	// Keeps track of all current registered clients.
    int mValue = 0;

    
	///////////////////////////////////////////////////////////////////////////
	// WEB/MAP ACTIVITY
	public static final int ACTIVITY_WEB = 0;
	public static final int ACTIVITY_MAP = 1;
	
	///////////////////////////////////////////////////////////////////////////

    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_SET_VALUE = 3;
    public static final int MSG_APR_CALL = 4;
    public static final int MSG_NOTIFY = 5;
    public static final int MSG_UI_ALLOWED = 6;
    public static final int MSG_ODO_CHANGE = 7;
    public static final int MSG_USB_EVENT = 8;
    public static final int MSG_FIREBASE_NOTIFY = 9;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		handleCommand(intent);
    	return START_STICKY; // run until explicitly stopped.
    }

	// ACTIVITY
	public int countIntent = 0;
	public long calledIntent = 0;
	public final String ACT_GPSLOGGER = "gpsLogger";

    private void handleCommand(Intent intent)
	{
		try
		{
            // The counter is only used in log lines. After passing 10000 it starts again at 1.
            if (countIntent>10000)
            	countIntent=0;
        	countIntent++;
        	// A sticky restart can deliver a null intent. That, or a missing "Activity" or
        	// "Action" extra, throws here or below and ends in the outer catch with only a log
        	// line.
        	String activity = intent.getStringExtra("Activity");
            String action = intent.getStringExtra("Action");
        	
        	// Ignore intents arriving within a second of the previous one
        	if (System.currentTimeMillis()-calledIntent<1000)
        	{
        		Log.d("DriveLinQ", "IGNORE New Intent["+countIntent+"-"+calledIntent+"]... "+activity);
        		return;
        	}
        	// Only accepted intents move the window. For example: accepted at 0 ms, dropped at 600
        	// ms, accepted again at 1100 ms.
        	calledIntent = System.currentTimeMillis();
    		Log.d("DriveLinQ", "New Intent["+countIntent+"-"+calledIntent+"]... "+activity);
            
            if (activity.equals(ACT_GPSLOGGER))
            {
	            // GPS Intent responses
	            if (action.equals("BelowLockSpeed"))
	            {
            		// arg1 is 1 when below lock speed and 0 otherwise. A missing extra gives 1.
            		boolean belowLockSpeed = intent.getBooleanExtra("BelowLockSpeed", true);
            		float speed = intent.getFloatExtra("Speed", 0);
            		for (int i=mClients.size()-1; i>=0; i--)
            		{
            			try
            			{
            				mClients.get(i).send(Message.obtain(null, MSG_UI_ALLOWED, (belowLockSpeed)?1:0, 0));
            			}
            			catch (RemoteException e)
            			{
            				// The client is dead.  Remove it from the list;
            				// we are going through the list from back to front
            				// so this is safe to do inside the loop.
            				mClients.remove(i);
            			}
            		}	            		
            	}
	            else if (action.equals("OdometerChange"))
	            {
            		// Clients receive -1 when the extra is absent.
            		double odometer = intent.getDoubleExtra("VehicleOdometer", -1);
            		for (int i=mClients.size()-1; i>=0; i--)
            		{
            			try
            			{
            				// A new Message and Bundle are built for each client, because a sent
            				// Message cannot be reused for the next one.
            				Message msg = Message.obtain(null, MSG_ODO_CHANGE, 0, 0);
            				Bundle b = new Bundle();
            				b.putDouble("VehicleOdometer", odometer);
            				msg.setData(b);
            				mClients.get(i).send(msg);
        				}
            			catch (RemoteException e)
            			{
            				// The client is dead.  Remove it from the list;
            				// we are going through the list from back to front
            				// so this is safe to do inside the loop.
            				mClients.remove(i);
            			}
            		}
            	}
            }
    	}
    	catch (Exception e)
        {
    		Log.e("DriveLinQ", "NewIntent Error:"+e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
    	// Every binding client gets this same Messenger, so all of them share one IncomingHandler
    	// and one client list.
    	return mMessenger.getBinder();
    }

    class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            	case MSG_REGISTER_CLIENT:
            		// There is no duplicate check. Registering the same replyTo twice delivers
            		// every broadcast twice, and one unregister removes only one entry.
            		mClients.add(msg.replyTo);
            		break;
            	case MSG_UNREGISTER_CLIENT:
            		mClients.remove(msg.replyTo);
            		break;
            	case MSG_SET_VALUE:
            		// The value is stored, then echoed to all clients, including the sender if it
            		// is registered.
            		mValue = msg.arg1;
            		for (int i=mClients.size()-1; i>=0; i--)
            		{
            			try
            			{
            				mClients.get(i).send(Message.obtain(null, MSG_SET_VALUE, mValue, 0));
            			}
            			catch (RemoteException e)
            			{
            				// The client is dead.  Remove it from the list;
            				// we are going through the list from back to front
            				// so this is safe to do inside the loop.
            				mClients.remove(i);
            			}
            		}
            		break;
            	case MSG_NOTIFY:
            		for (int i=mClients.size()-1; i>=0; i--)
            		{
            			try
            			{
            				Message msg2 = new Message();
            				// The incoming msg is recycled after this method returns, so each
            				// client gets its own copy of its fields and data.
            				msg2.copyFrom(msg);
            				mClients.get(i).send(msg2);
        				}
            			catch (RemoteException e)
            			{
            				// The client is dead.  Remove it from the list;
            				// we are going through the list from back to front
            				// so this is safe to do inside the loop.
            				mClients.remove(i);
            			}
            		}
            		break;
            	default:
            		// Codes not handled above, such as MSG_APR_CALL, are dropped here.
            		super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    private void showNotification() {
        CharSequence text = getText(R.string.remote_service_started);
        Notification notification = new Notification(R.drawable.tracking, text, System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, web.class), PendingIntent.FLAG_IMMUTABLE);
        mNM.notify(R.string.remote_service_started, notification);
    }
}
