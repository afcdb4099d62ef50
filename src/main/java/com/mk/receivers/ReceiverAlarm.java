/*
 * Turns an alarm broadcast into a launch of the web activity. It forwards the integer "Code"
 * extra, or 0 when the intent has no extras, with an "android.alarm" marker so the activity can
 * tell why it was opened.
 */
package com.mk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mkc.drivelinq.web;

public class ReceiverAlarm extends BroadcastReceiver
{
	public static final int REQ_SUNRISE = 1;
	public static final int REQ_SUNSET = 2;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try 
		{
			Bundle extras = intent.getExtras(); 
			int code = 0;

			if (extras != null)
				code = extras.getInt("Code", 0);
			
			Intent  alarmAction = new Intent(context.getApplicationContext(), web.class);
			alarmAction.putExtra("Activity", "android.alarm");
			alarmAction.putExtra("Code", code);
			// A receiver context is not an activity, so NEW_TASK is required. REORDER_TO_FRONT
			// brings an existing instance forward.
			alarmAction.setFlags (
					Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
					Intent.FLAG_ACTIVITY_NEW_TASK);
				          
			context.startActivity(alarmAction);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
}
