/*
 * Proxy for a native polygon click listener. Construction allocates and connects the native
 * object, onPolygonClick sends each event on, and Polygon.setClickListener keeps a Java reference
 * to the instance.
 */
package com.obsatro.navkit.map;

public class PolygonClickListener {  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public PolygonClickListener(long cPtr, boolean cMemoryOwn) {
swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

    public static long getCPtr(PolygonClickListener obj) {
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
        TomTomNavKitMapJNI.delete_PolygonClickListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The flag is cleared first, so delete only forgets the pointer and does not free the native
   * object.
   */
  protected void swigDirectorDisconnect() {
swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    TomTomNavKitMapJNI.PolygonClickListener_change_ownership(this, swigCPtr, false);
  }

  /**
   * Makes delete and finalize free the native object again, and tells the native side about the
   * change.
   */
  public void swigTakeOwnership() {
    swigCMemOwn = true;
    TomTomNavKitMapJNI.PolygonClickListener_change_ownership(this, swigCPtr, true);
  }

  
/**
 * A null event reaches native code as pointer 0.
 */
public  boolean onPolygonClick(PolygonClickEvent event) {
    return TomTomNavKitMapJNI.PolygonClickListener_onPolygonClick(swigCPtr, this, PolygonClickEvent.getCPtr(event), event);  }

  
public PolygonClickListener() {
    this(TomTomNavKitMapJNI.new_PolygonClickListener(), true);
    TomTomNavKitMapJNI.PolygonClickListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  }
