// Stand-in for the SWIG proxy com.obsatro.navkit.map.CoordinateRegion of the native TomTomNavKitMap library; its state lives in the Java TomTomNavKitMapJNI stand-in.
package com.obsatro.navkit.map;

/**
 * A rectangular region given by its north-east and south-west corners.
 */
public class CoordinateRegion {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public CoordinateRegion(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CoordinateRegion obj) {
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
        TomTomNavKitMapJNI.delete_CoordinateRegion(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Coordinate getNorthEast() {
    return new Coordinate(TomTomNavKitMapJNI.CoordinateRegion_getNorthEast(swigCPtr, this), true);
  }

  public Coordinate getSouthWest() {
    return new Coordinate(TomTomNavKitMapJNI.CoordinateRegion_getSouthWest(swigCPtr, this), true);
  }
}
