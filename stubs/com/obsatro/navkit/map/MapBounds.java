// Stand-in for the SWIG proxy com.obsatro.navkit.map.MapBounds of the native TomTomNavKitMap library; the bounds object Map.getBounds returns (its class name does not appear in the tree).
package com.obsatro.navkit.map;

/**
 * The area of the map shown on the surface.
 */
public class MapBounds {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public MapBounds(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(MapBounds obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomNavKitMapJNI.delete_MapBounds(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CoordinateRegion getCoordinateRegion() {
    return new CoordinateRegion(TomTomNavKitMapJNI.MapBounds_getCoordinateRegion(swigCPtr, this), true);
  }
}
