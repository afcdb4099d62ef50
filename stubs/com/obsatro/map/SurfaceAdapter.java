// Stand-in for the SWIG proxy com.obsatro.map.SurfaceAdapter of the native TomTomMap library; its natives are the TomTomMapJNI ones in the tree (the TomTomMap library is not available).
package com.obsatro.map;

public class SurfaceAdapter {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public SurfaceAdapter(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(SurfaceAdapter obj) {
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
        TomTomMapJNI.delete_SurfaceAdapter(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static class SurfaceAdapterDelegate {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    public SurfaceAdapterDelegate(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    public static long getCPtr(SurfaceAdapterDelegate obj) {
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
          TomTomMapJNI.delete_SurfaceAdapter_SurfaceAdapterDelegate(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    public SurfaceAdapterDelegate() {
      this(TomTomMapJNI.new_SurfaceAdapter_SurfaceAdapterDelegate(), true);
      TomTomMapJNI.SurfaceAdapter_SurfaceAdapterDelegate_director_connect(this, swigCPtr, swigCMemOwn, true);
    }

    public void requestDraw() {
      TomTomMapJNI.SurfaceAdapter_SurfaceAdapterDelegate_requestDraw(swigCPtr, this);
    }
  }

  public static class InvalidThreadAccess extends java.lang.Exception {
    public InvalidThreadAccess(String msg) {
      super(msg);
    }
  }

  public static class NotYetInitialized extends java.lang.Exception {
    public NotYetInitialized(String msg) {
      super(msg);
    }
  }
}
