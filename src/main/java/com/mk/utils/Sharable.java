/*
 * Holds the download subsystem's static shared state. The constructor stores the context, loads
 * unfinished tasks from the tasks table and creates a daemon Timer and a Scheduler without
 * scheduling them, so db must be assigned before construction. shouldLook is cleared by a running
 * Task and set again when it stops, and Scheduler only starts tasks while it is true.
 */
package com.mk.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.Vector;

public class Sharable
{
  
  public static SQLiteDatabase db;
  public static Vector<Task> downloads;
  public static Handler handler;
  public static Scheduler schedulerTask;
  public static Timer schedulerTimer;
  public static Context cx;
  public static int networkOption = 1;
  private static boolean shouldLook = true;
  
  public Sharable(Context context)
  {
    cx = context;
    downloads = getTasks();
    schedulerTimer = new Timer("Scheduler",true);
    schedulerTask = new Scheduler();
  }
  
  private static Vector<Task> getTasks()
  {
    Cursor cursor = db.rawQuery("SELECT name, url, contentlength, byteswritten FROM tasks",null);
    
    Vector<Task> tasks = new Vector<Task>();
    cursor.moveToFirst();
    
    if(cursor.getCount() == 0)
      {
      Log.v("SHARABLE","EMPTY");
      cursor.close();
      return tasks;
      }
    
    do
      {
      String name = cursor.getString(0);
      String url = cursor.getString(1);
      long contentLength = cursor.getLong(2);
      long bytesWritten = cursor.getLong(3);
      
      Task task = new Task(name,url,contentLength, bytesWritten);
      // Finished rows are dropped: contentlength 2000 with byteswritten 2000 gives progress 100,
      // while an unknown length (0 or -1) gives -1 and is kept.
      if(task.getProgress() != 100)
	{
	tasks.add(task);
	task.setReadiness(true);
	Log.v("SHARABLE",task.toString());
	}
      }
    while(cursor.moveToNext());
    cursor.close();
    
    return tasks;
  }
  
  public synchronized static boolean getShouldLook()
  {
    return shouldLook;
  }
  
  public synchronized static void setShouldLook(boolean bool)
  {
    shouldLook = bool;
  }
}
