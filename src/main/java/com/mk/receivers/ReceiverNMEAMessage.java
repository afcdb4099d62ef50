/*
 * Records NMEA sentences delivered through OnNmeaMessageListener and appends each one to a
 * size-capped log on external storage, keeping a short tail in Last. With localGPS set it may also
 * connect to a network or Bluetooth receiver through Comm. That receiver's data, passed back
 * through mHandler, is logged to its own file. Call close() to stop the link.
 */
package com.mk.receivers;

import android.content.Context;
import android.location.OnNmeaMessageListener;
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

public class ReceiverNMEAMessage implements OnNmeaMessageListener
{
	public String Last = "";
	private int count = 0;

	//---- Logger
	private String mLogPath = "";
	private String mLogFile = "nmea.txt";
	private String mExtLogFile = "ext_nmea.txt";
	private Comm comm = null;

	public ReceiverNMEAMessage()
	{
		mLogPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Only commType 2 (NetComm) and 3 (BluetoothComm) create a link; other values leave comm null.
	 * The field initializer for mHandler has already run, so the handler passed in is never null.
	 */
	public ReceiverNMEAMessage(Context context, boolean localGPS, int commType, String deviceID, int rate)
	{
		mLogPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		if (localGPS == true) {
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
	 * Message 1 carries a state in arg1 that is read but not acted on. Message 2 carries arg1
	 * valid bytes of obj, which are written to the external log.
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
	public void onNmeaMessage(String nmea, long timestamp)
	{
		Log.d("onNmeaMessage", nmea);

		// Resets after every eighth sentence. Calls one to eight accumulate in Last, and call nine
		// starts Last over with just its own sentence and count 1.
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

		// Once the file reaches 4 MiB it becomes "old_nmea.txt", overwriting the earlier backup,
		// and a new empty file takes its place.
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
	 * Removes the named file and its "old_" backup; missing files are ignored by File.delete.
	 */
	public void clear(String filename)
	{
		File logFile = new File(mLogPath, filename);
		logFile.delete();
		logFile = new File(mLogPath, "old_" + filename);
		logFile.delete();
	}
}
