/*
 * Timer job that, while Sharable allows it, scans Sharable.downloads and starts the first task
 * that is ready and not yet at 100 percent.
 */
package com.mk.utils;

import android.util.Log;

import java.util.TimerTask;

public class Scheduler extends TimerTask
{
  
  private static int index = 0;
  
  @Override
    public void run()
    {
    if(Sharable.getShouldLook())
      {
      while(index < Sharable.downloads.size())
	{
	Task task = Sharable.downloads.get(index++);
	
	Log.v("SCHEDULER","CHECKING");
	
	if(task.getReadiness() && task.getProgress() != 100)
	  {
	  Log.v("TASK-- ",task.toString() + " is not running. Now starting");
	  task.start();
	  
	  break;
	  }
	}
      index = 0;
      }
    }
  
}
