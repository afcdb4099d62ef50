/*
 * Wraps a native route-click event behind a long handle. Static factories build one of four click
 * kinds as owning wrappers, and getters read the fields back through JNI calls. swigCPtr holds the
 * native address and swigCMemOwn records whether this wrapper must free it. delete() frees the
 * native object only when owned, and finalize() calls delete() as a fallback. getViewportPoint and
 * getCoordinate return non-owning wrappers that free nothing. The nested enum maps native integer
 * codes to Java constants and back.
 */
package com.obsatro.map;

import java.math.BigInteger;

public class RouteClickEvent {
  /**
   * Native address of the event, where 0 means no object or already released. Every getter passes
   * it straight to native code.
   */
  private transient long swigCPtr;
  /**
   * True while this wrapper must free the native object. delete() clears it before the native
   * delete, so a second delete() or a later finalize() cannot free the object twice.
   */
  protected transient boolean swigCMemOwn;

  public RouteClickEvent(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(RouteClickEvent obj) {
    // A null wrapper maps to handle 0, so native calls can be given "no object".
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize () {
    delete();
  }

  /**
   * synchronized so a user thread and the finalizer thread cannot both pass the checks and free
   * the same object. Resetting swigCPtr to 0 even when not owning turns later deletes into no-ops.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomMapJNI.delete_RouteClickEvent(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static RouteClickEvent constructAsDepartureClick(Point viewportPoint, Coordinate coordinate, BigInteger eventId) {
    // The native result is wrapped with ownership true, so this new Java object frees it. Each
    // argument is passed both as a handle and as its Java object, which keeps the wrapper
    // reachable for the length of the call.
    return new RouteClickEvent(TomTomMapJNI.RouteClickEvent_constructAsDepartureClick(Point.getCPtr(viewportPoint), viewportPoint, Coordinate.getCPtr(coordinate), coordinate, eventId), true);
  }

  public static RouteClickEvent constructAsDestinationClick(Point viewportPoint, Coordinate coordinate, BigInteger eventId) {
    return new RouteClickEvent(TomTomMapJNI.RouteClickEvent_constructAsDestinationClick(Point.getCPtr(viewportPoint), viewportPoint, Coordinate.getCPtr(coordinate), coordinate, eventId), true);
  }

  public static RouteClickEvent constructAsWaypointClick(Point viewportPoint, Coordinate coordinate, long waypointIndex, BigInteger eventId) {
    // Only the waypoint kind takes an index. What getWaypointIndex reports for the other kinds is
    // decided by native code.
    return new RouteClickEvent(TomTomMapJNI.RouteClickEvent_constructAsWaypointClick(Point.getCPtr(viewportPoint), viewportPoint, Coordinate.getCPtr(coordinate), coordinate, waypointIndex, eventId), true);
  }

  public static RouteClickEvent constructAsRouteTubeClick(Point viewportPoint, Coordinate coordinate, BigInteger eventId) {
    return new RouteClickEvent(TomTomMapJNI.RouteClickEvent_constructAsRouteTubeClick(Point.getCPtr(viewportPoint), viewportPoint, Coordinate.getCPtr(coordinate), coordinate, eventId), true);
  }

  public Point getViewportPoint() {
    long cPtr = TomTomMapJNI.RouteClickEvent_viewportPoint_get(swigCPtr, this);
    // A 0 handle becomes null. Otherwise the Point is non-owning (false), so deleting it never
    // frees the event's native data.
    return (cPtr == 0) ? null : new Point(cPtr, false);
  }

  public Coordinate getCoordinate() {
    long cPtr = TomTomMapJNI.RouteClickEvent_coordinate_get(swigCPtr, this);
    return (cPtr == 0) ? null : new Coordinate(cPtr, false);
  }

  public RouteClickEvent.ObjectClicked getObjectClicked() {
    // The native integer goes through swigToEnum, which throws IllegalArgumentException for a code
    // with no matching constant.
    return RouteClickEvent.ObjectClicked.swigToEnum(TomTomMapJNI.RouteClickEvent_objectClicked_get(swigCPtr, this));
  }

  public long getWaypointIndex() {
    return TomTomMapJNI.RouteClickEvent_waypointIndex_get(swigCPtr, this);
  }

  public BigInteger getEventId() {
    return TomTomMapJNI.RouteClickEvent_eventId_get(swigCPtr, this);
  }

  public static enum ObjectClicked {
    kObjectClickedDeparture,
    kObjectClickedDestination,
    kObjectClickedWaypoint,
    kObjectClickedRouteTube;

    public final int swigValue() {
      return swigValue;
    }

    /**
     * Fast path: constants built by the no-argument constructor get codes 0 to 3 in declaration
     * order, so a code usually equals its array index. For example, 2 selects swigValues[2],
     * kObjectClickedWaypoint. A code like -1 or 7 fails the index test, finds no match in the
     * loop, and throws.
     */
    public static RouteClickEvent.ObjectClicked swigToEnum(int swigValue) {
      RouteClickEvent.ObjectClicked[] swigValues = RouteClickEvent.ObjectClicked.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (RouteClickEvent.ObjectClicked swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + RouteClickEvent.ObjectClicked.class + " with value " + swigValue);
    }

    private ObjectClicked() {
      // The counter lives in SwigNext because an enum constructor may not read the enum's own
      // non-constant static fields. The nested class is initialised on first use, before the first
      // constant's value is taken.
      this.swigValue = SwigNext.next++;
    }

    private ObjectClicked(int swigValue) {
      this.swigValue = swigValue;
      // An explicit code resets the counter, so later no-argument constants continue from
      // swigValue+1.
      SwigNext.next = swigValue+1;
    }

    private ObjectClicked(RouteClickEvent.ObjectClicked swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

}
