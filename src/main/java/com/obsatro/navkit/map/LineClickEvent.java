/*
 * Wraps a native line-click event by its pointer and ownership flag, reading the click
 * coordinates, event id and clicked line through native getters; getLine hands the wrapper from
 * get_internal_linePtr to Map.getProxy.
 */
package com.obsatro.navkit.map;

public class LineClickEvent {
  public LineClickEvent(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(LineClickEvent obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clearing the flag before the native delete and zeroing the pointer make a second call, or
   * finalize after an explicit call, do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomNavKitMapJNI.delete_LineClickEvent(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Get the clicked Line.
   *
   * @return The clicked line.
  */
  
  public Line getLine() {
    return Map.getProxy(get_internal_linePtr());
  }

  public LineClickEvent(ClickCoordinates coordinates, java.math.BigInteger eventId, Line p_Line) {
    this(TomTomNavKitMapJNI.new_LineClickEvent(ClickCoordinates.getCPtr(coordinates), coordinates, eventId, Line.getCPtr(p_Line), p_Line), true);
  }

  public ClickCoordinates getClickCoordinates() {
    long cPtr = TomTomNavKitMapJNI.LineClickEvent_clickCoordinates_get(swigCPtr, this);
    // This wrapper does not own its pointer, so dropping it frees nothing; a zero pointer gives
    // null.
    return (cPtr == 0) ? null : new ClickCoordinates(cPtr, false);
  }

  public java.math.BigInteger getEventId() {
    return TomTomNavKitMapJNI.LineClickEvent_eventId_get(swigCPtr, this);
  }

  public Line get_internal_linePtr() {
    long cPtr = TomTomNavKitMapJNI.LineClickEvent__internal_linePtr_get(swigCPtr, this);
    return (cPtr == 0) ? null : new Line(cPtr, true);
  }

  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
}
