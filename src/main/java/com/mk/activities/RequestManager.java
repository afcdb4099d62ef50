/*
 * Acts as an invisible relay that forwards a picture request to PictureActivity and passes its
 * result on. onCreate copies the launch extras into fields. onStart opens PictureActivity for a
 * result once, when the requested activity name mentions it, and otherwise finishes at once.
 * onActivityResult hands the extras of a successful result to the web activity and then closes
 * this relay.
 */
package com.mk.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mkc.drivelinq.web;

public class RequestManager extends Activity {
	/**
	 * The string fields start empty so that onStart can call contains on them even when the intent
	 * carried no extras.
	 */
	private String ActivityToCheck = "";
	private String Caption = "";
	private String Type = "";
	private String Id = "";
	private long DriverId = 0;
	private long VehicleId = 0;
	private boolean PictureRequested = false;

	public final static String ACTIVITY = "Activity";
	public final static String CAPTION = "Caption";
	public final static String TYPE = "Type";
	public final static String ID = "Id";
	public final static String DRIVERID = "Driver";
	public final static String VEHICLEID = "Vehicle";

	private final static int REQUEST_PICTURE = 1;
	@SuppressWarnings("unused")
	private final static int REQUEST_VOICE_CMD = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		if(extras != null) {
			// Appending "" turns an absent extra into the text "null" instead of a null reference,
			// so later string calls on these fields cannot throw.
			ActivityToCheck = extras.getString(ACTIVITY) + "";
			Caption = extras.getString(CAPTION) + "";
			Type = extras.getString(TYPE) + "";
			Id = extras.getString(ID) + "";
			try {
				// A missing key yields 0 here, which keeps the defaults.
				VehicleId = extras.getLong(VEHICLEID);
				DriverId = extras.getLong(DRIVERID);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void onStart() {
		super.onStart();
		
		// The picture screen is opened only once; its result is awaited after that.
		if (PictureRequested) {
			return;
		}
		if (ActivityToCheck.contains("com.mk.activities.PictureActivity")) {
			Bundle bundle = new Bundle();
			Intent picIntent = new Intent(this, PictureActivity.class);
			bundle.putString(ACTIVITY, ActivityToCheck);
			bundle.putString(CAPTION, Caption);
			bundle.putString(TYPE, Type);
			bundle.putString(ID, Id);
			bundle.putLong(DRIVERID, DriverId);
			bundle.putLong(VEHICLEID, VehicleId);
			picIntent.putExtras(bundle);
			PictureRequested = true;
			startActivityForResult(picIntent, REQUEST_PICTURE);
		} else {
			finish();
		}
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Handle ActivityResult
	 */
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Only RESULT_OK forwards anything: the web activity receives the picture screen's extras
		// unchanged and, if it is already running, is brought to the front rather than created
		// again. A cancel or any other code just closes this relay.
		if (responseCode == Activity.RESULT_OK) {
			Bundle extras = intent.getExtras();
			Intent next = new Intent(this, web.class);
			next.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			next.putExtras(extras);
			startActivity(next);
			finish();
		} else {
			finish();
		}
	}
}
