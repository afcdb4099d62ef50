// Stand-in for the SWIG proxy com.obsatro.navkit.map.CoordinateVector (std::vector<Coordinate>) of the native TomTomNavKitMap library; backed by a list in the Java TomTomNavKitMapJNI stand-in.
package com.obsatro.navkit.map;

public class CoordinateVector {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public CoordinateVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CoordinateVector obj) {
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
        TomTomNavKitMapJNI.delete_CoordinateVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CoordinateVector() {
    this(TomTomNavKitMapJNI.new_CoordinateVector(), true);
  }

  /** Appends a copy of the coordinate. */
  public void add(Coordinate x) {
    TomTomNavKitMapJNI.CoordinateVector_add(swigCPtr, this, Coordinate.getCPtr(x), x);
  }
}
