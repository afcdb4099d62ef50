package mkc.drivelinq.support;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Append-only event log. Each call to log() adds one timestamped line to a file in
 * files/config/logs (the folder CommsLog and Imagine use) and echoes it to logcat.
 */
public class EventLog
{
	/**
	 * At this size the file moves to "<name>_old.<ext>" and a fresh file starts, so at most one
	 * older file is kept, as with comms.log.
	 */
	private static final long MAX_SIZE = 4096 * 1024;

	/**
	 * One lock for every instance, since several instances may write the same file (for example a
	 * receiver building a new EventLog for each broadcast).
	 */
	private static final Object LOCK = new Object();

	private final File logFile;
	private final File oldFile;
	private final SimpleDateFormat stamp = new SimpleDateFormat("yy/MM/dd HH:mm:ss", Locale.US);

	public EventLog(Context context, String fileName)
	{
		File folder = new File(context.getFilesDir(), "config/logs");
		folder.mkdirs();

		logFile = new File(folder, fileName);

		int dot = fileName.lastIndexOf('.');
		String oldName = (dot > 0)
				? fileName.substring(0, dot) + "_old" + fileName.substring(dot)
				: fileName + "_old";
		oldFile = new File(folder, oldName);
	}

	/**
	 * Writes "yy/MM/dd HH:mm:ss tag: msg". The file is opened in append mode and closed for each
	 * line, so every entry is on disk before the call returns. A write failure only goes to
	 * logcat.
	 */
	public void log(String tag, String msg)
	{
		Log.i(tag == null ? "EventLog" : tag, msg == null ? "null" : msg);

		synchronized (LOCK)
		{
			String line = stamp.format(new Date()) + " " + tag + ": " + msg + "\r\n";

			if (logFile.length() >= MAX_SIZE)
			{
				oldFile.delete();
				logFile.renameTo(oldFile);
			}

			BufferedWriter buf = null;
			try {
				// The folder may have been removed since the constructor ran.
				logFile.getParentFile().mkdirs();
				buf = new BufferedWriter(new FileWriter(logFile, true));
				buf.write(line);
			} catch (IOException e) {
				Log.e("EventLog", logFile.getName() + " IO exception: " + e.getMessage());
			} finally {
				if (buf != null) {
					try {
						buf.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
	}
}
