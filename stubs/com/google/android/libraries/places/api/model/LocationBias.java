// Stand-in for com.google.android.libraries.places.api.model.LocationBias of the Google Places SDK for Android (places, not served by any registry).
package com.google.android.libraries.places.api.model;

/**
 * An area whose places an autocomplete search lists first.
 */
public interface LocationBias {
}
