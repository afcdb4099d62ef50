/*
 * Proxy for a native listener that receives the release at the end of a marker long click. It
 * shares the long-click listener's lifecycle: the no-argument constructor allocates and connects
 * the native object, and the ownership flag controls whether delete frees it.
 */
package com.obsatro.navkit.map;

public class MarkerLongClickReleaseListener {  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public MarkerLongClickReleaseListener(long cPtr, boolean cMemoryOwn) {
swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

    public static long getCPtr(MarkerLongClickReleaseListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
    protected void finalize() {
    delete();
  }

  /**
   * Repeated calls are harmless, because ownership is cleared before freeing and the pointer is
   * zeroed even when it is not owned.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomNavKitMapJNI.delete_MarkerLongClickReleaseListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    TomTomNavKitMapJNI.MarkerLongClickReleaseListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    // Restores ownership, so delete and finalize will free the native object again.
    TomTomNavKitMapJNI.MarkerLongClickReleaseListener_change_ownership(this, swigCPtr, true);
  }

  
/**
 * Returns the native result unchanged. A null event reaches native code as pointer 0 through
 * getCPtr.
 */
public  boolean onMarkerLongClickRelease(MarkerClickEvent event) {
    return TomTomNavKitMapJNI.MarkerLongClickReleaseListener_onMarkerLongClickRelease(swigCPtr, this, MarkerClickEvent.getCPtr(event), event);  }

  
public MarkerLongClickReleaseListener() {
    this(TomTomNavKitMapJNI.new_MarkerLongClickReleaseListener(), true);
    TomTomNavKitMapJNI.MarkerLongClickReleaseListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  }
