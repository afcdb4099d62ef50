/*
 * Handle to a polygon already placed on the map, created as owning by PolygonBuilder.build and
 * read or restyled through native calls. It keeps a Java reference to its click listener, so the
 * listener wrapper stays reachable, and is not finalized, while the native polygon may still call
 * it. The colour getters return a fresh wrapper on every call.
 */
package com.obsatro.navkit.map;

import java.math.BigInteger;

public class Polygon extends Map. ObjPtrGetter {  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected Polygon(long cPtr, boolean cMemoryOwn) {
swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

    protected static long getCPtr(Polygon obj) {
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
        TomTomNavKitMapJNI.delete_Polygon(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  

/**
 * Holds a strong reference to the most recently set listener; setting a new one drops the old
 * reference.
 */
private PolygonClickListener mPolygonClickListener;

/**
 * Stores the reference before the pointer is handed to native code. A null listener clears the
 * field and yields pointer 0.
 */
private long getCPtrAndAddReference(PolygonClickListener clickListener) {
    mPolygonClickListener = clickListener;
    return PolygonClickListener.getCPtr(clickListener);
}

  
public  void setClickListener(PolygonClickListener clickListener) {
    TomTomNavKitMapJNI.Polygon_setClickListener(swigCPtr, this, getCPtrAndAddReference(clickListener), clickListener);  }

  
public  void setFillColor(Color color) {
    TomTomNavKitMapJNI.Polygon_setFillColor(swigCPtr, this, Color.getCPtr(color), color);  }

  
public  Color getFillColor() {
    // Returns a new owning Color on each call, so results from two calls are never the same
    // object.
    return new Color(TomTomNavKitMapJNI.Polygon_getFillColor(swigCPtr, this), true);  }

  
public  void setStrokeColor(Color color) throws IllegalStateException {
    TomTomNavKitMapJNI.Polygon_setStrokeColor(swigCPtr, this, Color.getCPtr(color), color);  }

  
public  Color getStrokeColor()  throws IllegalStateException  {
    return new Color(TomTomNavKitMapJNI.Polygon_getStrokeColor(swigCPtr, this), true);  }

  
public  void setTexture(String uri, boolean imageOverlay) throws IllegalArgumentException {
    TomTomNavKitMapJNI.Polygon_setTexture(swigCPtr, this, uri, imageOverlay);  }

  
public  void clearTexture() {
    TomTomNavKitMapJNI.Polygon_clearTexture(swigCPtr, this);  }

  
public  String getTextureUri() {
    return TomTomNavKitMapJNI.Polygon_getTextureUri(swigCPtr, this);  }

  
public  boolean isTextureImageOverlay() {
    return TomTomNavKitMapJNI.Polygon_isTextureImageOverlay(swigCPtr, this);  }

  
public  String toString() {
    return TomTomNavKitMapJNI.Polygon_toString(swigCPtr, this);  }

  
 /**
  * Package-private. The value comes straight from the native bridge as a BigInteger.
  */
 BigInteger objPtr() {
    return TomTomNavKitMapJNI.Polygon_objPtr(swigCPtr, this);  }

  }
