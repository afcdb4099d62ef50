// Stand-in for the SWIG proxy com.obsatro.navkit.map.Environment of the native TomTomNavKitMap library; a director base class; the Java subclass answers the questions the map asks.
package com.obsatro.navkit.map;

/**
 * Describes the device to the map.
 */
public abstract class Environment {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Environment(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Environment obj) {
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
        TomTomNavKitMapJNI.delete_Environment(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected Environment() {
    this(TomTomNavKitMapJNI.new_Environment(), true);
    TomTomNavKitMapJNI.Environment_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  /** Dots per inch of the screen. */
  public abstract long getDpi();

  /** Touch tolerance in pixels. */
  public abstract long getTouchTolerance();
}
