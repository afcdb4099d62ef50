package com.mk.utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import mkc.drivelinq.support.Files;

/**
 * Copies into folders, on top of mkc.drivelinq.support.Files.
 */
public class FileSystemUtils {

    private static final String TAG = "FileSystemUtils";

    private FileSystemUtils() {
    }

    /**
     * Copies src into destDir as destName, replacing a file of that name. Failures are logged and
     * give false.
     */
    public static boolean copyFile(File destDir, File src, String destName) {
        try {
            Files.copy(src, new File(destDir, destName));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile " + src + " to " + destDir + "/" + destName + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Copies everything in the folder src into dest, creating dest if needed. When src is a single
     * file, it is copied into dest under its own name.
     */
    public static void copyDirectoryContents(File dest, File src) throws IOException {
        if (src.isDirectory())
            Files.copy(src, dest);
        else
            Files.copy(src, new File(dest, src.getName()));
    }
}
