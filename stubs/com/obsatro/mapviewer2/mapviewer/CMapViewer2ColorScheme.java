// Stand-in for com.obsatro.mapviewer2.mapviewer.CMapViewer2ColorScheme of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available) (the type MapViewer2Wrapper.GetColorScheme returns; its name does not appear in the tree); the stock schemes are the files of the scene renderer's schemes-preset directory.
package com.obsatro.mapviewer2.mapviewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The colour schemes of the viewer.
 */
public class CMapViewer2ColorScheme {
    private final File mPresetDirectory;
    private String mLoaded;

    public CMapViewer2ColorScheme(File presetDirectory) {
        mPresetDirectory = presetDirectory;
    }

    /** The names of the preset schemes, sorted; none when the directory is missing. */
    public List<String> GetStockColorSchemes() {
        final String[] names = mPresetDirectory.list();
        final List<String> schemes = new ArrayList<String>();
        if (names != null) {
            Arrays.sort(names);
            schemes.addAll(Arrays.asList(names));
        }
        return schemes;
    }

    public void LoadColorScheme(String name) {
        mLoaded = name;
    }

    @Override
    public String toString() {
        return "color scheme " + mLoaded;
    }
}
