/*
 * Java-side proxy for a native marker long-click listener. The no-argument constructor creates the
 * native object and connects it to this instance, and onMarkerLongClick sends each event to the
 * native implementation. swigReleaseOwnership and swigTakeOwnership switch the ownership flag,
 * which decides whether delete frees native memory.
 */
package com.obsatro.navkit.map;

public class MarkerLongClickListener {  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public MarkerLongClickListener(long cPtr, boolean cMemoryOwn) {
swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

    public static long getCPtr(MarkerLongClickListener obj) {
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
        TomTomNavKitMapJNI.delete_MarkerLongClickListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Drops ownership first, so delete only zeroes the pointer and leaves the native object alive.
   */
  protected void swigDirectorDisconnect() {
swigCMemOwn = false;
    delete();
  }

  /**
   * After this call, delete and finalize no longer free the native object. The native side is told
   * of the change as well.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    TomTomNavKitMapJNI.MarkerLongClickListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    TomTomNavKitMapJNI.MarkerLongClickListener_change_ownership(this, swigCPtr, true);
  }

  
public  boolean onMarkerLongClick(MarkerClickEvent event) {
    return TomTomNavKitMapJNI.MarkerLongClickListener_onMarkerLongClick(swigCPtr, this, MarkerClickEvent.getCPtr(event), event);  }

  
public MarkerLongClickListener() {
    this(TomTomNavKitMapJNI.new_MarkerLongClickListener(), true);
    // Uses the pointer and ownership flag set by the this(...) call just above, so it has to
    // follow it.
    TomTomNavKitMapJNI.MarkerLongClickListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  }
