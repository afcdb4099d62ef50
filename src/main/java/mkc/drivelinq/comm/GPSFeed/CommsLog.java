package mkc.drivelinq.comm.GPSFeed;

import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import mkc.drivelinq.comm.DriveLinQCommsService;

/**
 * Writes timestamped GPS feed lines to gpsfeed.log, beside the dispatch link's comms.log, so the
 * two links do not write one file from two threads.
 */
public class CommsLog
{
	private static final String LOG_FILE = "gpsfeed.log";
	private static final String LOG_FILE_OLD = "gpsfeed_old.log";
	/**
	 * Past this size the log moves to gpsfeed_old.log and a fresh file starts.
	 */
	private static final long LOG_MAX_SIZE = 1024 * 1024;

	private String commsLogPath;
	private Time time;
	private String connectState = null;

	public CommsLog(DriveLinQCommsService pService)
	{
		connectState = "Disconnected";
		time = new Time();

		commsLogPath = pService.getApplicationContext().getFilesDir().getAbsolutePath() + "/config/logs";
		File f = new File(commsLogPath);
		f.mkdirs();
	}

	/**
	 * Records the connection state; a change is logged as a state line.
	 */
	public synchronized void connectionState(String state)
	{
		if (!state.equals(connectState))
			log("Connection: " + state, " - ");
		connectState = state;
	}

	private synchronized void log(String data, String flag)
	{
		StringBuilder sl = new StringBuilder();
		time.setToNow();
		sl.append(time.format("%y/%m/%d %H:%M:%S"));
		sl.append(flag);
		sl.append(data);
		sl.append("\r\n");

		File log = new File(commsLogPath, LOG_FILE);

		if (log.length() >= LOG_MAX_SIZE)
		{
			File log_old = new File(commsLogPath, LOG_FILE_OLD);
			log_old.delete();
			log.renameTo(log_old);
		}

		try {
			BufferedWriter buf = new BufferedWriter(new FileWriter(log, true));
			buf.write(sl.toString());
			buf.close();
		} catch (IOException e) {
			Log.e("GPSFeed", "GPSFeed Log file IO exception");
		}
	}

	public void state(String data)
	{
		log(data, " - ");
	}

	/**
	 * Logs an inbound frame in hex. The receive buffer is 2048 bytes with the frame at its
	 * start, so the dump stops at the first ETX (0x04).
	 */
	public void diagIn(byte[] data)
	{
		int len = 0;
		while (len < data.length) {
			if (data[len++] == 0x04)
				break;
		}
		log(hex(data, len), " < ");
	}

	/**
	 * Logs an outbound frame in hex.
	 */
	public void diagOut(byte[] data)
	{
		log(hex(data, data.length), " > ");
	}

	private static String hex(byte[] data, int len)
	{
		StringBuilder sb = new StringBuilder(len * 3 + 8);
		sb.append('[').append(len).append(']');
		for (int i = 0; i < len; i++)
			sb.append(String.format(" %02X", data[i] & 0xFF));
		return sb.toString();
	}

	/**
	 * Name of a GPS feed packet type, for log lines.
	 */
	public String getOutPktName(char Pkt)
	{
		String cmd;
		switch (Pkt)
		{
			case 0x03:
				cmd = "MDT Status";
				break;
			case 0x04:
				cmd = "MDT Event";
				break;
			case 0x80:
				cmd = "Status Request";
				break;
			default:
				cmd = "Unknown Pkt";
				break;
		}
		return cmd;
	}
}
