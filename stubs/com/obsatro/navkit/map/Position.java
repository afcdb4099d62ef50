// Stand-in for the SWIG proxy com.obsatro.navkit.map.Position of the native TomTomNavKitMap library; its values are Java state in the TomTomNavKitMapJNI stand-in.
package com.obsatro.navkit.map;

/**
 * A vehicle position with heading and fix status.
 */
public class Position {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Position(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Position obj) {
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
        TomTomNavKitMapJNI.delete_Position(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public enum GpsFixStatus {
    kValid;

    public final int swigValue() {
      return ordinal();
    }
  }

  public Position(double latitude, double longitude, float heading, GpsFixStatus status) {
    this(TomTomNavKitMapJNI.new_Position(latitude, longitude, heading, status.swigValue()), true);
  }
}
