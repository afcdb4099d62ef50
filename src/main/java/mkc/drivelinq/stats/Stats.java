/*
 * Counts app and connection events per weekday, keeping one StatsItem for each weekday number and
 * serializing each item to its own "<ID>.obj" file in a stats folder under the app's files
 * directory. The constructor loads every stored item. Each update picks today's item through
 * getCurrent, bumps one counter and writes that item back. A weekday's item is reused the next
 * week, and its counters are cleared when its stored day of the year differs from today's. xml
 * reloads the folder and renders each item as one element with attributes.
 */
package mkc.drivelinq.stats;

import android.content.Context;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

import mkc.drivelinq.support.Files;

public class Stats {

	public ArrayList<StatsItem> Items = null;
	public StatsItem current = null;
	private String appPath = null;
	
	/**
	 * Selectors passed to update, each mapped to one StatsItem counter.
	 */
	public static final int STARTED = 0;
	public static final int PAUSED = 1;
	public static final int PWRBUTTON = 2;
	public static final int DISCONNECTED = 3;
	public static final int MSGS_SENT = 4;
	public static final int MSGS_RETRIED = 5;
	public static final int MSGS_UNDELIVERED = 6;
	public static final int MSGS_RECV = 7;
	public static final int BOOTED = 8;
	public static final int IGN_ON = 9;
	public static final int IGN_OFF = 10;
	public static final int TL_DISCONNECT = 11;

	public int state = 0;
	private Context context = null;
	private Time time = new Time();

	public Stats(Context context) {
		Items = new ArrayList<StatsItem>();
		this.context = context;
		appPath = context.getFilesDir().getAbsolutePath();
		appPath = appPath + "/stats";
		new File(appPath).mkdir();
		time.setToNow();
		load();
	}

	/**
	 * Calls backup first, so the external copy is taken from the files as they were before this
	 * load; current is picked by weekday alone, and getCurrent checks the date later.
	 */
	private void load() {
		backup();
		Items.clear();
		File folder = new File(appPath);
		String[] list = folder.list();
		if (list != null) {
			for (String file : list) {
				if (file.endsWith(".obj")) {
					StatsItem item = read(appPath + "/" + file);
					if (item != null) {
						Items.add(item);
						if (item.ID == time.weekDay) {
							current = item;
						}
					}
				}
			}
		}
	}
	
	private StatsItem read(String filename) {
		StatsItem item = null;
		FileInputStream fis = null;
		// StreamCorruptedException is a subclass of IOException and must stay before that handler.
		// Corrupted files are kept, while other IO failures, including a serialVersionUID
		// mismatch, and an unknown class delete the file, and null is returned.
		try {
			fis = new FileInputStream(new File(filename));
			ObjectInputStream ois = new ObjectInputStream(fis);
			item = (StatsItem) ois.readObject();
			ois.close();
			fis.close();
		} catch (FileNotFoundException e1) {
			Log.e("StatsItem", filename + " Read File Not Found Exception");
		} catch (StreamCorruptedException e1) {
			Log.e("StatsItem", filename + " Read Stream Corrupted Exception");
		} catch (IOException e1) {
			Log.e("StatsItem", filename + " Read IO Exception");
			new File(filename).delete();
		} catch (ClassNotFoundException e1) {
			Log.e("StatsItem", filename + " Read Class Not Found Exception");
			new File(filename).delete();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return item;
	}

	/**
	 * Any IOException from the Files helpers is only logged, so a failed backup never stops
	 * loading.
	 */
	private void backup() {
		String path = Environment.getExternalStorageDirectory().getPath() + "/mkc/stats";
		File src = new File(appPath);
		File dst = new File(path);
		try {
			dst.mkdirs();
			Files.delete(dst);
			Files.copy(src, dst);
		} catch (IOException e) {
			Log.e("StatsItem", "Backup IO Exception");
		}
	}

	/**
	 * The file name comes from the item's ID alone, so each weekday overwrites its own file.
	 */
	private boolean write(StatsItem item) {
		FileOutputStream fos = null;
		try {
			String name = String.valueOf(item.ID);
			String filename = appPath + "/" + name + ".obj";
			fos = new FileOutputStream(new File(filename));
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(item);
			oos.close();
			fos.close();
		} catch (FileNotFoundException e1) {
			Log.e("StatsItem", "Save File Not Found Exception", e1);
			return false;
		} catch (IOException e1) {
			Log.e("StatsItem", "Save IO Exception", e1);
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}
	
	/**
	 * The state is stored even when it matches no case; then no counter changes, but the item is
	 * still written and the write result is returned.
	 */
	public boolean update(int state) {
		this.state = state;
		getCurrent();
		switch (state) {
		case STARTED:
			++current.Started;
			break;
		case PAUSED:
			++current.Paused;
			break;
		case PWRBUTTON:
			++current.PowerButton;
			break;
		case DISCONNECTED:
			++current.Disconnected;
			break;
		case MSGS_SENT:
			++current.MsgsSent;
			break;
		case MSGS_RETRIED:
			++current.MsgsReTries;
			break;
		case MSGS_UNDELIVERED:
			++current.MsgsUndelivered;
			break;
		case MSGS_RECV:
			++current.MsgsRecv;
			break;
		case BOOTED:
			++current.Booted;
			break;
		case IGN_ON:
			++current.IgnitionOn;
			break;
		case IGN_OFF:
			++current.IgnitionOff;
			break;
		case TL_DISCONNECT:
			++current.TL_Disconnect;
			break;
		}
		return write(current);
	}

	private void getCurrent() {
		time.setToNow();
		// Today's weekday plus the same day of the year as the stored stamp means current already
		// counts today, so nothing is searched.
		if (current != null && current.ID == time.weekDay) {
			Time stamp = new Time();
			stamp.set(current.TimeStamp);
			if (time.yearDay == stamp.yearDay) {
				return;
			}
		}
		StatsItem item = null;
		// There is no break, so if several loaded items share an ID, the last one wins.
		for (int i = 0; i < Items.size(); i++) {
			if (Items.get(i).ID == time.weekDay) {
				item = Items.get(i);
			}
		}
		if (item == null) {
			// A new item is not added to Items; it reaches the list only when load reads its file
			// back, as xml does.
			current = new StatsItem();
			current.ID = time.weekDay;
			current.TimeStamp = time.toMillis(false);
		} else {
			Time timestamp = new Time();
			timestamp.set(item.TimeStamp);
			// For example, the item for this weekday stamped a week ago has another yearDay, so
			// its counters are zeroed and it is restamped before reuse.
			if (time.yearDay != timestamp.yearDay) {
				item.clear();
				item.TimeStamp = time.toMillis(false);
			}
			current = item;
		}
	}

	public String xml() {
		// Reloads first so that items written since construction appear, including new ones never
		// added to Items; row order follows the folder listing.
		load();
		String xml = "<Stats>";
		for (StatsItem item : Items) {
			Time time = new Time();
			time.set(item.TimeStamp);
			xml += String.format(
					"<Item ID=\"%d\" Started=\"%d\" Paused=\"%d\" PowerButton=\"%d\" Disconnected=\"%d\" MsgsSent=\"%d\" MsgsReTries=\"%d\" "
							+ "MsgsUndelivered=\"%d\" MsgsRecv=\"%d\" IgnitionOn=\"%d\" IgnitionOff=\"%d\" Booted=\"%d\" TL_Diconnect=\"%d\" "
							+ "Date=\"%s\" />", item.ID, item.Started, item.Paused, item.PowerButton, item.Disconnected, item.MsgsSent,
					item.MsgsReTries, item.MsgsUndelivered, item.MsgsRecv, item.IgnitionOn, item.IgnitionOff, item.Booted, item.TL_Disconnect,
					time.format("%Y-%m-%d"));
		}
		xml = xml + "</Stats>";
		return xml;
	}

}
