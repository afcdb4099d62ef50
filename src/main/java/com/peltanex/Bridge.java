package com.peltanex;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import mkc.drivelinq.web;

/**
 * Thin wrapper over the static UsbSerialCommand calls. Exceptions are logged, not thrown.
 */
public class Bridge {

    public static final String LOGGER_STR = "BridgeLinQ";
    private web mParent = null;
    private String mReceipt = null;

    public Bridge(web parent){
        mParent = parent;
        initBridge();
    }

    /**
     * The port is configured only when openCOM succeeds. Runs from both the constructor and
     * start().
     */
    private void initBridge() {
        try {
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
     * The task reads mReceipt when it runs, so a second call before then changes the text the
     * first task prints.
     */
    public void print(String receipt){
        mReceipt = receipt;
        new PrintAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void start(){
        initBridge();
    }

    public void stop(){

    }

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
     * true sends 1, false sends 0.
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
     * Returns 0 when the read throws.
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

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(LOGGER_STR, "Printing...");

            if (mReceipt != null) {
                // Strips the listed lines and inserts "-S-" before each "Auth" to split the
                // receipt. At least one "Auth" is needed or arrayString[1] throws; parts after the
                // second are not printed.
                String amountString = mReceipt.replace("Standard Test Merchant\n", "");
                amountString = amountString.replaceAll("ICC\n", "");
                amountString = amountString.replaceAll("PIN VERIFIED\n", "");
                amountString = amountString.replaceAll("APPROVED\n", "");
                amountString = amountString.replaceAll("Auth", "-S-\nAuth");
                amountString = amountString.replaceAll("Please retain for your records", "");
                String[] arrayString = amountString.split("-S-");

                Log.d("MiuraOn_print", "call initiated");
                UsbSerialCommand.sendDataCom1(arrayString[0]);
                // Waits 2.6 s between the two halves and again after the trailing line feeds.
                SystemClock.sleep(2600);
                UsbSerialCommand.sendDataCom1(arrayString[1]);
                UsbSerialCommand.sendDataCom1("\n\n\n");
                SystemClock.sleep(2600);
            }
            else{
                UsbSerialCommand.sendDataCom1("No receipt generated...\n\n");
            }

            return null;
        }
    }


}
