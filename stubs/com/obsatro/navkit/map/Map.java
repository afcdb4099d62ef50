// Stand-in for the SWIG proxy com.obsatro.navkit.map.Map of the native TomTomNavKitMap library; its state (style, layers, camera) lives in the Java TomTomNavKitMapJNI stand-in; nothing is rendered.
package com.obsatro.navkit.map;

import java.math.BigInteger;
import java.util.HashMap;

import com.obsatro.navkit.map.camera.Camera;
import com.obsatro.navkit.map.camera.CameraProperties;

/**
 * A map shown on the surface of a MapHolder: its style, layers and camera.
 */
public class Map {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Map(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Map obj) {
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
        TomTomNavKitMapJNI.delete_Map(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Base of the proxies whose native object can be reached through more than one Java wrapper;
   * objPtr identifies the native object.
   */
  public static abstract class ObjPtrGetter {
    abstract BigInteger objPtr();
  }

  /** The first wrapper seen for each native object, by its objPtr. */
  private static final java.util.Map<BigInteger, ObjPtrGetter> sProxies = new HashMap<BigInteger, ObjPtrGetter>();

  /**
   * Returns the wrapper already known for the native object behind the given one, or registers
   * and returns the given wrapper when none is known. A null argument gives null.
   */
  @SuppressWarnings("unchecked")
  public static <T extends ObjPtrGetter> T getProxy(T object) {
    if (object == null) {
      return null;
    }
    synchronized (sProxies) {
      final ObjPtrGetter known = sProxies.get(object.objPtr());
      if (known != null && known.getClass() == object.getClass()) {
        return (T) known;
      }
      sProxies.put(object.objPtr(), object);
      return object;
    }
  }

  /**
   * Sets the style (a JSON document with a "layers" array).
   */
  public Map setStyle(String style) throws InvalidStyleDefinition, NoStyleAvailable {
    TomTomNavKitMapJNI.Map_setStyle(swigCPtr, this, style);
    return this;
  }

  public Map setPreferredLanguage(String language) {
    TomTomNavKitMapJNI.Map_setPreferredLanguage(swigCPtr, this, language);
    return this;
  }

  public Camera getCamera() {
    return new Camera(TomTomNavKitMapJNI.Map_getCamera(swigCPtr, this), false);
  }

  /** Adds a layer that no style layer describes. */
  public Layer addLayer() {
    return new Layer(TomTomNavKitMapJNI.Map_addLayer__SWIG_0(swigCPtr, this), true);
  }

  /** Adds the layer described by the style layer with the given id. */
  public Layer addLayer(String id) throws DuplicateLayerId, LayerNotFound {
    return new Layer(TomTomNavKitMapJNI.Map_addLayer__SWIG_1(swigCPtr, this, id), true);
  }

  public void removeLayer(Layer layer) {
    TomTomNavKitMapJNI.Map_removeLayer(swigCPtr, this, Layer.getCPtr(layer), layer);
  }

  public StyleLayer getStyleLayer(String layerId) throws LayerNotFound {
    return new StyleLayer(TomTomNavKitMapJNI.Map_getStyleLayer(swigCPtr, this, layerId), true);
  }

  /** The area currently shown on the surface. */
  public MapBounds getBounds() {
    return new MapBounds(TomTomNavKitMapJNI.Map_getBounds(swigCPtr, this), true);
  }

  public Point toScreenPoint(Coordinate coordinate) {
    return new Point(TomTomNavKitMapJNI.Map_toScreenPoint(swigCPtr, this, Coordinate.getCPtr(coordinate), coordinate), true);
  }

  public Coordinate toWorldCoordinate(Point point) {
    return new Coordinate(TomTomNavKitMapJNI.Map_toWorldCoordinate(swigCPtr, this, Point.getCPtr(point), point), true);
  }

  /**
   * Camera properties that show all the coordinates inside the surface, keeping pixelSize pixels
   * free at the edges.
   */
  public CameraProperties fitCoordinatesToSafeArea(CoordinateVector boundingCoordinates, long pixelSize) throws IllegalArgumentException {
    return new CameraProperties(TomTomNavKitMapJNI.Map_fitCoordinatesToSafeArea(swigCPtr, this, CoordinateVector.getCPtr(boundingCoordinates), boundingCoordinates, pixelSize), true);
  }

  /** The style layer is already used by another layer. */
  public static class DuplicateLayerId extends java.lang.Exception {
    public DuplicateLayerId(String msg) {
      super(msg);
    }
  }

  /** The style has no layer with the requested id. */
  public static class LayerNotFound extends java.lang.Exception {
    public LayerNotFound(String msg) {
      super(msg);
    }
  }

  /** No style was given. */
  public static class NoStyleAvailable extends java.lang.Exception {
    public NoStyleAvailable(String msg) {
      super(msg);
    }
  }

  /** The style is not a valid style document. */
  public static class InvalidStyleDefinition extends java.lang.Exception {
    public InvalidStyleDefinition(String msg) {
      super(msg);
    }
  }
}
