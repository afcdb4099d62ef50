// Stand-in for the SWIG proxy com.obsatro.navkit.map.Coordinate of the native TomTomNavKitMap library; its state lives in the Java TomTomNavKitMapJNI stand-in.
package com.obsatro.navkit.map;

/**
 * A WGS84 coordinate in degrees.
 */
public class Coordinate {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Coordinate(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Coordinate obj) {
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
        TomTomNavKitMapJNI.delete_Coordinate(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Coordinate(double latitude, double longitude) {
    this(TomTomNavKitMapJNI.new_Coordinate(latitude, longitude), true);
  }

  public double getLatitude() {
    return TomTomNavKitMapJNI.Coordinate_getLatitude(swigCPtr, this);
  }

  public double getLongitude() {
    return TomTomNavKitMapJNI.Coordinate_getLongitude(swigCPtr, this);
  }
}
