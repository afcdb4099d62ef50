// Stand-in for com.here.android.mpa.search.Address of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.search;

/**
 * A postal address as one formatted text.
 */
public class Address {
    private final String mText;

    Address(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
