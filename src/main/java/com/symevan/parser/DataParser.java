package com.symevan.parser;

import android.os.Environment;
import android.util.Log;

import com.symevan.SwipeHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Decodes card data from audio. A worker thread takes PCM buffers from the queue, turns them into
 * run lengths, and parses bytes in MODE_ONE or MODE_TWO.
 */
public class DataParser implements Runnable
{
    private static final String TAG         = "DataParser";

    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    private SwipeHandler handler      = null;
    private BufferedWriter logWriter;
    private int sampleRate    = 0;
    private volatile boolean running   = false;
    private volatile boolean stopped   = false;
    private boolean finished  = false;
    private int mode;
    private String checksumHex  = null;
    private short highThreshold = 600;
    private short lowThreshold  = -600;

    /**
     * Filled by enqueue on the caller's thread and drained by run(). Its own monitor carries the
     * wait/notify handshake.
     */
    private List<short[]> queue   = Collections.synchronizedList(new LinkedList<short[]>());

    private boolean frontFound = false;
    private short lastSample = 0;
    private short prevSample = 0;

    private int readPos      = 0;
    private int readLen      = 0;
    private int readCount    = 0;
    /**
     * Holds run lengths, not raw PCM. Between buffers, the unparsed tail sits at the front, and
     * readLen tells processSamples where to append.
     */
    private int samples[]    = new int[51200];
    private StringBuffer bit = new StringBuffer();
    /**
     * Bytes of the frame being read, each as an 8-character MSB-first binary string.
     */
    private List<String> lstStr = Collections.synchronizedList(new LinkedList<String>());

    /**
     * Eight entries; callers index it modulo 8.
     */
    private static final int[] mCardEncryStr = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};	/* 8 byte*/

    public DataParser(SwipeHandler handler, int mode, int rate, short threshold, String checksumHex)
    {
        this.handler = handler;

        this.mode       = mode;
        this.sampleRate = rate;

        this.highThreshold = threshold;
        // lowThreshold is the negated threshold, so a sample counts as loud when its magnitude
        // reaches threshold.
        this.lowThreshold  = (short)-threshold;

        this.checksumHex  = checksumHex;

        if (handler.isDebug())
        {
            openLogFile();
        }
    }

    private synchronized void parsePCM(int count)
    {
        int consecutivePreamble = 0;
        int pulseCount = 0;
        int bitCount = 0;
        boolean valid = false;

        for (int i = readPos; i < count; i++)
        {
            int last;

            if (readLen == 0 || readLen > 0 && lstStr.isEmpty())
            {
                if (!frontFound && samples[i] >= 0 && samples[i] <= 4)
                {
                    consecutivePreamble++;
                }
                else
                {
                    consecutivePreamble = 0;
                }

                if (consecutivePreamble == 4)
                {
                    frontFound = true;

                    // Rewinds to the first of the four preamble runs, so the sync check below
                    // starts there.
                    i = i - consecutivePreamble + 1;
                    consecutivePreamble = 0;
                }
                else if (samples[i] < 0 || samples[i] > 8)
                {
                    frontFound = false;
                }

                if (!frontFound || samples[i] < 0 || samples[i] > 8){
                    continue;
                }

                int mark = 0;
                int endIndex = i + 2;
                int markEnd = endIndex + 4;
                if (markEnd >= count)
                {
                    // keep the unread tail for the next buffer
                    for (int k = 0; k < (count - i); k++)
                    {
                        samples[k] = samples[i + k];
                    }

                    readPos = 0;
                    readLen = count - i;
                    return;
                }

                for (int j = i; j < endIndex; j++)
                {
                    if (mark == 0 && samples[j] >= 4 && samples[j] <= 8){
                        mark++;
                    }
                    else if (mark == 1 && samples[j] >= 0 && samples[j] <= 4){
                        mark++;
                    }
                    else {
                        mark = 0;
                        break;
                    }
                }

                if (mark != 2 || samples[endIndex] < 0 || samples[endIndex] > 4)
                {
                    continue;
                }

                int frameEnd = i + 16;

                if (frameEnd + 4 >= count)
                {
                    for (int k = 0; k < (count - i); k++)
                    {
                        samples[k] = samples[i + k];
                    }

                    readPos = 0;
                    readLen = count - i;
                    return;
                }

                bit.setLength(0);
                //the first bit is always 1
                bit.append("1");
                pulseCount = 0;
                // In this mode each bit is two runs. A long run (4..8) then a short one (0..4)
                // gives 1; two short runs give 0. A value of 4 fits either class.
                for (int j = endIndex; j < frameEnd; j++)
                {
                    pulseCount++;

                    if (pulseCount == 2
                            && samples[j] >= 0 && samples[j] <= 4
                            && samples[j - 1] >= 4 && samples[j - 1] <= 8)
                    {
                        bit.append("1");
                        pulseCount = 0;
                    }
                    else if (pulseCount == 2
                            && samples[j] >= 0 && samples[j] <= 4
                            && samples[j - 1] >= 0 && samples[j - 1] <= 4)
                    {
                        bit.append("0");
                        pulseCount = 0;
                    }

                    if (pulseCount > 2 || (!"10100100".startsWith(bit.toString()))){
                        valid = false;
                        break;
                    }
                    else {
                        valid = true;
                    }
                }

                if (!valid || !"10100100".equals(bit.toString()))
                {
                    continue;
                }

                // Bits are collected least significant first; reversing gives an MSB-first string
                // for parsing. The header "10100100" becomes "00100101", the start byte
                // processFrame waits for.
                String bitStr = bit.reverse().toString();

                processFrame(bitStr);

                last = i;
                i = frameEnd;
            }
            else
            {
                last = i;
            }

            bit.setLength(0);
            bitCount = 0;
            int consumed = 0;

            while (true)
            {
                if (i < count)
                {
                    i++;
                    bitCount++;
                    consumed++;

                    if (bitCount == 2 && samples[i - 1] >= 0 && samples[i - 1] <= 4 && samples[i - 2] >= 4 && samples[i - 2] <= 8)
                    {
                        bit.append("1");
                        bitCount = 0;
                    }

                    if (bitCount == 2 && samples[i - 1] >= 0 && samples[i - 1] <= 4 && samples[i - 2] >= 0 && samples[i - 2] <= 4)
                    {
                        bit.append("0");
                        bitCount = 0;
                    }

                    if (bit.length() == 8 && i < count)
                    {
                        String bitStr = bit.reverse().toString();
                        processFrame(bitStr);

                        bit.setLength(0);

                        if (lstStr.isEmpty())
                        {
                            // The frame is complete or was not started, so 16 runs are skipped
                            // before looking for the next sync.
                            i = i + 16;

                            reset();

                            break;
                        }

                        consumed = 0;
                    }

                    // Fewer than three runs since the last bit means the pair is still open. More
                    // means the runs formed no bit, so the byte stream is broken.
                    if (bitCount <= 2 || i > count)
                    {
                        if (i >= count)
                        {
                            lstStr.clear();

                            // A frame that runs past the buffer end is dropped from lstStr. The
                            // runs stay in place, and parsing restarts at last once more runs are
                            // appended after index count - 1.
                            readPos = last;
                            readLen = count;

                            return;
                        }

                        continue;
                    }

                    if (!lstStr.isEmpty())
                    {
                        processFrame(null);
                    }

                    if (lstStr.isEmpty())
                    {
                        // Steps back over the runs read since the last whole byte, so they are
                        // scanned again as sync candidates.
                        i = i - consumed;

                        reset();

                        break;
                    }

                    lstStr.clear();
                }

                i = last;
                break;
            }
        } // for

        reset();
    }

    /**
     * description: collect the received bytes and decode a complete frame
     *
     */
    private void processFrame(String bitStr)
    {
        // Only the start byte opens a frame; any other byte arriving while lstStr is empty is
        // dropped.
        if ("00100101".equals(bitStr) && lstStr.isEmpty())
        {
            readCount = 0;
            lstStr.add(bitStr);

            handler.onReadData(bitStr);
        }
        else if (!lstStr.isEmpty())
        {
            if (bitStr != null)
            {
                lstStr.add(bitStr);

                handler.onReadData(bitStr);
            }

            // The byte after the start byte is the payload count. It is removed, so later indices
            // shift down by one.
            if (readCount == 0 && lstStr.size() == 2)
            {
                readCount = Integer.parseInt(lstStr.get(1), 2);
                lstStr.remove(1);
            }

            int lstStrLen = lstStr.size();

            long sum = 0 ;
            String sumStr;

            boolean checksumValid = false;
            if (lstStrLen >= 4)
            {
                // For example, bytes 0x12 and 0x03 give 0x36 (54). The index is taken after the
                // count byte was removed.
                sum = (Long.parseLong(lstStr.get(1), 2) * Long.parseLong(lstStr.get(3), 2)) % 256;

                // Long.toHexString has no leading zero, so a last byte 00000101 yields "5".
                // checksumHex must be written the same way.
                sumStr = Long.toHexString(Long.parseLong(lstStr.get(lstStrLen - 1), 2));
                if (checksumHex.equalsIgnoreCase(sumStr))
                {
                    checksumValid = true;
                }
            }

            // wait for the rest of the frame
            if (bitStr != null && (readCount <= 0 ||
                    readCount != (lstStr.size() - 3) || !checksumValid))
            {
                return;
            }

            // The frame is complete once lstStr holds readCount + 3 entries and the checksum
            // matches. Output skips the start byte, the entry at index 3 and the checksum byte.
            StringBuffer fstr = new StringBuffer();
            for (int i = 2; i < lstStrLen - 1; i++)
            {
            	if(lstStrLen >= 4)
            	{
            		if (i == 2)
            		{
            			// Java binds + tighter than ^, so this is (sum + table entry) XOR byte,
            			// padded to two hex digits.
            			fstr.append(Long.toHexString((sum + mCardEncryStr[(i - 1) % 8] ^ Long.parseLong(lstStr.get(i), 2))).length() == 1 ?
            					"0" + Long.toHexString((sum + mCardEncryStr[(i - 1) % 8] ^ Long.parseLong(lstStr.get(i), 2))) : Long.toHexString((sum + mCardEncryStr[(i - 1) % 8] ^ Long.parseLong(lstStr.get(i), 2)))).append(" ");
            		}
            		else if(i != 3)
            		{
            			fstr.append(Long.toHexString((sum + mCardEncryStr[(i - 2) % 8] ^ Long.parseLong(lstStr.get(i), 2))).length() == 1 ?
            					"0" + Long.toHexString((sum + mCardEncryStr[(i - 2) % 8] ^ Long.parseLong(lstStr.get(i), 2))) : Long.toHexString((sum + mCardEncryStr[(i - 2) % 8] ^ Long.parseLong(lstStr.get(i), 2)))).append(" ");
            		}
            	}
            }

            if (bitStr != null && readCount > 0 && readCount == (lstStr.size() - 3))
            {
                this.finished = true;

                lstStr.clear();
                // Eight "00" bytes are always appended. n bytes make a string of 3n - 1
                // characters.
                handleParsedData(fstr.append("00 00 00 00 00 00 00 00").toString().trim());
            }
            else
            {
                //interrupted
                if (handler.isDebug())
                {
                    Log.d(TAG, "Final=>% " + fstr.toString().trim() + "(interrupted)" +
                    		" lrc=>" + sum + " " + readCount + " " + (lstStr.size() - 3));
                }
            }

        } // if (!lstStr.isEmpty)
    } // processFrame

    /**
     * description: handling the data
     *
     */
    private void handleParsedData(String parsedData)
    {
        handler.setReadable(true);

        if (handler.isWritable() && (parsedData.startsWith("32 3f 00 00") || parsedData.startsWith("ff 3f 00 00")))
            handler.setWritable(false);

        // A length above 47 means at least 17 bytes. Above 50 means at least 18, and that case
        // leaves writable unchanged.
        if (!handler.isWritable() &&
                !parsedData.toLowerCase().startsWith("ff 00") &&
                !parsedData.toLowerCase().startsWith("32 3f 00") &&
                !parsedData.toLowerCase().startsWith("33 3f 00") &&
                !parsedData.toLowerCase().startsWith("ff 3f 00") &&
                parsedData.length() > 47)
        {
            if (parsedData.startsWith("69 4d 61 67 50 61 79 20 76") ||
                parsedData.startsWith("69 4d 69 78 50 61 79 20 76"))
            {
                // Each hex token becomes one char, including the appended "00" padding.
                String[] arr = parsedData.split(" ");
                StringBuffer sb = new StringBuffer();
                for (String s : arr)
                {
                    sb.append((char)Integer.parseInt(s, 16));
                }

                handler.setReaderVersion(sb.toString());
                handler.setWritable(true);
            }
            else if (parsedData.length() > 50){
            }
            else
            {
                handler.setWritable(true);
            }
        }

        handler.onParseData(parsedData);
    }

    /**
     * Only 16000 and 22050 are mapped; any other rate yields 0.
     */
    private int getLowLevel(int sampleRate)
    {
        if (sampleRate == 16000){
            return 4;
        }
        else if (sampleRate == 22050){
            return 5;
        }
        else {
            return 0;
        }
    }

    private int getHighLevel(int sampleRate)
    {
        if (sampleRate == 16000){
            return 2;
        }
        else if (sampleRate == 22050){
            return 2;
        }
        else {
            return 0;
        }
    }

    private void reset()
    {
        frontFound = false;

        readPos = 0;
        readLen = 0;

        lstStr.clear();
    }

    private void openLogFile()
    {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            try {

                String logPath = Environment.getExternalStorageDirectory() + "/symeVan";
                File file = new File(logPath);
                if (!file.exists()) {
                    Log.d(TAG, "Create the path:" + logPath);
                    file.mkdir();
                }

                String fileName = "/symeVan-2.log";
                file = new File(logPath + fileName);
                if (!file.exists()) {
                    Log.d(TAG, "Create the file:" + fileName);
                    file.createNewFile();
                }

                // FileWriter without append truncates the log on each open. Raw samples are
                // written as decimal values separated by spaces and flushed once per buffer.
                logWriter = new BufferedWriter(new FileWriter(file));

            } catch (Exception e) {
                Log.e(TAG, "Error on createWriter.");
            }
        }
        else {
            Log.d(TAG, "SD card is not avaiable/writeable right now.");
        }
    }

    private synchronized void parsePCMAlt(int count)
    {
        int n = count;

        int low = getLowLevel(sampleRate);
        int high = getHighLevel(sampleRate);

        int consecutiveZero = 0;
        boolean ok = false;

        for (int i = readPos; i < count; i++)
        {
            int last;

            if (readLen == 0 || readLen > 0 && lstStr.isEmpty())
            {
                // Bands are inclusive: low band low-1..low+2, high band high-1..high+1. At 16000
                // Hz this gives 3..6 and 1..3; at 22050 Hz, 4..7 and 1..3. Any other rate gives
                // -1..2 and -1..1.
                if (!frontFound && samples[i] >= (low - 1) && samples[i] <= (low + 1 + 1))
                {
                    consecutiveZero++;
                }
                else
                {
                    consecutiveZero = 0;
                }

                if (consecutiveZero == 4)
                {
                    i = i - consecutiveZero + 1;
                    frontFound = true;
                    consecutiveZero = 0;
                }
                else if (samples[i] >= (high - 1) && samples[i] <= (low + 1 + 1))
                {

                }
                else {
                    frontFound = false;
                }

                if (!frontFound){
                    continue;
                }

                if (samples[i] >= (high - 1) && samples[i] <= (low + 1 + 1));
                else {
                    continue;
                }

                int markEnd = i + 4;
                if (markEnd + 4 >= n)
                {
                    // keep the unread tail for the next buffer
                    for (int k = 0; k < (n - i); k++)
                    {
                        samples[k] = samples[i + k];
                    }

                    readPos = 0;
                    readLen = n - i;

                    return;
                }

                int mark = 0;
                // The sync mark is four high-band runs, then one run in the widened band at
                // markEnd.
                for (int j = i; j < markEnd; j++)
                {
                    if (samples[j] >= (high - 1) && samples[j] <= (high + 1));
                    else
                    {
                        mark = 0;
                        break;
                    }

                    mark++;
                }

                if (mark != 4 || samples[markEnd] < (high - 1) || samples[markEnd] > (low + 1 + 1))
                {
                    continue;
                }

                int frameEnd = markEnd + 18;

                if (frameEnd + 4 >= n)
                {
                    for (int k = 0; k < (n - i); k++)
                    {
                        samples[k] = samples[i + k];
                    }

                    readPos = 0;
                    readLen = n - i;

                    return;
                }

                bit.setLength(0);
                bit.append("1");
                // one counter for the pulses of the current bit, whatever its value
                int pulseCount = 0;
                // The expected header bit decides which band the next run must fall in. A 1 is
                // four high-band runs; a 0 is two low-band runs.
                for (int j = markEnd; j < frameEnd; j++)
                {
                    if ("10100100".charAt(bit.length()) == '1'
                            && samples[j] >= (high - 1) && samples[j] <= (high + 1))
                    {
                        pulseCount++;

                        if (pulseCount == 4
                                && samples[j - 1] >= (high - 1) && samples[j - 1] <= (high + 1)
                                && samples[j - 2] >= (high - 1) && samples[j - 2] <= (high + 1)
                                && samples[j - 3] >= (high - 1) && samples[j - 3] <= (high + 1))
                        {
                            bit.append("1");
                            pulseCount = 0;
                        }
                    }
                    else if ("10100100".charAt(bit.length()) == '0'
                            && samples[j] >= (low - 1) && samples[j] <= (low + 1 + 1))
                    {
                        pulseCount++;

                        if (pulseCount == 2
                                && samples[j - 1] >= (low - 1) && samples[j - 1] <= (low + 1 + 1))
                        {
                            bit.append("0");
                            pulseCount = 0;
                        }
                    }
                    else
                    {
                        ok = false;
                        break;
                    }

                    if (pulseCount > 4 || (!"10100100".startsWith(bit.toString()))){
                        ok = false;
                        break;
                    }
                    else {
                        ok = true;
                    }
                }

                if (!ok || !"10100100".equals(bit.toString()))
                {
                    continue;
                }

                String bitStr = bit.reverse().toString();

                processFrame(bitStr);

                last = i;
                i = frameEnd;
            }
            else
            {
                last = i;
            }

            bit.setLength(0);
            int bitCount = 0;
            int consumed = 0;

            while (true)
            {
                if (i < count)
                {
                    i++;
                    bitCount++;
                    consumed++;

                    // Unlike parsePCM, bit 0 closes after two runs and bit 1 after four, so an
                    // open bit may span up to four runs.
                    if (bitCount == 2
                            && samples[i - 1] >= (low - 1) && samples[i - 1] <= (low + 1 + 1)
                            && samples[i - 2] >= (low - 1) && samples[i - 2] <= (low + 1 + 1))
                    {
                        bit.append("0");
                        bitCount = 0;
                    }

                    if (bitCount == 4
                            && samples[i - 1] >= (high - 1) && samples[i - 1] <= (high + 1)
                            && samples[i - 2] >= (high - 1) && samples[i - 2] <= (high + 1)
                            && samples[i - 3] >= (high - 1) && samples[i - 3] <= (high + 1)
                            && samples[i - 4] >= (high - 1) && samples[i - 4] <= (high + 1))
                    {
                        bit.append("1");
                        bitCount = 0;
                    }

                    if (bit.length() == 8 && i < count)
                    {
                        String bitStr = bit.reverse().toString();
                        processFrame(bitStr);

                        bit.setLength(0);

                        if (lstStr.isEmpty())
                        {
                            reset();

                            break;
                        }

                        consumed = 0;
                    }

                    if (bitCount <= 4 || i > count)
                    {
                        if (i >= count)
                        {
                            lstStr.clear();

                            readPos = last;
                            readLen = count;

                            return;
                        }

                        continue;
                    }

                    if (!lstStr.isEmpty())
                    {
                        processFrame(null);
                    }

                    if (lstStr.isEmpty())
                    {
                        i = i - consumed;

                        reset();

                        break;
                    }

                    lstStr.clear();
                }

                i = last;
                break;
            }
        } // for

        reset();
    }

    private synchronized void processSamples(short[] samplesBuf)
    {
        // Each stored entry is the length of one run of same-sign samples. The last entry of the
        // previous call may be an unfinished run, so its length is reloaded into hi or low and
        // keeps counting. lastSample and prevSample give that run's sign, so they must be read
        // here, before they are cleared below.
        int index = this.readLen - 1;

        int hi = 0;
        int low = 0;

        int lastIsLow = 0;

        if (this.readLen > 0)
        {
            if (lastSample > 0 || (lastSample == 0 && prevSample < 0)){
                lastIsLow = 0;
            }
            else {
                lastIsLow = 1;
            }

            if (lastIsLow == 1)
            {
                low = this.samples[index];
            }
            else {
                hi = this.samples[index];
            }
        }
        else {
            index = 0;
            this.reset();
        }

        int consecutiveHi = 0;
        boolean valid = this.frontFound;

        int len = samplesBuf.length;
        lastSample = 0;
        prevSample = 0;

        for (int i = 0; i < len; i++)
        {
            // Stops one short of the array end, because the final run is stored at index after the
            // loop.
            if (index >= this.samples.length - 1){
                break;
            }

            if (logWriter != null)
            {
                try {
                    logWriter.write(samplesBuf[i] + " ");
                } catch (IOException e) {

                }
            }

            if (!valid && (samplesBuf[i] >= highThreshold || samplesBuf[i] <= lowThreshold)){
                consecutiveHi++;
            }
            else {
                consecutiveHi = 0;
            }

            if (consecutiveHi == 4)
            {
                // Rewinds to the first of the four loud samples, so they are counted in runs once
                // valid is set.
                i = i - consecutiveHi + 1;
                consecutiveHi = 0;
                valid = true;
            }

            if (valid)
            {
                // A zero sample counts as high only when the sample before it was negative;
                // otherwise it counts as low. This keeps a zero crossing from splitting a run.
                if (samplesBuf[i] > 0 || (samplesBuf[i] == 0 && lastSample < 0)){
                    if (lastIsLow == 1 && low > 0)
                    {
                        this.samples[index] = low;
                        index++;

                        low = 0;
                    }
                    hi++;
                    lastIsLow = 0;
                }
                else {
                    if (lastIsLow == 0 && hi > 0)
                    {
                        this.samples[index] = hi;
                        index++;

                        hi = 0;
                    }
                    low++;
                    lastIsLow = 1;
                }
            }

            prevSample = lastSample;
            lastSample = samplesBuf[i];
        }

        // The trailing run is stored even though it may continue into the next buffer; the reload
        // at the top of this method relies on that.
        if (valid && lastIsLow == 0 && hi > 0)
        {
            this.samples[index] = hi;

            index++;
        }
        else if (valid && lastIsLow == 1 && low > 0)
        {
            this.samples[index] = low;

            index++;
        }

        if (index > 0)
        {
            if (this.mode == MODE_ONE){
                parsePCM(index);
            }
            else if (this.mode == MODE_TWO){
                parsePCMAlt(index);
            }
        }
        else {
            // No run was collected, so any carried state is cleared.
            this.reset();
        }

        if (logWriter != null)
        {
            try {
                logWriter.flush();
            } catch (IOException e) {

            }
        }
    }

    public void start2()
    {
        if (this.running){
            return;
        }

        this.running  = true;
        this.finished = false;

        // State from an earlier session is cleared before the worker thread starts.
        this.reset();
        this.queue.clear();

        new Thread(this).start();

    }

    public void enqueue(short[] samples)
    {
        // Buffers that arrive before start2 or after stop are dropped.
        if (!this.running){
            return;
        }

        synchronized (this.queue)
        {
            this.queue.add(samples);
            this.queue.notifyAll();
        }
    }

    public void stop()
    {
        if (!this.running){
            return;
        }

        // Spins until run() leaves its loop and sets stopped.
        this.running  = false;
        while (!this.stopped);

        this.reset();
        this.queue.clear();
    }

    public void release()
    {
        this.stop();

        // After this the parser cannot be started again; queue and buffers are gone.
        this.queue    = null;
        this.samples  = null;
        this.bit      = null;
        this.lstStr   = null;

        try {
            if (this.logWriter != null){
                this.logWriter.flush();
                this.logWriter.close();
            }
        } catch (Exception e) {

        }

        this.logWriter = null;
    }

    public boolean isFinished()
    {
        return this.finished;
    }

    @Override
    public void run()
    {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        this.stopped = false;

        short[] samples = null;
        while (this.running)
        {
            synchronized (this.queue)
            {
                while (this.running && this.queue.isEmpty())
                {
                    try {
                        // The 10 ms timeout lets a cleared running flag end the wait even when no
                        // buffer arrives.
                        this.queue.wait(10);
                    } catch (InterruptedException ex) {
                    }
                }

                if (!this.queue.isEmpty()){
                    samples = this.queue.remove(0);
                }
                else {
                    samples = null;
                }
            }

            if (samples != null)
            {
                try {
                    this.processSamples(samples);
                } catch (Exception e) {
                    // A failed buffer drops all carried runs and partial bytes, so decoding starts
                    // fresh with the next buffer.
                    this.reset();
                }
            }
        }
        this.stopped = true;
    }

}
