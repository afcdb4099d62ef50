package com.mk.activities;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import mkc.drivelinq.R;

/**
 * Supplies the NDEF message sent over Android Beam and shows the payload of a received one in
 * mInfoText.
 */
public class Beam extends Activity implements NfcAdapter.CreateNdefMessageCallback,
        NfcAdapter.OnNdefPushCompleteCallback {

    private static final int MESSAGE_SENT = 1;

    TextView mInfoText;
    NfcAdapter mNfcAdapter;

    /**
     * Created on the main thread, so handleMessage and the toast run there, not on the binder
     * thread that reports a finished push.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SENT:
                    Toast.makeText(getApplicationContext(), "Message sent!", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beam);

        mInfoText = (TextView) findViewById(R.id.textView);

        // Check for available NFC Adapter
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without an adapter no callbacks are registered, so this activity then neither sends nor
        // reports a sent message.
        if (mNfcAdapter == null) {
            mInfoText = (TextView) findViewById(R.id.textView);
            mInfoText.setText("NFC is not available on this device.");
        } else {
            // Register callback to set NDEF message
            mNfcAdapter.setNdefPushMessageCallback(this, this);
            // Register callback to listen for message-sent success
            mNfcAdapter.setOnNdefPushCompleteCallback(this, this);
        }
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        Time time = new Time();
        time.setToNow();

        // Built at push time, so each push carries the current clock time, e.g. "Beam Time:
        // 14:05:09".
        String text = ("Beam me up!\n\n" + "Beam Time: " + time.format("%H:%M:%S") );

        // Record order matters: processIntent reads the text from record 0, so the MIME record
        // must stay ahead of the application record.
        return new NdefMessage(
                new NdefRecord[] { NdefRecord.createMime(
                        "application/com.example.android.beam", text.getBytes()),

                        /**
                         * The Android Application Record (AAR) guarantees that the application
                         * specified in it runs when a device receives the push.
                         */
                        NdefRecord.createApplicationRecord("com.example.android.beam")
        });
    }

    @Override
    public void onNdefPushComplete(NfcEvent arg0) {
        // A handler is needed to send messages to the activity when this
        // callback occurs, because it happens from a binder thread
        mHandler.obtainMessage(MESSAGE_SENT).sendToTarget();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check to see that the Activity started due to an Android Beam
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            // Only intents delivered as NDEF_DISCOVERED carry EXTRA_NDEF_MESSAGES for
            // processIntent to read.
            processIntent(getIntent());
        }

        // Access Tag ID field
        if (getIntent().hasExtra(NfcAdapter.EXTRA_TAG)) {
            Tag tag = (Tag) getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
            Log.d("Beam", java.util.Arrays.toString(tag.getId()));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // onResume follows and reads getIntent(), so the new intent must be stored first or the
        // old one is processed again.
        setIntent(intent);
    }

    /**
     * Expects at least one message in the extra, with its text payload in record 0.
     */
    void processIntent(Intent intent) {
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                NfcAdapter.EXTRA_NDEF_MESSAGES);
        // only one message sent during the beam
        NdefMessage msg = (NdefMessage) rawMsgs[0];
        // record 0 contains the MIME type, record 1 is the AAR, if present
        mInfoText.setText(new String(msg.getRecords()[0].getPayload()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Without an NFC adapter the options menu is never inflated.
        if (mNfcAdapter == null)
            return super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                startActivity(new Intent(Settings.ACTION_NFCSHARING_SETTINGS));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
