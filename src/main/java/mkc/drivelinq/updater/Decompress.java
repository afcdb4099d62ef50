/*
 * Extracts a zip archive into a target folder. The constructor creates the folder and makes sure
 * the path ends in "/". unzip then walks the entries in order, creating folders as needed, copying
 * each file's bytes and skipping entries that would resolve outside the folder. _dirChecker is the
 * helper both use to create missing folders under the target.
 */
package mkc.drivelinq.updater;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
    private String _zipFile;
    private String _location;

    public Decompress(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;
        _dirChecker("");
        // Only the last character is checked, so "/sdcard/app" becomes "/sdcard/app/" and
        // "/sdcard/app/" stays as is.
        if (!_location.substring(_location.length() - 1).contains("/")) {
            _location += "/"; // Append separator
        }
    }

    /**
     * False when the archive can't be read or a file can't be written; the files unzipped before
     * the failure stay.
     */
    public boolean unzip() {
        try {
            FileInputStream fin = new FileInputStream(_zipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            try {
            ZipEntry ze = null;
            int files = 0;
            // The canonical form with a trailing separator means a sibling such as "/data/app2"
            // can't pass the prefix test for "/data/app".
            String base = new File(_location).getCanonicalPath() + File.separator;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("DriveLinQ", "Decompress::Unzipping " + ze.getName() + " to " + _location);

                // Skip entries that would land outside the target folder
                if (!(new File(_location + ze.getName()).getCanonicalPath() + File.separator).startsWith(base)) {
                    zin.closeEntry();
                    continue;
                }

                if (ze.isDirectory()) {
                    _dirChecker(ze.getName());
                } else {
                    // Parent folders are taken from the entry name itself, since an archive need
                    // not list a directory entry before its files.
                    if (ze.getName().indexOf('/') != -1)
                        _dirChecker(ze.getName().substring(0, ze.getName().lastIndexOf('/'))); // Create directory if needed
                    FileOutputStream fout = new FileOutputStream(_location + ze.getName());
                    try {
                        // Copies one byte per read call; read returns -1 at the end of the current
                        // entry, not at the end of the archive.
                        for (int c = zin.read(); c != -1; c = zin.read()) {
                            fout.write(c);
                        }
                    } finally {
                        fout.close();
                    }

                    zin.closeEntry();
                    // Only file entries are counted, so the logged total leaves out directories
                    // and skipped entries.
                    ++files;
                }
            }
            Log.v("DrivelinQ", "Decompress::unzipped " + files + " files");
            } finally {
                zin.close();
            }
        } catch (Exception e) {
            Log.e("DrivelinQ", "Decompress::unzip", e);
            return false;
        }
        return true;
    }

    /**
     * mkdirs creates nested paths such as "a/b/c" in one step, and an existing directory is left
     * alone.
     */
    private void _dirChecker(String dir) {
        File file = new File(_location + dir);
        if (!file.isDirectory())
            file.mkdirs();
    }
}
