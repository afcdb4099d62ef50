/*
 * Runs a caller-supplied task between bind and unbind hooks and blocks the caller until it
 * finishes: processService stores the task, calls onBindService, waits on sync until serviceRun
 * runs the task on another path and signals completion, then calls onUnbindService. The task,
 * finished flag and lock object are shared state, so serviceRun must come after processService has
 * created sync.
 */
package com.mk.services;

import android.content.Context;
import android.util.Log;

public class ServiceProxy
{
	public Context context;
	public ServiceProxy(Context _context) {
		context = _context;
	}
   
	public boolean finished;
    public Runnable run;
    public Object sync;

    public void processService(Runnable r)
    {
        run = r;
        finished = false;
        sync = new Object();
        try
        {
	        onBindService();
        }
        catch(Exception x)
        {
        	Log.d(getClass().getName(), null, x);
        	// If binding fails, the method returns without waiting or unbinding.
        	return;
        }
        try
        {
            synchronized(sync)
            {
                // The loop handles spurious wakeups, and it skips waiting when serviceRun already
                // set finished before this lock was taken.
                while (!finished)
                { sync.wait(); }
            }
        }
        catch(InterruptedException x) { Thread.currentThread().interrupt(); Log.d(getClass().getName(), null, x); }
        catch(Exception x) { Log.d(getClass().getName(), null, x); }
        try { onUnbindService(); }
        catch(Exception x) { }
    }

    public void serviceRun()
    {
        try
        {
	        if (run != null)
	        { run.run(); }
        }
        catch(Exception x) { Log.d(getClass().getName(), null, x); }
        synchronized(sync)
        {
            // Setting the flag while holding the lock means the waiter sees it once notifyAll
            // wakes it.
            finished = true;
            sync.notifyAll();
        }
    }
    
    public void onBindService()
    {
    }
	
    public void onUnbindService() { }
}
