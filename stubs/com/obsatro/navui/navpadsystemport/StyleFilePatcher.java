// Stand-in for com.obsatro.navui.navpadsystemport.StyleFilePatcher of the TomTom NavUI NavPad system port: no platform patches are known, so a style passes unchanged.
package com.obsatro.navui.navpadsystemport;

/**
 * Adapts a map style to the platform it runs on.
 */
public final class StyleFilePatcher {
    private StyleFilePatcher() {
    }

    /** The style with the platform's patches applied; this platform has none. */
    public static String patchMapStyle(String style) {
        return style;
    }
}
