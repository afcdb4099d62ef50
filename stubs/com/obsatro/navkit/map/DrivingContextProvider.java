// Stand-in for the SWIG proxy com.obsatro.navkit.map.DrivingContextProvider of the native TomTomNavKitMap library; a director base class; the sink it is given moves the Java map state.
package com.obsatro.navkit.map;

/**
 * Supplies driving contexts to the map through the sink the map hands over.
 */
public abstract class DrivingContextProvider {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected DrivingContextProvider(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(DrivingContextProvider obj) {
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
        TomTomNavKitMapJNI.delete_DrivingContextProvider(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected DrivingContextProvider() {
    this(TomTomNavKitMapJNI.new_DrivingContextProvider(), true);
    TomTomNavKitMapJNI.DrivingContextProvider_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public abstract void setDrivingContextSink(DrivingContextSink drivingContextSink);

  /**
   * Receives driving contexts for the map.
   */
  public static class DrivingContextSink {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    public DrivingContextSink(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    public static long getCPtr(DrivingContextSink obj) {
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
          TomTomNavKitMapJNI.delete_DrivingContextProvider_DrivingContextSink(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    /** Applies the context after applyAfterTimeMs milliseconds. */
    public void onDrivingContextChange(DrivingContext drivingContext, long applyAfterTimeMs) {
      TomTomNavKitMapJNI.DrivingContextProvider_DrivingContextSink_onDrivingContextChange(swigCPtr, this, DrivingContext.getCPtr(drivingContext), drivingContext, applyAfterTimeMs);
    }
  }
}
