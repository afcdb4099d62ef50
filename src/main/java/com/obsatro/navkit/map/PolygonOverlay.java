/*
 * Read-only view of a native polygon overlay, made of an outer colour and a chain of nested inner
 * polygons. Each InnerPolygon can return another InnerPolygon, so calling getInnerPolygon until it
 * returns null visits every level. The Color and InnerPolygon getters return new owning wrappers,
 * and each wrapper is freed on its own by its delete or finalize.
 */
package com.obsatro.navkit.map;

public class PolygonOverlay {  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected PolygonOverlay(long cPtr, boolean cMemoryOwn) {
swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

    protected static long getCPtr(PolygonOverlay obj) {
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
        TomTomNavKitMapJNI.delete_PolygonOverlay(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  
/**
 * Returns a new owning Color on each call.
 */
public  Color getOuterColor() {
    return new Color(TomTomNavKitMapJNI.PolygonOverlay_getOuterColor(swigCPtr, this), true);  }

  
/**
 * Returns null when the native side reports no inner polygon.
 */
public  InnerPolygon getInnerPolygon() {
      long cPtr = TomTomNavKitMapJNI.PolygonOverlay_getInnerPolygon(swigCPtr, this);
      return (cPtr == 0) ? null : new InnerPolygon(cPtr, true);
  }

  
public  String toString() {
    return TomTomNavKitMapJNI.PolygonOverlay_toString(swigCPtr, this);  }

  
/**
 * Follows the outer class's lifetime pattern but uses its own native delete function.
 */
public  static class InnerPolygon {  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected InnerPolygon(long cPtr, boolean cMemoryOwn) {
swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

    protected static long getCPtr(InnerPolygon obj) {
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
        TomTomNavKitMapJNI.delete_PolygonOverlay_InnerPolygon(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  
public  Color getFillColor() {
    return new Color(TomTomNavKitMapJNI.PolygonOverlay_InnerPolygon_getFillColor(swigCPtr, this), true);  }

  
/**
 * Returns null at the innermost level, which ends the chain.
 */
public  InnerPolygon getInnerPolygon() {
      long cPtr = TomTomNavKitMapJNI.PolygonOverlay_InnerPolygon_getInnerPolygon(swigCPtr, this);
      return (cPtr == 0) ? null : new InnerPolygon(cPtr, true);
  }

  
public  String toString() {
    return TomTomNavKitMapJNI.PolygonOverlay_InnerPolygon_toString(swigCPtr, this);  }

  }

  }
