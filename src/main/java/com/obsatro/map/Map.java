package com.obsatro.map;

import com.obsatro.map.camera.Camera;
import com.obsatro.map.camera.CameraOperatorStack;
import com.obsatro.map.camera.CameraProperties;

import java.math.BigInteger;

/**
 * Interface that allows manipulation of a single Map instance. Use this interface to add layers,
 * modify the style, change the camera position, set GPS location, etc. The lifetime of this class
 * is linked to the MapExtension's lifetime (onLoad, onUnload).
 */
public class Map {
  /**
   * Listener fields hold strong references to the most recently set listeners. The operator stack
   * field caches the wrapper returned by getCameraOperatorStack.
   */
  private CameraOperatorStack mCameraOperatorStack;
  private MapClickListener mMapClickListener;
  private MapLongClickListener mMapLongClickListener;
  private MapLongClickReleaseListener mMapLongClickReleaseListener;
  private PositionMarkerClickListener mPositionMarkerClickListener;
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  /**
   * cMemoryOwn decides whether delete() frees the native map; with false, it never does.
   */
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

  /**
   * Same idempotent release as the builders: free only when owned, clear ownership first, then
   * zero the pointer so repeated calls do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomMapJNI.delete_Map(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Storing the listener keeps it reachable for as long as this Map holds it. A later call
   * replaces the previous one and releases it, and passing null clears it.
   */
  private long getCPtrAndAddReference(MapClickListener obj) {
    mMapClickListener = obj;
    return MapClickListener.getCPtr(obj);
  }

  private long getCPtrAndAddReference(MapLongClickListener obj) {
    mMapLongClickListener = obj;
    return MapLongClickListener.getCPtr(obj);
  }

  private long getCPtrAndAddReference(MapLongClickReleaseListener obj) {
    mMapLongClickReleaseListener = obj;
    return MapLongClickReleaseListener.getCPtr(obj);
  }

  private long getCPtrAndAddReference(PositionMarkerClickListener obj) {
    mPositionMarkerClickListener = obj;
    return PositionMarkerClickListener.getCPtr(obj);
  }

/**
 * Get the main map's \ref CameraOperatorStack. You can add/remove operators to this.
 * 
 */
  public CameraOperatorStack getCameraOperatorStack() {
    // Created on first use and then cached, so every caller gets the same wrapper and operators
    // added through it are shared.
    if(mCameraOperatorStack == null){
      mCameraOperatorStack = doGetCameraOperatorStack();
    }
    return mCameraOperatorStack;
  }

  /**
   * Load a map style from file or a string
   *
   * @param style style filepath or json string
   * @throws com.obsatro.map.Map.InvalidStyleDefinition when style parsing fails
   */
  public Map setStyle(String style) throws InvalidStyleDefinition, NoStyleAvailable {
    // InvalidStyleDefinition and NoStyleAvailable extend Exception and are checked, so callers
    // must catch or declare them. The string may be a file path or inline JSON.
    TomTomMapJNI.Map_setStyle(swigCPtr, this, style);
    return this;
  }

  /**
   * Remove all per-map style constant overrides that have been registered through setStyleConstantOverride.
   */
  public Map removeStyleConstantOverrides() throws InvalidStyleDefinition, NoStyleAvailable {
    TomTomMapJNI.Map_removeStyleConstantOverrides(swigCPtr, this);
    return this;
  }

  /**
   * Remove a per-map style constant override that has been registered through setStyleConstantOverride.
   */
  public Map removeStyleConstantOverride(String constantName) throws InvalidConstant, InvalidStyleDefinition, NoStyleAvailable {
    TomTomMapJNI.Map_removeStyleConstantOverride(swigCPtr, this, constantName);
    return this;
  }

  /**
   * Set a per-map style constant override that supersedes both the style default, and any global style constant override that may have been set (see \ref IStyledMapContext::setGlobalStyleConstantOverride)
   */
  public Map setStyleConstantOverride(String constantName, boolean override) throws InvalidConstant, InvalidStyleDefinition, NoStyleAvailable {
    // Overloads are picked by static type: an int or short argument widens to the long overload, a
    // float to double, and values outside the long range need the BigInteger overload.
    TomTomMapJNI.Map_setStyleConstantOverride__SWIG_0(swigCPtr, this, constantName, override);
    return this;
  }

  /**
   * Set a per-map style constant override that supersedes both the style default, and any global style constant override that may have been set (see \ref IStyledMapContext::setGlobalStyleConstantOverride)
   */
  public Map setStyleConstantOverride(String constantName, long override) throws InvalidConstant, InvalidStyleDefinition, NoStyleAvailable {
    TomTomMapJNI.Map_setStyleConstantOverride__SWIG_1(swigCPtr, this, constantName, override);
    return this;
  }

  /**
   * Set a per-map style constant override that supersedes both the style default, and any global style constant override that may have been set (see \ref IStyledMapContext::setGlobalStyleConstantOverride)
   */
  public Map setStyleConstantOverride(String constantName, BigInteger override) throws InvalidConstant, InvalidStyleDefinition, NoStyleAvailable {
    TomTomMapJNI.Map_setStyleConstantOverride__SWIG_2(swigCPtr, this, constantName, override);
    return this;
  }

  /**
   * Set a per-map style constant override that supersedes both the style default, and any global style constant override that may have been set (see \ref IStyledMapContext::setGlobalStyleConstantOverride)
   */
  public Map setStyleConstantOverride(String constantName, double override) throws InvalidConstant, InvalidStyleDefinition, NoStyleAvailable {
    TomTomMapJNI.Map_setStyleConstantOverride__SWIG_3(swigCPtr, this, constantName, override);
    return this;
  }

  /**
   * Set a per-map style constant override that supersedes both the style default, and any global style constant override that may have been set (see \ref IStyledMapContext::setGlobalStyleConstantOverride)
   */
  public Map setStyleConstantOverride(String constantName, String override) throws InvalidConstant, InvalidStyleDefinition, NoStyleAvailable {
    TomTomMapJNI.Map_setStyleConstantOverride__SWIG_4(swigCPtr, this, constantName, override);
    return this;
  }

  /**
   * Set the preferred language for using in the map.
   * If a string is not found in the chosen language, the default language will be used.
   */
  public Map setPreferredLanguage(String language) {
    TomTomMapJNI.Map_setPreferredLanguage(swigCPtr, this, language);
    return this;
  }

  /**
   * Reset preferred language to the default
   */
  public Map resetPreferredLanguage() {
    TomTomMapJNI.Map_resetPreferredLanguage(swigCPtr, this);
    return this;
  }

  /**
   * Set the GL viewport in which the map should render (should correspond to the visible part of the view the map is rendering in). Parameters are relative to \ref setCanvasSize. Exception is raised when a size is out of bounds or when the \a viewport minimum x or y value is bigger than its maximum x or y value.
   */
  public Map setViewport(Rectangle viewport) throws InvalidSetViewport {
    TomTomMapJNI.Map_setViewport(swigCPtr, this, Rectangle.getCPtr(viewport), viewport);
    return this;
  }

  /** Get the Viewport */
  public Rectangle getViewport() {
    return new Rectangle(TomTomMapJNI.Map_getViewport(swigCPtr, this), true);
  }

  /**
   * Set the GL safe area in which the all vital content should be shown (should correspond to the visible part of the view the map is rendering in). Parameters are relative to \ref setViewport. Exceptions is raised when a size is out of bounds or when the \a safeArea minimum x or y value is bigger than its maximum x or y value.
   */
  public Map setSafeArea(Rectangle safeArea) throws InvalidSafeArea {
    TomTomMapJNI.Map_setSafeArea(swigCPtr, this, Rectangle.getCPtr(safeArea), safeArea);
    return this;
  }

  /** Get the Safe Area */
  public Rectangle getSafeArea() {
    return new Rectangle(TomTomMapJNI.Map_getSafeArea(swigCPtr, this), true);
  }

  /** Set the map visibility. */
  public Map setVisibility(boolean isVisible) {
    TomTomMapJNI.Map_setVisibility(swigCPtr, this, isVisible);
    return this;
  }

/**
 * Access including the Cameras propeties of the main map.
 */
  public Camera getCamera() {
    // Built with the ownership flag false. In contrast, getViewport, getSafeArea, getBounds,
    // screenPoint and the other value results pass true.
    return new Camera(TomTomMapJNI.Map_getCamera(swigCPtr, this), false);
  }

/**
 * Similar to getCamera, except that the bounds always take the safe area into
 * account.
 */
  public Camera getCameraForOperators() {
    return new Camera(TomTomMapJNI.Map_getCameraForOperators(swigCPtr, this), false);
  }

/**
 * Get the map ID.
 */
  public String getId() {
    return TomTomMapJNI.Map_getId(swigCPtr, this);
  }

  /**
   * Gets an interface to configure map interaction
   */
  public Interaction getInteraction() {
    return new Interaction(TomTomMapJNI.Map_getInteraction(swigCPtr, this), false);
  }

  /**
   * Add a new layer below rendered content (on top of the background layer).
   * 
   */
  public Layer addLayer() {
    return new Layer(TomTomMapJNI.Map_addLayer__SWIG_0(swigCPtr, this), false);
  }

  /**
   * Add a new layer above the layer identified by layerId. The layer ID has to be unique within the map. Raises an exception when there is already a layer with the same layer ID.
   */
  public Layer addLayer(String id) throws DuplicateLayerId, LayerNotFound {
    // DuplicateLayerId and LayerNotFound are checked, so both must be handled even when only one
    // can occur for a given id.
    return new Layer(TomTomMapJNI.Map_addLayer__SWIG_1(swigCPtr, this, id), false);
  }

  /** Remove the passed layer. */
  public void removeLayer(Layer layer) {
    // The layer's native pointer and its wrapper are passed together. A layer obtained from
    // addLayer carries the ownership flag false.
    TomTomMapJNI.Map_removeLayer(swigCPtr, this, Layer.getCPtr(layer), layer);
  }

  public StyleLayer getStyleLayer(String layerId) throws LayerNotFound {
    return new StyleLayer(TomTomMapJNI.Map_getStyleLayer(swigCPtr, this, layerId), false);
  }

  /** Returns a region with the minimum and maximum latitude and longitude for the current map viewport */
  public CoordinateRegion getBounds() {
    return new CoordinateRegion(TomTomMapJNI.Map_getBounds(swigCPtr, this), true);
  }

  /**
   * Returns a region with the minimum and maximum latitude and longitude that defines the camera
   * area that, when changed, results in a world change signal being sent out.
   */
  public CoordinateRegion getSignificantChangeBounds() {
    return new CoordinateRegion(TomTomMapJNI.Map_getSignificantChangeBounds(swigCPtr, this), true);
  }

  /**
   * Get the screen position for a given world coordinate.
   * 
   * @param coordinate is the world coordinate.
   */
  public Point screenPoint(Coordinate coordinate) {
    return new Point(TomTomMapJNI.Map_screenPoint(swigCPtr, this, Coordinate.getCPtr(coordinate), coordinate), true);
  }

  /**
   * Get the world coordinate for a given screen position.
   * 
   * @param point is the screen position. Note that point x can be negative if left of the safe
   * area, and y can be negative if above it, or beyond getCanvasSize() when right or below the safe
   * area.
   */
  public Coordinate worldCoordinate(Point point) {
    return new Coordinate(TomTomMapJNI.Map_worldCoordinate(swigCPtr, this, Point.getCPtr(point), point), true);
  }

  /**
   * Fits the given world coordinates into the safe area. Can throw IllegalArgument exception.
   * 
   * @param boundingCoordinates are the coordinates to fit
   * @param pixelSize optional padding around the coordinates, in screen pixels. Works just like the padding in CSS.
   */
  public CameraProperties fitCoordinatesToSafeArea(CoordinateVector boundingCoordinates, long pixelSize) throws IllegalArgumentException {
    return new CameraProperties(TomTomMapJNI.Map_fitCoordinatesToSafeArea(swigCPtr, this, CoordinateVector.getCPtr(boundingCoordinates), boundingCoordinates, pixelSize), true);
  }

  /**
   * Returns true if the given region fits into the safe area of the current map viewport
   * taking into account the optional padding on the inside.
   * 
   * @param area to check
   * @param animationTimeS the animation time in seconds
   * @param pixelSize optional padding around the coordinates, in screen pixels. Works just like the
   * padding in CSS.
   */
  public boolean fitsInSafeArea(CoordinateRegion area, double animationTimeS, long pixelSize) {
    return TomTomMapJNI.Map_fitsInSafeArea(swigCPtr, this, CoordinateRegion.getCPtr(area), area, animationTimeS, pixelSize);
  }

/**
 * Get the extensions environment for this Map.
 */
  public ExtensionsEnvironment getExtensionsEnvironment() {
    return new ExtensionsEnvironment(TomTomMapJNI.Map_getExtensionsEnvironment(swigCPtr, this), false);
  }

/**
 * Get the main map's \ref CameraOperatorStack. You can add/remove operators to this. This is marked
 * as private as it should not be used directly from client code. Use \ref getCameraOperatorStack()
 * instead.
 */
  private CameraOperatorStack doGetCameraOperatorStack() {
    return new CameraOperatorStack(TomTomMapJNI.Map_doGetCameraOperatorStack(swigCPtr, this), false);
  }

  /**
   * Set the \ref MapClickListener interface for this map to listen to map click events.
   * 
   */
  public void setMapClickListener(MapClickListener listener) {
    // The field is updated before the native call runs, so the previous listener is already
    // replaced even if that call throws.
    TomTomMapJNI.Map_setMapClickListener(swigCPtr, this, getCPtrAndAddReference(listener), listener);
  }

  /**
   * Set the \ref MapLongClickListener interface for this map to listen to map long click events.
   * 
   */
  public void setMapLongClickListener(MapLongClickListener listener) {
    TomTomMapJNI.Map_setMapLongClickListener(swigCPtr, this, getCPtrAndAddReference(listener), listener);
  }

  /**
   * Set the \ref PositionMarkerClickListener interface for this map to listen to position marker
   * click events.
   * 
   */
  public void setPositionMarkerClickListener(PositionMarkerClickListener listener) {
    TomTomMapJNI.Map_setPositionMarkerClickListener(swigCPtr, this, getCPtrAndAddReference(listener), listener);
  }

  /**
   * Set the \ref MapLongClickReleaseListener interface for this map to listen to map long click
   * release events.
   * 
   */
  public void setMapLongClickReleaseListener(MapLongClickReleaseListener listener) {
    TomTomMapJNI.Map_setMapLongClickReleaseListener(swigCPtr, this, getCPtrAndAddReference(listener), listener);
  }

  /**
   * Holds no native pointer, so delete() is empty and finalize() does nothing. The same holds for
   * every exception class below; each carries only its message.
   */
  public static class InvalidSafeArea extends java.lang.Exception {
    @SuppressWarnings("deprecation")
    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
    }
  
    public InvalidSafeArea(String msg) {
      super(msg);
    }
  
  }

  public static class DuplicateLayerId extends java.lang.Exception {
    @SuppressWarnings("deprecation")
    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
    }
  
    public DuplicateLayerId(String msg) {
      super(msg);
    }
  
  }

  public static class LayerNotFound extends java.lang.Exception {
    @SuppressWarnings("deprecation")
    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
    }
  
    public LayerNotFound(String msg) {
      super(msg);
    }
  
  }

  public static class InvalidSetViewport extends java.lang.Exception {
    @SuppressWarnings("deprecation")
    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
    }
  
    public InvalidSetViewport(String msg) {
      super(msg);
    }
  
  }

  public static class InvalidConstant extends java.lang.Exception {
    @SuppressWarnings("deprecation")
    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
    }
  
    public InvalidConstant(String msg) {
      super(msg);
    }
  
  }

  public static class NoStyleAvailable extends java.lang.Exception {
    @SuppressWarnings("deprecation")
    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
    }
  
    public NoStyleAvailable(String msg) {
      super(msg);
    }
  
  }

  public static class InvalidStyleDefinition extends java.lang.Exception {
    @SuppressWarnings("deprecation")
    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
    }
  
    public InvalidStyleDefinition(String msg) {
      super(msg);
    }
  
  }

}
