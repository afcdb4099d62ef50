package mkc.drivelinq.peripherals.config;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

/**
 * Asks a barcode scanner app (ZXing's "Barcode Scanner" or one answering its intent) for a scan
 * and reads its answer back.
 */
public class IntentIntegrator {
	/**
	 * Request code of the scan; parseActivityResult answers only to it.
	 */
	public static final int REQUEST_CODE = 0x0000c0de;

	private static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

	/**
	 * Starts the scanner for any code format; the result comes to the activity's
	 * onActivityResult. Without a scanner app nothing is started and it is only logged.
	 */
	public static void initiateScan(Activity activity) {
		Intent intent = new Intent(ACTION_SCAN);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			activity.startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			Log.d("IntentIntegrator", "No barcode scanner installed");
		}
	}

	/**
	 * The scan's result for REQUEST_CODE (contents and format are null when the scan was
	 * cancelled), or null for any other request.
	 */
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE)
			return null;
		if (resultCode == Activity.RESULT_OK && intent != null)
			return new IntentResult(intent.getStringExtra("SCAN_RESULT"),
					intent.getStringExtra("SCAN_RESULT_FORMAT"));
		return new IntentResult(null, null);
	}
}
