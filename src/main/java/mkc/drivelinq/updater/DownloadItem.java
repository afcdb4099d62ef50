/*
 * Plain record of one download: paths, byte range of a file part, and file metadata.
 */
package mkc.drivelinq.updater;

public class DownloadItem {
    public int id;
    public String  source;
    public String  destination;
    public long    partStart;
    public long    partSize;
    public boolean filePart;
    public String  timestamp;
    public String  fileName;
    public int     size;
    public int     crc;
}
