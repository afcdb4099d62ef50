/*
 * Packs a list of files into one zip archive. The constructor only stores the paths and the
 * target, and zip does the whole job in one call, copying each file into its own entry in
 * 2048-byte chunks.
 */
package mkc.drivelinq.updater;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {
    private static final int BUFFER = 2048;
    private String[] _files;
    private String _zipFile;

    public Compress(String[] files, String zipFile) {
        _files = files;
        _zipFile = zipFile;
    }

    public void zip() {
        try {
            BufferedInputStream origin;
            FileOutputStream dest = new FileOutputStream(_zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            try {
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < _files.length; i++) {
                Log.v("Compress", "Adding: " + _files[i]);
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER);
                try {

                // The entry name is the part after the last "/", so the archive is flat;
                // "/data/logs/a.txt" becomes "a.txt".
                ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                } finally {
                    origin.close();
                }
            }

            } finally {
                // Closing the zip stream writes the archive's central directory and also closes
                // the file stream beneath it.
                out.close();
            }
        } catch (Exception e) {
            // Any failure, such as a missing input file, is only printed and zip returns normally;
            // entries added before it stay in the closed archive.
            e.printStackTrace();
        }

    }

}
