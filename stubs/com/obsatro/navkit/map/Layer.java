// Stand-in for the SWIG proxy com.obsatro.navkit.map.Layer of the native TomTomNavKitMap library; its state lives in the Java TomTomNavKitMapJNI stand-in.
package com.obsatro.navkit.map;

/**
 * A layer of the map that holds lines, polygons and sub-layers.
 */
public class Layer {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Layer(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Layer obj) {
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
        TomTomNavKitMapJNI.delete_Layer(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /** Adds an empty sub-layer on top of this layer's content. */
  public Layer addLayer() {
    return new Layer(TomTomNavKitMapJNI.Layer_addLayer(swigCPtr, this), true);
  }

  public Line addLine(LineBuilder lineBuilder) {
    return lineBuilder.build(this);
  }

  public void removeLine(Line line) {
    TomTomNavKitMapJNI.Layer_removeLine(swigCPtr, this, Line.getCPtr(line), line);
  }

  public Polygon addPolygon(PolygonBuilder polygonBuilder) {
    return polygonBuilder.build(this);
  }

  public void removePolygon(Polygon polygon) {
    TomTomNavKitMapJNI.Layer_removePolygon(swigCPtr, this, Polygon.getCPtr(polygon), polygon);
  }
}
