package tomtom.platform;

import android.content.Context;

/**
 * Wrapper for QuickLaunchButtons.
 * This class works by persisting an intent with a "button-id".
 * Get, Clear and Set actions can be performed using the button-id.
 */
public class QuickLaunchButtons {
    /**
     * Shortcuts are addressed by position index. BUTTON and INTENT_URI are the keys for the
     * position and the stored Intent URI.
     */
    public QuickLaunchButtons() { throw new RuntimeException("stub"); }

    /**
     * @param ctx the context for the resource access
     * @param intentUri the Intent URI as defined by {Intent#toUri())
     * @param pos the position index of the button to set
     */
    public static void setShortcut(Context ctx, String intentUri, int pos) { throw new RuntimeException("stub"); }

    /**
     * @param ctx the context for the resource access
     * @param pos the position index of the button to get
     * @return the Intent URI of the shortcut.
     */
    public static String getShortcut(Context ctx, int pos) { throw new RuntimeException("stub"); }

    /**
     * @param ctx the context for the resource access
     * @param pos the position of the button to clear
     * @return true when successfully cleared.
     */
    public static boolean clearShortcut(Context ctx, int pos) { throw new RuntimeException("stub"); }

    /** Key for the button position */
    public static final String BUTTON = "button";

    /** Key to look up the Intent URI */
    public static final String INTENT_URI = "intent_uri";
}
