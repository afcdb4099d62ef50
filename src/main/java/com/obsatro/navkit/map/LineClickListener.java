/*
 * Java side of a native click listener: the no-argument constructor creates the native object and
 * connects it as a director, so native click dispatch can reach onLineClick overrides in
 * subclasses, while the ownership methods decide whether delete frees the native object.
 */
package com.obsatro.navkit.map;

public class LineClickListener {
  public LineClickListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(LineClickListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomNavKitMapJNI.delete_LineClickListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Ownership is cleared first, so delete only zeroes the pointer and never frees the native
   * object.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    TomTomNavKitMapJNI.LineClickListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    TomTomNavKitMapJNI.LineClickListener_change_ownership(this, swigCPtr, true);
  }

  /**
   * Callback providing the event object you can use to know which line has been clicked.
   *
   * Use Line.setClickListener(LineClickListener) to set your own listener.
   *
   * @param click The click info object.
  */
  
  public boolean onLineClick(LineClickEvent click) {
    // Without an override this calls into the native implementation.
    return TomTomNavKitMapJNI.LineClickListener_onLineClick(swigCPtr, this, LineClickEvent.getCPtr(click), click);
  }

  public LineClickListener() {
    this(TomTomNavKitMapJNI.new_LineClickListener(), true);
    TomTomNavKitMapJNI.LineClickListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
}
