/*
 * Fronts the USB serial link for the rest of the app: each public method forwards to a static
 * UsbSerialCommand call, logs the outcome and turns any exception into a log entry and a default
 * result. Construction and start() both open the COM port and, when that succeeds, configure it.
 * Receipts passed to print() are queued on a private single-thread executor. There a
 * PrintAsyncTask splits the text into parts and writes them to COM1 with pauses, so one receipt
 * finishes before the next begins.
 */
package com.peltanex;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import mkc.drivelinq.web;

public class Bridge {

    public static final String LOGGER_STR = "BridgeLinQ";
    private web mParent = null;
    private String mReceipt = null;
    /** Prints run one at a time here, apart from the app-wide AsyncTask queue. */
    private static final Executor PRINT_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Opens the port at once; if opening fails or throws, the object is still built and start()
     * can try again.
     */
    public Bridge(web parent){
        mParent = parent;
        initBridge();
    }

    private void initBridge() {
        try {
            // setPort() runs only when openCOM reports success; an exception from either call is
            // logged and swallowed.
            if(UsbSerialCommand.openCOM(mParent)) {
                Log.d(LOGGER_STR, "Setting port...");
                UsbSerialCommand.setPort();
            }
        }
        catch (Exception ex)
        {
            Log.d(LOGGER_STR, "Setting port Error:\n" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public boolean isReady(){
        return UsbSerialCommand.isReady();
    }

    /**
     * Each task keeps the receipt it was given, and tasks run one at a time.
     */
    public void print(String receipt){
        mReceipt = receipt;
        // executeOnExecutor, rather than execute, puts the task on PRINT_EXECUTOR. Each task
        // sleeps on that thread, so a later print waits at least through the final 2.6 s pause of
        // the one before.
        new PrintAsyncTask(receipt).executeOnExecutor(PRINT_EXECUTOR);
    }

    public void start(){
        initBridge();
    }

    public void stop(){

    }

    /**
     * Only logs whether permissions are granted; the result is neither returned nor acted on.
     */
    public void check(){

        try {
            boolean temp = UsbSerialCommand.checkPermissions();
            if (temp) {
                Log.d(LOGGER_STR, "Permissions Checked");
            } else {
                Log.d(LOGGER_STR, "Permissions Checking");
            }
        } catch (Exception ex) {
            Log.d(LOGGER_STR, "Permissions Checking Error:\n" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Maps on to byte 1 and off to 0 and returns the device's answer, or false when the call
     * throws.
     */
    public boolean roofLight(boolean on){
        boolean rtrnValue = false;

        byte roof_val = 0;

        if(on){
            roof_val = 1;
        }

        try {
            rtrnValue = UsbSerialCommand.setRoofLightValue(roof_val);
            Log.d(LOGGER_STR, "Setting roofLight On:" + on + " returns " + rtrnValue);
        } catch (Exception ex) {
            Log.d(LOGGER_STR, "Setting roofLight Error:" + ex.getMessage());
            ex.printStackTrace();
        }

        return rtrnValue;
    }

    /**
     * Returns the raw panic value read from the device, or the default 0 when the read throws.
     */
    public int isEmergency(){

        int isEmergency = 0;

        try {
            isEmergency = UsbSerialCommand.getPanicValue();

            Log.d(LOGGER_STR, "Panic Val:" + isEmergency);
        } catch (Exception ex) {
            Log.d(LOGGER_STR, "Panic Val Error:" + ex.getMessage());
            ex.printStackTrace();
        }

        return isEmergency;
    }

    private class PrintAsyncTask extends AsyncTask<Void, Void, Void>{

        private final String mText;

        PrintAsyncTask(String text){
            mText = text;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(LOGGER_STR, "Printing...");

            if (mText != null) {
                // Strips the listed lines and inserts "-S-" before each "Auth" to split the
                // receipt. Each part is printed in turn.
                String receiptText = mText.replace("Standard Test Merchant\n", "");
                receiptText = receiptText.replaceAll("ICC\n", "");
                receiptText = receiptText.replaceAll("PIN VERIFIED\n", "");
                receiptText = receiptText.replaceAll("APPROVED\n", "");
                receiptText = receiptText.replaceAll("Auth", "-S-\nAuth");
                receiptText = receiptText.replaceAll("Please retain for your records", "");
                // Splitting cuts just before each Auth: "Head\nAuth A\nAuth B" gives "Head\n",
                // "\nAuth A\n" and "\nAuth B".
                String[] arrayString = receiptText.split("-S-");

                Log.d("MiuraOn_print", "call initiated");
                // Waits 2.6 s between parts and again after the trailing line feeds.
                for (int i = 0; i < arrayString.length; i++) {
                    if (i > 0) {
                        SystemClock.sleep(2600);
                    }
                    UsbSerialCommand.sendDataCom1(arrayString[i]);
                }
                UsbSerialCommand.sendDataCom1("\n\n\n");
                SystemClock.sleep(2600);
            }
            else{
                // A null receipt prints a fixed notice instead, with no pause afterwards.
                UsbSerialCommand.sendDataCom1("No receipt generated...\n\n");
            }

            return null;
        }
    }


}
