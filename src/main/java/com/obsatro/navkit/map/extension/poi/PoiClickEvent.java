/*
 * Wraps a native click event that holds click coordinates, a BigInteger uuid and a POI category.
 * An event built here owns its native object, while the getters return wrappers that do not own
 * what they point to.
 */
package com.obsatro.navkit.map.extension.poi;

import com.obsatro.navkit.map.ClickCoordinates;

import java.math.BigInteger;

public class PoiClickEvent {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  public PoiClickEvent(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(PoiClickEvent obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomNavKitMapExtensionPoiJNI.delete_PoiClickEvent(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public PoiClickEvent(ClickCoordinates clickCoordinates, BigInteger uuid, PoiCategory poiCategory) {
    this(TomTomNavKitMapExtensionPoiJNI.new_PoiClickEvent(ClickCoordinates.getCPtr(clickCoordinates), clickCoordinates, uuid, PoiCategory.getCPtr(poiCategory), poiCategory), true);
  }

  public ClickCoordinates getClickCoordinates() {
    long cPtr = TomTomNavKitMapExtensionPoiJNI.PoiClickEvent_clickCoordinates_get(swigCPtr, this);
    // A 0 pointer gives null; otherwise the false flag means the returned wrapper never frees
    // memory held by the event.
    return (cPtr == 0) ? null : new ClickCoordinates(cPtr, false);
  }

  public BigInteger getUuid() {
    return TomTomNavKitMapExtensionPoiJNI.PoiClickEvent_uuid_get(swigCPtr, this);
  }

  public PoiCategory getPoiCategory() {
    // Wrapped without ownership, so deleting the returned category leaves the event's data intact.
    return new PoiCategory(TomTomNavKitMapExtensionPoiJNI.PoiClickEvent_poiCategory_get(swigCPtr, this), false);
  }

}
