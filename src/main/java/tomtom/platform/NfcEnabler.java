/*
 * Offers static calls to turn NFC on or off for a Context, each returning a boolean; every body
 * throws a RuntimeException.
 */
package tomtom.platform;

import android.content.Context;

/** Hook for NFC enabler/disabler */
public class NfcEnabler {
    public NfcEnabler() { throw new RuntimeException("stub"); }

    public static boolean enable(Context ctx) { throw new RuntimeException("stub"); }

    public static boolean disable(Context ctx) { throw new RuntimeException("stub"); }
}
