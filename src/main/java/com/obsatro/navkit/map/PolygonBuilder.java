/*
 * Collects stroke, fill, texture and coordinate settings in a native builder, with each setter
 * returning this for chaining. build then turns these settings into a Polygon on a given layer.
 * The builder's native object is separate from every polygon it builds and is freed by the
 * builder's own delete.
 */
package com.obsatro.navkit.map;

public class PolygonBuilder {  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public PolygonBuilder(long cPtr, boolean cMemoryOwn) {
swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

    public static long getCPtr(PolygonBuilder obj) {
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
        TomTomNavKitMapJNI.delete_PolygonBuilder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  
public PolygonBuilder() {
    this(TomTomNavKitMapJNI.new_PolygonBuilder(), true);  }

  
public PolygonBuilder setStrokeColor(Color color) {
    TomTomNavKitMapJNI.PolygonBuilder_setStrokeColor(swigCPtr, this, Color.getCPtr(color), color);
    return this;  }

  
/**
 * The declared exceptions are unchecked, so callers are not forced to catch them.
 */
public PolygonBuilder setStrokeWidth(double widthInMeters) throws IllegalArgumentException,RuntimeException {
    TomTomNavKitMapJNI.PolygonBuilder_setStrokeWidth(swigCPtr, this, widthInMeters);
    return this;  }

  
/**
 * Takes a zoom level and a width in metres as a pair, whereas setStrokeWidth takes only a width.
 */
public PolygonBuilder addStrokeWidth(double zoomLevel, double widthInMeters) throws IllegalArgumentException,RuntimeException {
    TomTomNavKitMapJNI.PolygonBuilder_addStrokeWidth(swigCPtr, this, zoomLevel, widthInMeters);
    return this;  }

  
public PolygonBuilder setFillColor(Color color) {
    TomTomNavKitMapJNI.PolygonBuilder_setFillColor(swigCPtr, this, Color.getCPtr(color), color);
    return this;  }

  
public PolygonBuilder reserveCoordinates(long coords) {
    TomTomNavKitMapJNI.PolygonBuilder_reserveCoordinates(swigCPtr, this, coords);
    return this;  }

  
public PolygonBuilder addCoordinate(Coordinate coord) throws IllegalArgumentException {
    TomTomNavKitMapJNI.PolygonBuilder_addCoordinate(swigCPtr, this, Coordinate.getCPtr(coord), coord);
    return this;  }

  
/**
 * This overload and the one below reach separate native entry points. Only this one passes the
 * overlay flag.
 */
public PolygonBuilder setTexture(String uri, boolean is_image_overl) throws IllegalArgumentException {
    TomTomNavKitMapJNI.PolygonBuilder_setTexture__SWIG_0(swigCPtr, this, uri, is_image_overl);
    return this;  }

  
public PolygonBuilder setTexture(String uri) {
    TomTomNavKitMapJNI.PolygonBuilder_setTexture__SWIG_1(swigCPtr, this, uri);
    return this;  }

  
/**
 * A zero pointer from native code becomes null, so callers must check the result. Otherwise the
 * new Polygon owns its native object.
 */
public  Polygon build(Layer layer) {
      long cPtr = TomTomNavKitMapJNI.PolygonBuilder_build(swigCPtr, this, Layer.getCPtr(layer), layer);
      return (cPtr == 0) ? null : new Polygon(cPtr, true);
  }

  }
