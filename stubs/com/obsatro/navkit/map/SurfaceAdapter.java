// Stand-in for the SWIG proxy com.obsatro.navkit.map.SurfaceAdapter of the native TomTomNavKitMap library; it keeps the surface size and render thread; there is no renderer to draw frames.
package com.obsatro.navkit.map;

/**
 * Connects the map to a GL surface. The callbacks must come from the render thread that created
 * the surface.
 */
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
        TomTomNavKitMapJNI.delete_SurfaceAdapter(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Asked to redraw when the map changes.
   */
  public static abstract class SurfaceAdapterDelegate {
    public abstract void requestDraw();
  }

  public void setDelegate(SurfaceAdapterDelegate delegate) {
    TomTomNavKitMapJNI.SurfaceAdapter_setDelegate(swigCPtr, this, delegate);
  }

  public void onSurfaceCreated() {
    TomTomNavKitMapJNI.SurfaceAdapter_onSurfaceCreated(swigCPtr, this);
  }

  public void onSurfaceChanged(int width, int height) throws InvalidThreadAccess, NotYetInitialized {
    TomTomNavKitMapJNI.SurfaceAdapter_onSurfaceChanged(swigCPtr, this, width, height);
  }

  public void onDrawFrame() throws InvalidThreadAccess, NotYetInitialized {
    TomTomNavKitMapJNI.SurfaceAdapter_onDrawFrame(swigCPtr, this);
  }

  /** Called from another thread than the one that created the surface. */
  public static class InvalidThreadAccess extends java.lang.Exception {
    public InvalidThreadAccess(String msg) {
      super(msg);
    }
  }

  /** Called before onSurfaceCreated. */
  public static class NotYetInitialized extends java.lang.Exception {
    public NotYetInitialized(String msg) {
      super(msg);
    }
  }
}
