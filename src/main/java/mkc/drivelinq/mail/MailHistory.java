/*
 * Keeps up to 30 received text messages per driver, each serialized to its own file under the
 * app's files directory in user<driverId>/mail. Loading reads every file in that folder, sorts the
 * list oldest first with ByTime and resumes the id counter. Add, Delete, DeleteAll and
 * DeleteDriver change the in-memory Items list and the files together. setDriverId switches the
 * list to another driver's folder; until it is called, the folder for driver 0 is used.
 */
package mkc.drivelinq.mail;

import android.content.Context;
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
import java.util.Collections;
import java.util.Comparator;

import mkc.drivelinq.comm.pdnpackets.in.inTextMessage;

public class MailHistory {

    /**
     * Add evicts the oldest item before appending whenever the list already holds this many or
     * more.
     */
    private static final int MAX_MAIL_MSG_SIZE = 30;

    /**
     * Kept oldest first, because loading sorts with ByTime and Add appends, so index 0 is always
     * the eviction candidate. Driver changes and DeleteAll replace the list instead of clearing
     * it.
     */
    public ArrayList<inTextMessage> Items = null; // incoming mail

    /**
     * Fixed at construction; every driver folder is built under it.
     */
    private String appPath = null;
    /**
     * Set by loadUserMail to the current driver's mail folder and used by getMailFileName and
     * DeleteAll.
     */
    private String userPath = null;

    private long driverId = 0;
    /**
     * Last id handed out by Add, from 1 to 999; 0 means none yet, so the next Add gives 1.
     */
    private int msgId = 0;

    public MailHistory(Context context) {
        Items = new ArrayList<inTextMessage>();

        appPath = context.getFilesDir().getAbsolutePath();
        loadUserMail();
    }

    private void loadUserMail() {
        // File.mkdir creates only one level, so the driver folder is made before its mail
        // subfolder. A false return when the folder already exists is ignored.
        userPath = appPath + "/user" + driverId;
        File save = new File(userPath);
        save.mkdir();
        userPath = userPath + "/mail";
        File store = new File(userPath);
        store.mkdir();
        // list returns null when the folder is missing or cannot be read, which leaves Items
        // empty.
        String fileNames[] = store.list();
        if (fileNames != null) {
            for (String fileName : fileNames) {
                inTextMessage item = read(userPath + "/" + fileName);
                // Files that fail to deserialize come back as null and are skipped rather than
                // aborting the load.
                if (item != null) {
                    Items.add(item);
                }
            }
        }

        if (Items.size() > 1) Collections.sort(Items, new ByTime());
        // Ids wrap after 999, so Add continues numbering after the newest message's id. ByTime
        // leaves messages of the same second unordered, so the highest id among them is taken.
        if (!Items.isEmpty()) {
            long newest = Items.get(Items.size() - 1).TimeStamp / 1000;
            for (inTextMessage item : Items) {
                if (item.TimeStamp / 1000 == newest && item.MsgId > msgId) msgId = item.MsgId;
            }
        }
    }

    private String getMailFileName(int msgid) {
        // For example, id 7 maps to <userPath>/mail7.obj, so a message's file can be found again
        // from its MsgId alone.
        return userPath + "/mail" + msgid + ".obj";
    }

    /**
     * Returns the deserialized message, or null on any failure. Only a file whose class cannot be
     * resolved is deleted; files that hit other errors stay on disk and are retried on the next
     * load.
     */
    private inTextMessage read(String fileName) {
        inTextMessage item = null;
        ObjectInputStream input;
        FileInputStream streamIn = null;
        try {
            File mFile = new File(fileName);
            streamIn = new FileInputStream(mFile);
            input = new ObjectInputStream(streamIn);
            item = (inTextMessage) input.readObject();
            input.close();
            streamIn.close();
        } catch (FileNotFoundException e) {
            Log.e("Mail", "Read File Not Found Exception");
        } catch (StreamCorruptedException e) {
            Log.e("Mail", "Read Stream Corrupted Exception");
        } catch (IOException e) {
            Log.e("Mail", "Read IO Exception");
        } catch (ClassNotFoundException e) {
            Log.e("Mail", "Read Class Not Found Exception");
            new File(fileName).delete();
        } finally {
            // Closing again here covers the paths where an exception skipped the closes inside the
            // try.
            if (streamIn != null) {
                try {
                    streamIn.close();
                } catch (IOException e) {
                    Log.e("Mail", "Read Close IO Exception");
                }
            }
        }
        return item;
    }

    /**
     * Overwrites any existing file with the same id, which happens once ids wrap past 999. Returns
     * false if the file could not be opened or written.
     */
    private boolean write(inTextMessage item) {
        String fileName = getMailFileName(item.MsgId);
        ObjectOutputStream output;
        FileOutputStream streamOut = null;
        try {
            File mFile = new File(fileName);
            streamOut = new FileOutputStream(mFile);
            output = new ObjectOutputStream(streamOut);
            output.writeObject(item);
            output.close();
            streamOut.close();
        } catch (FileNotFoundException e) {
            Log.e("Mail", "Save File Not Found Exception", e);
            return false;
        } catch (IOException e) {
            Log.e("Mail", "Save IO Exception", e);
            return false;
        } finally {
            if (streamOut != null) {
                try {
                    streamOut.close();
                } catch (IOException e) {
                    Log.e("Mail", "Save Close IO Exception", e);
                }
            }
        }
        return true;
    }


    public void setDriverId(long driverId) {
        // Reloads only on a real change. msgId is reset first, so numbering resumes from the new
        // driver's stored messages.
        if (this.driverId != driverId) {
            this.driverId = driverId;
            Items = new ArrayList<inTextMessage>();
            msgId = 0;
            loadUserMail();
        }
    }


    /**
     * Replaces any MsgId the caller set. The item is added to Items before writing, so a false
     * return means only that its file is missing.
     */
    public boolean Add(inTextMessage item) {
        if (Items.size() >= MAX_MAIL_MSG_SIZE) {
            // The oldest message's file is deleted first, while its id can still be read from
            // index 0.
            new File(getMailFileName(Items.get(0).MsgId)).delete();
            Items.remove(0);
            Log.i("Mail", "Mail Add Items " + Items.size());
        }
        msgId++;
        // Example: after id 999 the counter reaches 1000 and wraps to 1, so Add never assigns 0.
        if (msgId >= 1000) msgId = 1;
        item.MsgId = msgId;

        // Time is used only to print the hour and minute in the log.
        Time ts = new Time();
        ts.set(item.TimeStamp);
        Log.i("Mail", "New Mail Message " + ts.hour + ":" + ts.minute);

        Items.add(item);
        return write(item);
    }

    public void Delete(int mid) {
        // The file is deleted even when no loaded item has this id. Only the first matching item
        // is removed from the list.
        new File(getMailFileName(mid)).delete();

        for (int i = 0; i < Items.size(); i++) {
            if (Items.get(i).MsgId == mid) {
                Items.remove(i);
                break;
            }
        }
    }

    /**
     * Empties the current driver's mail folder but keeps the folder itself. Because msgId restarts
     * at 0, the next Add is numbered 1.
     */
    public void DeleteAll() {
        // delete incoming messages

        Items = new ArrayList<inTextMessage>();

        msgId = 0;

        File folder = new File(userPath);
        String fileNames[] = folder.list();
        if (fileNames != null) {
            for (String fileName : fileNames) {
                new File(userPath + "/" + fileName).delete();
            }
        }

    }

    /**
     * For any other driver, files are removed straight from that driver's mail folder and the loaded
     * list is left alone.
     */
    public void DeleteDriver(int driver_id) {
        // The int argument is widened to long for the comparison with the current driver.
        if (driver_id == driverId) {
            DeleteAll();
        } else {
            // delete incoming messages

            String path = appPath + "/user" + driver_id + "/mail";

            String fileNames[] = new File(path).list();

            if (fileNames != null) {
                for (String fileName : fileNames) {
                    new File(path + "/" + fileName).delete();
                }
            }
        }
    }

    /**
     * Orders messages oldest first; equal timestamps compare as 0. The two
     * Time fields are reused on every call, so one instance must not be shared across threads.
     */
    public class ByTime implements Comparator<inTextMessage> {
        Time t1 = new Time();
        Time t2 = new Time();

        public int compare(inTextMessage ti, inTextMessage to) {

            t1.set(ti.TimeStamp);
            t2.set(to.TimeStamp);

            if (t1.before(t2)) return -1;
            else if (t2.before(t1)) return 1;
            else return 0;
        }
    }
}
