// Stand-in for com.symevan.MessageHandler (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

/**
 * Shows the SDK's status messages (Message.obj text) in a TextView, if one is given.
 */
public class MessageHandler extends Handler {
    private final TextView view;

    public MessageHandler(TextView view) {
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        if (view != null && msg.obj != null) view.append(msg.obj + "\n");
    }
}
