/*
 * Holds one queued upload part: file location, part index, part count and URL.
 */
package mkc.drivelinq.updater;

public class UploadItem {
    public String file;
    public int id;
    public int size;
    public int total;
    public String url;
    public String path;
}
