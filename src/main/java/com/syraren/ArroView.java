/*
 * Wraps a bound PairViewService and forwards display commands to it as Messenger messages. The
 * constructor starts an asynchronous bind, and onServiceConnected later stores the service
 * Messenger and registers this client. Until that callback runs, and again after a disconnect,
 * mViewService is null, so showText, shrink, setView and sendToView only log and send nothing.
 * close unregisters the client and then unbinds. Replies from the service arrive on ViewHandler
 * through mViewMessenger.
 */
package com.syraren;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import mkc.drivelinq.R;
import mkc.drivelinq.web;

public class ArroView {
    private web mParent = null;
    private int			iState;
    private long 		iStateTime;
    private long		iPairAttemptTime = 0;
    private long		iSFAttemptTime = 0;
    private boolean		bReInit = false;

    Messenger mViewService = null;
    /**
     * Attached as replyTo on every outgoing message so the service can answer here; the handler
     * runs on the looper of the thread that constructs this object.
     */
    final Messenger mViewMessenger = new Messenger(new ViewHandler());
    boolean mIsViewBound;

    /**
     * mParent serves as the Android Context for binding and also supplies string resources.
     */
    public ArroView(web parent)
    {
        mParent = parent;

        // Binding is asynchronous, so the service is not usable when the constructor returns.
        doBindViewService();
    }

    public void close()
    {
        doUnbindViewService();
    }

    public boolean showText(String aText, String aLink)
    {
        // arg1 and arg2 are unused here; caption, value and link travel in the Bundle instead.
        Message aMessage = Message.obtain(null, PairViewService.MSG_SET_VALUE, 0, 0);
        Bundle b = new Bundle();
        // The caption is always the PAIRING_CODE resource, whatever aText contains.
        b.putString(PairViewService.EXTRA_CAPTION, mParent.string(R.string.PAIRING_CODE));
        b.putString(PairViewService.EXTRA_VALUE, aText);
        b.putString(PairViewService.EXTRA_LINK, aLink);
        aMessage.setData(b);
        aMessage.replyTo = mViewMessenger;

        try
        {
            if (mViewService != null)
                mViewService.send(aMessage);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        Log.i("PairViewService", "showText:" + aText);

        // Returns false whether or not the message was sent.
        return false;
    }
    public void shrink()
    {
        Message aMessage = Message.obtain(null, PairViewService.MSG_SHRINK, 0, 0);
        aMessage.replyTo = mViewMessenger;

        try
        {
            if (mViewService != null)
                mViewService.send(aMessage);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        Log.i("PairViewService", "shrink");
    }
    public void setView(int aView)
    {
        // The view number is carried in arg1, for example setView(2) sends what=MSG_SET_VIEW,
        // arg1=2.
        Message aMessage = Message.obtain(null, PairViewService.MSG_SET_VIEW, aView, 0);
        aMessage.replyTo = mViewMessenger;

        try
        {
            if (mViewService != null)
                mViewService.send(aMessage);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        Log.i("PairViewService", "setView:" + aView);
    }
    public void sendToView(int aMsg)
    {
        // The caller's code goes straight into what with no payload, so any message code the
        // service understands can be sent.
        Message aMessage = Message.obtain(null, aMsg, 0, 0);
        aMessage.replyTo = mViewMessenger;

        try
        {
            if (mViewService != null)
                mViewService.send(aMessage);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        Log.i("PairViewService", "sendToView:" + aMsg);
    }

    class ViewHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // Known replies from the view service are accepted and ignored
            switch (msg.what) {
                case PairViewService.MSG_SET_VALUE:
                    break;

                case PairViewService.MSG_NOTIFY:
                    break;

                case PairViewService.MSG_UI_ALLOWED:
                    break;

                default:
                    // Codes not listed above fall through to the base Handler.
                    super.handleMessage(msg);
            }
        }
    }

    private ServiceConnection mViewConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is wrapped so messages can be sent to the service process or thread.
            mViewService = new Messenger(service);
            Log.i("PairViewService", "onServiceConnected");

            try {
                // Register this client with the view service
                Message msg = Message.obtain(null,
                        PairViewService.MSG_REGISTER_CLIENT);
                // The service learns this client's Messenger from replyTo, so registration must
                // carry it.
                msg.replyTo = mViewMessenger;
                mViewService.send(msg);

            } catch (RemoteException e) {

            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference turns later sends into logged no-ops until a new connection
            // arrives.
            mViewService = null;
        }
    };

    void doBindViewService() {
        Log.i("PairViewService", "doBindViewService");
        // BIND_AUTO_CREATE starts the service if it is not already running.
        mParent.bindService(new Intent(mParent,
                PairViewService.class), mViewConnection, Context.BIND_AUTO_CREATE);
        mIsViewBound = true;
    }
    void doUnbindViewService() {
        // The flag makes close idempotent, because a second call skips both unregistering and
        // unbinding.
        if (mIsViewBound) {
            // Unregistering is only possible once the connection callback has supplied
            // mViewService.
            if (mViewService != null) {
                try {
                    // Unregister this client before unbinding
                    Message msg = Message.obtain(null,
                            PairViewService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mViewMessenger;
                    mViewService.send(msg);
                } catch (RemoteException e) {

                }
            }
            mParent.unbindService(mViewConnection);
            mIsViewBound = false;
        }
    }
}
