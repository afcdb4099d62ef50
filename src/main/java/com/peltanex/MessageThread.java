/*
 * Runs a polling loop on its own thread that forwards received text to a Handler. Every 50 ms the
 * loop checks the msg buffer. When it holds text, the loop formats it according to
 * UsbSerialCommand.rxDataFormat, posts the result as message 0 to the Handler and clears the
 * buffers. The thread starts in the constructor and stops when it finds itself interrupted or the
 * thread field set to null.
 */
package com.peltanex;

import android.os.Handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

////----MessageThread related---------------

class MessageThread implements Runnable {
    private Handler mHandler;
    private Thread messageThread;
    private StringBuffer msg = new StringBuffer();
    StringBuffer tempString = new StringBuffer();
    StringBuffer tempStringBuffer = new StringBuffer();
    MessageThread(Handler h) {
        this.mHandler = h;
        /*Create new thread and start the thread*/
        if(messageThread == null){
            // The thread runs this object's run(), so polling begins before the constructor
            // returns.
            this.messageThread = new Thread(this);
            this.messageThread.start();
        }
        /*If the thread is not initiated*/
        if(messageThread.getState() == Thread.State.NEW){
            this.messageThread.start();
        }
    }

    @Override
    public void run() {
        while (true) {
            if (this.messageThread == null) {
                break;
            }
            // On interruption the field is cleared before breaking, so any later check also sees
            // the loop as ended.
            if (this.messageThread.isInterrupted()) {
                this.messageThread = null;
                break;
            }

            try {
                Thread.sleep(50);                             //sleep time
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (this.msg.length() != 0) {
                // Locking tempString keeps two formatting passes from interleaving in the shared
                // buffers.
                synchronized (tempString)
                {
                    if((UsbSerialCommand.rxDataFormat.toString()).equals("ASCII"))
                        tempString.append(msg.toString());                         //Fill var for output Usb data
                    else {

                        // control characters are shown as hex codes
                        Matcher m = Pattern.compile("(\\p{Cc})").matcher(msg.toString());
                        // Each control character becomes its two-digit hex code in braces with a
                        // trailing space, so a carriage return and line feed turn into "{0D} {0A}
                        // ".
                        while (m.find()) {
                            m.appendReplacement(tempStringBuffer, String.format("{%02X} ", (byte) m.group().charAt(0)));
                        }
                        m.appendTail(tempStringBuffer);                           //Fill var for output Usb data
                    }

                    // In ASCII mode tempStringBuffer is empty and this append adds nothing; in the
                    // other mode it supplies the whole formatted text.
                    tempString.append(tempStringBuffer.toString());

                    // The Handler receives what 0 with the formatted String as obj.
                    this.mHandler.obtainMessage(0, tempString.toString()).sendToTarget();

                    // All three buffers are cleared together so the next pass starts from empty
                    // text.
                    tempString.setLength(0);
                    tempStringBuffer.setLength(0);
                    msg.setLength(0);

                }
            }
        }
    }
}
