/*
 * Handles boot, unlock and screen broadcasts by first writing each action to the "sys.log" event
 * log. For boot, unlock and screen-off it opens the sneakpreview activity when the matching bit of
 * the "SetItems" preference is set, passing the action in its "action" extra. Boot also updates
 * the stats before launching. Exceptions inside the handling are printed and swallowed.
 */
package com.mk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import mkc.drivelinq.sneakpreview;
import mkc.drivelinq.stats.Stats;
import mkc.drivelinq.support.EventLog;

public class ReceiverPhoneState extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		EventLog log = new EventLog(context, "sys.log");
		log.log("ReceiverPhoneState", intent.getAction());

		try
		{
			if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
			{
				// Bit 1024 gates boot, 2048 gates unlock and 4096 gates screen-off.
				if (isEnabled(context, 1024L) == true)
				{
					Stats stats = new Stats(context.getApplicationContext());
					stats.update(Stats.BOOTED);

					Intent mainAction = new Intent(context.getApplicationContext(), sneakpreview.class);
		    	    mainAction.putExtra("action", intent.getAction());
					mainAction.setFlags (
							Intent.FLAG_ACTIVITY_NEW_TASK);
				          
					context.startActivity(mainAction);
				}
			}
			else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
			{
				Log.d("ReceiverPhoneState", "ACTION_USER_PRESENT");

				if (isEnabled(context, 2048L) == true)
				{
					Intent mainAction = new Intent(context.getApplicationContext(), sneakpreview.class);
					mainAction.putExtra("action", intent.getAction());
					// Only the unlock path adds REORDER_TO_FRONT, bringing a running instance
					// forward.
					mainAction.setFlags (
							Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

					context.startActivity(mainAction);
				}
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				log.log("ReceiverPhoneState", "locked : ACTION_SCREEN_OFF");
				Log.d("ReceiverPhoneState",  "locked : ACTION_SCREEN_OFF");

				if (isEnabled(context, 4096L) == true)
				{
					log.log("ReceiverPhoneState",  "RUN Sneak Preview...");

					Intent mainAction = new Intent(context.getApplicationContext(), sneakpreview.class);
					mainAction.putExtra("action", intent.getAction());
					mainAction.setFlags (
							Intent.FLAG_ACTIVITY_NEW_TASK);

					context.startActivity(mainAction);
				}
			}
			else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				// Screen-on and the remaining custom action are only logged; they launch nothing.
				log.log("ReceiverPhoneState", "ACTION_SCREEN_ON");

				Log.d("ReceiverPhoneState",  "ACTION_SCREEN_ON");
			}
			else if (intent.getAction().equals("tomtom.intent.action.WARN_DOCK_POWER_OFF"))
			{
				log.log("ReceiverPhoneState", "tomtom.intent.action.WARN_DOCK_POWER_OFF");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * True when any bit of item is set in the stored mask. With no stored value the default
	 * 0xFFFFFFFF turns every item on. For example, 2048 & 0xFFFFFFFF is 2048, which is non-zero.
	 */
	public boolean isEnabled(Context context, long item)
	{
        SharedPreferences prefs = context.getSharedPreferences("mkc.drivelinq", Context.MODE_PRIVATE);
		long items = prefs.getLong("SetItems", 0xFFFFFFFFL);
		
        if ((items & item) != 0)
       		return true;
       
        return false;
	}	
}
