/*
 * Carries a click on a polygon, with both the click coordinates and the clicked polygon held in a
 * native event object. getPolygon passes the internal polygon wrapper through Map.getProxy rather
 * than returning it directly.
 */
package com.obsatro.navkit.map;

public class PolygonClickEvent {  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public PolygonClickEvent(long cPtr, boolean cMemoryOwn) {
swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

    public static long getCPtr(PolygonClickEvent obj) {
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
        TomTomNavKitMapJNI.delete_PolygonClickEvent(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  
public  Polygon getPolygon() {
    return Map.getProxy(get_internal_polygonPtr());  }

  
public PolygonClickEvent(ClickCoordinates clickCoordinates, Polygon polygon) {
    this(TomTomNavKitMapJNI.new_PolygonClickEvent(ClickCoordinates.getCPtr(clickCoordinates), clickCoordinates, Polygon.getCPtr(polygon), polygon), true);  }

  
/**
 * The wrapper does not own its memory, so it must not be used after this event is deleted.
 */
public ClickCoordinates getClickCoordinates() {
      long cPtr = TomTomNavKitMapJNI.PolygonClickEvent_clickCoordinates_get(swigCPtr, this);
      return (cPtr == 0) ? null : new ClickCoordinates(cPtr, false);
  }

  
/**
 * A zero pointer maps to null. Otherwise the returned wrapper is marked as owning.
 */
public Polygon get_internal_polygonPtr() {
      long cPtr = TomTomNavKitMapJNI.PolygonClickEvent__internal_polygonPtr_get(swigCPtr, this);
      return (cPtr == 0) ? null : new Polygon(cPtr, true);
  }

  }
