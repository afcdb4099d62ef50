// Stand-in for com.here.android.mpa.common.Image of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A marker image, from a drawable resource or an image file.
 */
public class Image {
    private int mResourceId;
    private String mFile;

    public void setImageResource(int resourceId) {
        mResourceId = resourceId;
        mFile = null;
    }

    /**
     * A file that does not exist throws FileNotFoundException.
     */
    public void setImageFile(String path) throws IOException {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        mFile = path;
        mResourceId = 0;
    }
}
