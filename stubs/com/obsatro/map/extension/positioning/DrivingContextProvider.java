// Stand-in for the SWIG proxy com.obsatro.map.extension.positioning.DrivingContextProvider of the native TomTomMap library; a director; its natives are the TomTomMapExtensionPositioningJNI ones in the tree.
package com.obsatro.map.extension.positioning;

public class DrivingContextProvider {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public DrivingContextProvider(long cPtr, boolean cMemoryOwn) {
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
        TomTomMapExtensionPositioningJNI.delete_DrivingContextProvider(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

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
          TomTomMapExtensionPositioningJNI.delete_DrivingContextProvider_DrivingContextSink(swigCPtr);
        }
        swigCPtr = 0;
      }
    }
  }

  public DrivingContextProvider() {
    this(TomTomMapExtensionPositioningJNI.new_DrivingContextProvider(), true);
    TomTomMapExtensionPositioningJNI.DrivingContextProvider_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void setDrivingContextSink(DrivingContextSink sink) {
    TomTomMapExtensionPositioningJNI.DrivingContextProvider_setDrivingContextSink(swigCPtr, this, DrivingContextSink.getCPtr(sink), sink);
  }
}
