// Stand-in for the SWIG proxy com.obsatro.navkit.map.DrivingContext of the native TomTomNavKitMap library; its values are Java state in the TomTomNavKitMapJNI stand-in.
package com.obsatro.navkit.map;

/**
 * A position with the class of the road driven on.
 */
public class DrivingContext {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public DrivingContext(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(DrivingContext obj) {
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
        TomTomNavKitMapJNI.delete_DrivingContext(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public DrivingContext(Position position, String roadClass) {
    this(TomTomNavKitMapJNI.new_DrivingContext(Position.getCPtr(position), position, roadClass), true);
  }
}
