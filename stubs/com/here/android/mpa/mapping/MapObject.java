// Stand-in for com.here.android.mpa.mapping.MapObject of the HERE Android SDK 3.x (not served by any registry).
package com.here.android.mpa.mapping;

/**
 * Anything placed on a Map.
 */
public abstract class MapObject {
}
