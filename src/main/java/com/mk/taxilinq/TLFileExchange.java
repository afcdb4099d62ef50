/*
 * Splits a file into 64 KiB parts and turns each part into an XML packet carrying its Base64 data,
 * for posting to a URL. upload queues one UploadItem per part in Items and sends the first; each
 * later run call removes and sends the next, so parts go out in order only as long as the caller
 * keeps calling run. build reads its part straight from the file each time, so the file must stay
 * unchanged while parts are pending.
 */
package com.mk.taxilinq;

import android.util.Log;

import com.mk.utils.Base64_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import mkc.drivelinq.updater.UploadItem;

public class TLFileExchange {

    public static final int MAX_SIZE = 64*1024;

    public static final String MODE_CREATE_STR = "Create";
    public static final String MODE_APPEND_STR = "Append";
    public static final String MODE_OPEN_STR = "Open";
    public static final String MODE_OPEN_OR_CREATE_STR = "OpenOrCreate";
    public static final String MODE_CREATE_NEW_STR = "CreateNew";
    public static final String MODE_TRUNCATE_STR = "Truncate";

    public ArrayList<UploadItem> Items = null;

    protected InputStream mResponse = null;

    protected String mstrResponse = null;
    protected String mData = null;
    protected String mFile = null;
    protected String mUrl = null;
    protected int mPart = 0;

    protected int mCount = 0;

    /**
     * Returns "" when the file cannot be read or an IOException occurs. Part n starts at byte
     * n*65536 and holds up to 65536 bytes; for a 150000-byte file, part 2 starts at 131072 and
     * holds 150000-131072 = 18928 bytes.
     */
    private String build(String path, String filename, int part, int tot){
        String ret="";

        File dir = new File(path);
        dir.mkdir();

        File myFile = new File(dir, filename);

        try {


            if (myFile.canRead()) {

                long size = myFile.length();
                InputStream inputStream = new FileInputStream(myFile);
                try {

                int bufferSize = MAX_SIZE;
                long index = (part * MAX_SIZE);

                long remSize = size - index;
                if (remSize < MAX_SIZE) {
                    bufferSize = (int) size - (int) index;
                }
                //part	Int	Counter of the part to be processed.
                String mode = MODE_APPEND_STR; //create/append ..
                // Part 0 asks the receiver to create the file and later parts to append, so part 0
                // must arrive first.
                if ( part == 0)
                    mode = MODE_CREATE_STR;

                //Size	Long	Size of the file to be replicated.
                //Eof	Bool	True if the packet processed is the end of the file (no more replication data to be expected).
                String eof = "false";
                // Only the part numbered tot-1 is marked as end of file.
                if (part == (tot-1))
                    eof = "true";

                ret = "<file size=\""+size+"\" eof=\""+eof+"\">";

                ret+="<part>"+part+"</part>";
                ret+="<mode>"+mode+"</mode>";
                ret+="<name>"+filename+"</name>";
                byte[] buffer = new byte[bufferSize];
                inputStream.skip(index);
                int bytesRead = inputStream.read(buffer, 0, bufferSize);

                if (bytesRead != -1) {
                    String content = Base64_2.encodeBytes(buffer);
                    ret+="<base64>"+content+"</base64>";
                }
                ret+="</file>";
                } finally {
                    inputStream.close();
                }
            }
        }
        catch(IOException ioex) {
            Log.i("DriveLinQ", "build Read IO Exception :"+ioex.getMessage());
        }
        return ret;

    }



    /**
     * Handles only the head of the queue and returns the count before removal, so 3 queued items
     * give 3 and leave 2; an empty queue returns 0 and posts nothing.
     */
    public int run(){
        int s = Items.size();

        if (s>0){
            UploadItem item = Items.get(0);
            String url = item.url;
            String path = item.path;
            String file = item.file;
            int part = item.id;
            int tot = item.total;
            Items.remove(0);
            Log.d("DriveLinQ", "Reporter:run:: "+file+" To Post Part:" + part);
            post(url, build(path, file, part, tot));

        }
        return s;

    }

    public void upload(String url, String path, String file) {

        File dir = new File(path);
        dir.mkdir();

        File myFile = new File(dir, file);
        int tot;
        int size;

        size = (int) myFile.length();
        // Rounds up: 150000 bytes give 150000/65536 = 2 with a remainder, so 3 parts; a
        // 131072-byte file gives exactly 2; an empty or missing file gives 0 and queues nothing.
        tot = size / MAX_SIZE + ( size % MAX_SIZE != 0 ? 1 : 0);

        for (int ind=0; ind < tot; ind++) {

            UploadItem item = new UploadItem();
            item.url = url;
            item.path = path;
            item.file = file;
            item.size = size;
            item.id = ind;
            item.total = tot;
            Items.add(item);

        }
        Log.d("DriveLinQ", "Reporter:upload:: "+file+" in " + tot + " piece(s)");
        run();
    }



    public void post(String url, String filedata) {

    }

    public void add(UploadItem item){
        Items.add(item);
    }

    /**
     * Empties the queue, so pending parts are never sent.
     */
    public void reset(){
        Items.removeAll(Items);
    }



    public TLFileExchange() {
        Items = new ArrayList<>();
    }
}
