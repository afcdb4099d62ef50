// Stand-in for com.obsatro.pnd.maplib.LocaleUtils of the TomTom MapLib SDK.
package com.obsatro.pnd.maplib;

import java.util.Locale;

/**
 * Locale helpers.
 */
final class LocaleUtils {
    private LocaleUtils() {
    }

    /** The BCP 47 language tag of the locale, for example "en-GB". */
    static String toBcp47Language(Locale locale) {
        return locale.toLanguageTag();
    }
}
