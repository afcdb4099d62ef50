package mkc.drivelinq.transactions;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.Closeable;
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

import mkc.drivelinq.fares.JobHistory;
import mkc.drivelinq.support.Files;

public class Transactions {
    public ArrayList<Transaction> Items = null;
    public Transaction standAlone = null;
    private Transaction current = null;
    public Transaction TransPreAuth = null;

    private String appPath = null;
    private String userPath = null;
    private long driverId = 0;
    private Context context = null;
    private Time time = new Time();
    private int currentView = -1; // Viewing this from history

    public Transactions(Context context) { // Constructor
        Items = new ArrayList<Transaction>(); // Init list

        this.context = context;
        appPath = context.getFilesDir().getAbsolutePath(); // Internal App Directory
        load(false);
    }

    private void load(boolean noTrip) {
        userPath = appPath + "/user" + driverId; // User
        new File(userPath).mkdir();
        userPath = userPath + "/transactions"; // Transactions
        File dir = new File(userPath);
        dir.mkdir();

        backup();
        String[] lst = dir.list();
        if (lst != null) { // List files
            for (String filename : lst) // Iterate through Transaction files
                if (filename.endsWith(".obj")) {
                    Transaction temp = read(userPath + "/" + filename);
                    if (temp != null)
                        Items.add(temp);
                }
        }
        if (Items.size() > 1)
            Collections.sort(Items, new ByTime());
    }

    protected void backup() {// Copy to Transactions from private cache to private backup storage
        String path = appPath + "/mkc/data/user" + driverId + "/Transactions";

        File copyFromFolder = new File(userPath);
        File copyToFolder = new File(path);

        try {
            copyToFolder.mkdirs();
            Files.delete(copyToFolder);
            Files.copy(copyFromFolder, copyToFolder);
        } catch (IOException e) {
            Log.i("DriveLinQ", "Frames:Backup IO Exception");
        }
    }

    public void save(Transaction item) { // Save single transaction object to disk
        write(item);
    }

    private String getFileName(String recId) { // Only used by write and delete
        return userPath + "/" + recId + ".obj";
    }

    private String getReceiptName(String recId) { // Only used by save, retrieve and delete
        return userPath + "/" + recId + ".txt";
    }

    private String getRecId(Transaction item) { // Id the files of a transaction are saved under
        return item.TransRecordId.length() == 0 ? item.TripId : item.TransRecordId;
    }

    private static void closeQuietly(Closeable c) { // Release a stream left open by an error
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private Transaction read(String fileName) {
        Transaction item = null;
        FileInputStream fileIn = null;
        try {
            File file = new File(fileName);
            fileIn = new FileInputStream(file);
            ObjectInputStream in = new ObjectInputStream(fileIn);
            item = (Transaction) in.readObject();
            in.close();
            fileIn.close();
        } catch (FileNotFoundException err) {
            Log.e("Transactions", fileName + " Read File Not Found Exception");
        } catch (StreamCorruptedException err) {
            Log.e("Transactions", fileName + " Read Stream Corrupted Exception");
        } catch (IOException err) {
            Log.e("Transactions", fileName + " Read IO Exception");
            new File(fileName).delete();
        } catch (ClassNotFoundException err) {
            Log.e("Transactions", fileName + " Read Class Not Found Exception");
            new File(fileName).delete();
        } finally {
            closeQuietly(fileIn);
        }
        return item;
    }

    private boolean write(Transaction item) {
        FileOutputStream fileOut = null;
        try {
            final String TempTransRecIdWrite = item.TransRecordId; // Temp get transrecordid from item
            Log.d("TranRecId", TempTransRecIdWrite);

            String fileName = getFileName(TempTransRecIdWrite.length() == 0 ?
                    item.TripId : TempTransRecIdWrite); // get filename for write
            File file = new File(fileName);
            fileOut = new FileOutputStream(file);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(item);
            out.close();
            fileOut.close();
            standAlone = null;
        } catch (FileNotFoundException err) {
            Log.e("Transactions", "Save File Not Found Exception", err);
            return false;
        } catch (IOException err) {
            Log.e("Transactions", "Save IO Exception", err);
            return false;
        } finally {
            closeQuietly(fileOut);
        }
        return true;
    }

    public void setDriverId(long id, boolean noTrip) {
        if (driverId != id) { // Only when the driver changes
            driverId = id; // Set driver id
            Items = new ArrayList<Transaction>(); // Start fresh
            load(noTrip);
            time.setToNow();
        }
    }

    public boolean save() { // Add current to list & save
        if (current != null) {
            Items.add(current);
            this.currentView = Items.size() - 1;// Most recent frame to be added
            return write(current);// Save current frame to disk
        } else return false;
    }

    public boolean printed() { // Count a print of current & save
        if (current != null) {
            current.Flags++;
            return write(current);// Save current frame to disk
        } else return false;
    }

    public void CompleteSent() { // mark the trip as complete & sent to server
        current.bCompleteSent = true;
        write(current); // Save updated transaction to disk
    }

    public void Delete(String recId) { // Delete by specific file name
        new File(getFileName(recId)).delete();
        new File(getReceiptName(recId)).delete();
        for (int c = 0; c < Items.size(); c++) { // Remove Transaction from current list
            if (TextUtils.equals(Items.get(c).TransRecordId, recId)) {
                Items.remove(c); // Delete from current list
                break;
            }
        }
    }

    public String Delete(long number, long tripId) { // Delete the first transaction matching either id
        String tempTransRecId = "";
        for (int c = 0; c < Items.size(); c++) { // Remove Transaction from current list
            if (Items.get(c).TripId.contains(String.valueOf(number)) || Items.get(c).TripId.contains(String.valueOf(tripId))) {
                tempTransRecId = Items.get(c).TransRecordId; // Get the Trans Rec Id before deleting
                new File(getFileName(getRecId(Items.get(c)))).delete();
                new File(getReceiptName(getRecId(Items.get(c)))).delete();
                Items.remove(c); // Delete from current list
                break;
            }
        }
        return tempTransRecId;
    }

    public void DeleteAll() { // Delete all Transactions for this driver
        Items = new ArrayList<Transaction>(); // Start fresh
        String[] lst = new File(userPath).list();
        if (lst != null) {
            for (String filename : lst) { // Delete single frame
                new File(userPath + "/" + filename).delete();
            }
        }
    }

    public void DeleteDriver(int driverId) { // Delete Driver Information
        if (driverId == this.driverId)
            DeleteAll(); // Delete all Transactions for this driver
        else {
            String dPath = (appPath + "/user" + driverId + "/transactions");
            String[] lst = new File(dPath).list();
            if (lst != null) {
                for (String filename : lst) {
                    new File(dPath + "/" + filename).delete();
                }
            }
        }
    }

    public boolean startStandAlone() { // Start a new trip for entering receipt text in history
        boolean started = false;
        if (standAlone == null) {
            standAlone = new Transaction();

            standAlone.NoTrip = true;

            time.setToNow();
            standAlone.TripId = String.valueOf(time.toMillis(false) / 1000);
            started = true;
        } else if (standAlone.NoTrip) started = true;
        this.current = standAlone; // Set current pointer to standAlone
        return started;
    }

    public Transaction create() { // Take over the stand alone transaction or start a new one
        if (standAlone != null) {
            this.current = standAlone;
            standAlone = null; // End stand alone mode
        } else
            this.current = new Transaction(); // Create new transaction
        return current;
    }

    public void update(Transaction item) { // Update the current transaction
        current = item;
        Log.d("Transaction cTranRecId", this.current.TransRecordId);
    }

    public void save(String recId, String contents) { // Save receipt by transrecid or tripid
        FileOutputStream fileOut = null;
        try {
            Receipt = contents;
            String fileName = getReceiptName(recId);
            File file = new File(fileName);
            fileOut = new FileOutputStream(file);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            byte[] buffer;
            buffer = contents.getBytes("UTF8");
            String read_string = new String(buffer);
            out.writeUTF(read_string);
            out.close();
            fileOut.close();
        } catch (FileNotFoundException err) {
            Log.e("Receipts", "Save File Not Found Exception", err);
        } catch (IOException err) {
            Log.e("Receipts", "Save IO Exception", err);
        } finally {
            closeQuietly(fileOut);
        }
    }

    public String retrieve(String recId) {
        String read_string = "";
        FileInputStream fileIn = null;
        try {
            Receipt = "";
            String fileName = getReceiptName(recId);
            Log.d("Receipt recordID temp", recId + " " + fileName);
            File file = new File(fileName);
            fileIn = new FileInputStream(file);
            ObjectInputStream in = new ObjectInputStream(fileIn);

            read_string = in.readUTF();
            Log.d("Receipt retrieve", read_string);
            in.close();
            fileIn.close();
        } catch (FileNotFoundException err) {
            Log.e("Receipts", "File Not Found Exception", err);
        } catch (IOException err) {
            Log.e("Receipts", "IO Exception", err);
        } finally {
            closeQuietly(fileIn);
        }
        return read_string;
    }

    public void select(int i) { // Select a specific frame for viewing
        currentView = i;
        Transaction item = Items.get(i); // Get selected frame
        if (item != null)
            current = item; // Set to current frame
    }

    public String Receipt = "";

    public String getCurrentView() { // Recall from disk
        String item = "";
        try {
            Transaction itemTemp = Items.get(currentView); // Get selected frame
            if (itemTemp != null) {
                current = itemTemp; // Set to current frame
                final String TempTransRecId = current.TransRecordId; // Temp get transrecordid from item
                item = retrieve(TempTransRecId.length() == 0 ?
                        current.TripId : TempTransRecId);// get filename for write
            }
        } catch (Exception e) {
            Log.e("Receipts", "Exception", e);
        }
        if (item.length() == 0 && currentView == Items.size() - 1 && Receipt != null &&
                Receipt.length() > 0 && Receipt.contains(" ")) {
        } // Do nothing with current save not committed yet
        else Receipt = item;

        return Receipt;
    }

    public int selected() {
        return currentView;
    }

    public void sync(JobHistory items) { // Remove transactions no longer found in the job history

        try {
            for (int c = 0; c < Items.size(); c++) { // Remove Transaction from current list
                if (items.find(Items.get(c).TripId) == null) {
                    new File(getFileName(getRecId(Items.get(c)))).delete();
                    new File(getReceiptName(getRecId(Items.get(c)))).delete();
                    Items.remove(c); // Delete from current list
                    c--; // Recheck the item that moved into this slot
                }
            }
        } catch (Exception e) {
            Log.e("Receipts", "Exception", e);
        }
    }

    public Transaction get() {
        return current;
    }

    public Transaction find(long number, long tripId) { // See if there is a transaction with the required number or tripid
        for (int c = Items.size() - 1; c >= 0; c--) {
            if (Items.get(c).TripId.contains(String.valueOf(number)) || Items.get(c).TripId.contains(String.valueOf(tripId))) {
                return Items.get(c);
            }
        }
        return null;
    }

    public String getReceipt(Transaction item, boolean merch) {
        String read_string;

        current = item;

        if (current.ReceiptMerchant != null && current.ReceiptMerchant.length() > 0) {
            read_string = current.ReceiptMerchant;

            if (!merch && current.ReceiptCustomer != null && current.ReceiptCustomer.length() > 0)
                read_string = current.ReceiptCustomer;
        } else {
            String TempTransRecId = current.TransRecordId; // Temp get transrecordid from item

            if (TempTransRecId.length() == 0)
                TempTransRecId = current.TripId;

            read_string = (TempTransRecId.length() > 0) ? retrieve(TempTransRecId) : "";
        }
        return read_string;
    }

    public void clear() {
        current = null;
        currentView = -1; // getCurrentView selects no item from history either
    }

    public boolean StoreForwardTransaction(Transaction item) {
        boolean success = false;

        if (item != null) {
            if (item.DriverId == driverId) { // Save to current list
                Items.add(item);
                success = write(item);// Save current transaction to disk
            } else {
                String dPath = (appPath + "/user" + item.DriverId);// Get other driver information
                new File(dPath).mkdir();
                dPath += "/transactions"; // Transactions
                new File(dPath).mkdir();

                String fileName = dPath + "/" +
                        (item.TransRecordId.length() > 0 ? item.TransRecordId : item.TripId) + ".obj"; // Set filename

                FileOutputStream fileOut = null;
                try {
                    File file = new File(fileName);
                    fileOut = new FileOutputStream(file);
                    ObjectOutputStream out = new ObjectOutputStream(fileOut);
                    out.writeObject(item);
                    out.close();
                    fileOut.close();
                    success = true;
                } catch (FileNotFoundException err) {
                    Log.e("Transactions", "StoreForwardTransaction - Save File Not Found Exception", err);
                } catch (IOException err) {
                    Log.e("Transactions", "StoreForwardTransaction - Save IO Exception", err);
                } finally {
                    closeQuietly(fileOut);
                }
            }
        }

        return success;
    }

    public Transaction getLast() { // Get the transaction with the latest time stamp
        Transaction item = null;
        for (int c = 0; c < Items.size(); c++) {
            if (item == null || item.TimeStamp < Items.get(c).TimeStamp)
                item = Items.get(c);
        }
        current = item;
        return item;
    }

    public class ByTime implements Comparator<Transaction> {
        Time time1 = new Time();
        Time time2 = new Time();

        // Used to sort transactions by time stamp
        @Override
        public int compare(Transaction one, Transaction two) {
            time1.set(one.TimeStamp);
            time2.set(two.TimeStamp);
            return time1.before(time2) ? -1 : (time2.before(time1) ? 1 : 0);
        }
    }
}
