/*
 * Logs every NMEA sentence from the platform GPS status listener to a file on external storage and
 * keeps the latest few in Last. When built with localGPS set, it can also open a network or
 * Bluetooth link through Comm. Data from that link arrives through mHandler and goes to a separate
 * log file. Both files rotate into a single "old_" copy, and close() stops the link.
 */
package com.mk.receivers;

import android.content.Context;
import android.location.GpsStatus;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import mkc.drivelinq.peripherals.BluetoothComm;
import mkc.drivelinq.peripherals.Comm;
import mkc.drivelinq.peripherals.NetComm;

public class ReceiverNMEA implements GpsStatus.NmeaListener
{
	public String Last = "";
	private int count = 0;

	//---- Logger
	private String mLogPath = "";
	private String mLogFile = "nmea.txt";
	private String mExtLogFile = "ext_nmea.txt";
	private Comm comm = null;

	public ReceiverNMEA()
	{
		mLogPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * commType 2 picks NetComm and 3 picks BluetoothComm. Any other value, or localGPS false,
	 * leaves comm null and opens no link. mHandler is already set here because field initializers
	 * run before the constructor body.
	 */
	public ReceiverNMEA(Context context, boolean localGPS, int commType, String deviceID, int rate) 
	{
		mLogPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		if(localGPS) {
			if (comm == null) {
				switch (commType) {
					case 2:
						comm = new NetComm(context, mHandler);
						break;
					case 3:
						comm = new BluetoothComm(context, mHandler);
						break;
				}
			}

			if (comm != null) {
				comm.connect(deviceID, rate, 1);
			}
		}
	}

	/**
	 * Bound to the looper of the thread that creates this object. For message 2, obj holds raw
	 * bytes and arg1 their valid length, decoded with the default charset.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 1:
					int state = msg.arg1;
					break;

				case 2:
					// external receiver data goes to its own log file
					String strMsg = new String((byte[]) msg.obj, 0, msg.arg1);
					log(mExtLogFile, strMsg);
					break;
				default:
					break;
			}
		}
	};
	
	public void close()
	{
		if (comm != null) {
			comm.stop();
			comm = null;
		}
	}

	@Override
	public void onNmeaReceived(long timestamp, String nmea)
	{		
		Log.d("DriveLinQ.NMEA", nmea);
		
		// Last holds at most eight sentences. After eight calls count is 8, so the ninth call
		// clears Last, sets count to 1 and keeps only that sentence.
		if (count > 7)
		{
			Last = "";
			count = 0;
		}

		count++;
		
		Last += nmea;
		log(nmea);
	}
	
	public void log(String text)
	{
		File logFile = new File(mLogPath, mLogFile);   
    
		// At 4 MiB (4,194,304 bytes) the file is renamed to "old_" plus its name, and writing
		// continues in a fresh file.
		if (logFile.length() >= 4 * 1024 * 1024)
		{
			logFile.renameTo(new File(mLogPath, "old_" + mLogFile));
			
			try
			{
				logFile.createNewFile();
			}
			catch (IOException e)
			{
				Log.e("DriveLinQ.NMEA", "Create new file IO exception");
			}
		}
	    
		try
		{
			// Append mode, reopened and closed on each call. No separator is added between writes.
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			buf.write(text);
			buf.close();
		}
		catch (IOException e)
		{
			Log.e("DriveLinQ", "Log file IO exception");
		}	
	}

	public void clear()
	{
		File logFile = new File(mLogPath, mLogFile);
		logFile.delete();
		logFile = new File(mLogPath, "old_" + mLogFile);
		logFile.delete();
	}
	
	public void log(String filename, String text)
	{
		File logFile = new File(mLogPath, filename);   
    
		if (logFile.length() >= 4 * 1024 * 1024)
		{
			logFile.renameTo(new File(mLogPath, "old_" + filename));
			
			try
			{
				logFile.createNewFile();
			}
			catch (IOException e)
			{
				Log.e("DriveLinQ.NMEA", "Create new file IO exception");
			}
		}
	    
		try
		{
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			buf.write(text);
			buf.close();
		}
		catch (IOException e)
		{
			Log.e("DriveLinQ", "Log file IO exception");
		}	
	}

	/**
	 * Deletes both the current file and its "old_" backup.
	 */
	public void clear(String filename)
	{
		File logFile = new File(mLogPath, filename);
		logFile.delete();
		logFile = new File(mLogPath, "old_" + filename);
		logFile.delete();
	}
}
