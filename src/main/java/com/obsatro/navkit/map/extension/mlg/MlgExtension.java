package com.obsatro.navkit.map.extension.mlg;

import com.obsatro.navkit.map.InvalidExtensionId;
import com.obsatro.navkit.map.InvalidUri;
import com.obsatro.navkit.map.Map;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Java wrapper around a native MlgExtension held in swigCPtr; when swigCMemOwn is true the native
 * object is freed by delete() or finalization.
 */
public class MlgExtension {
  /**
   * Holds strong references to registered listeners, so they are not collected, and their native
   * part deleted by finalize, while still registered.
   */
  private final List<MlgVisibilityChangeListener> mVisibilityChangeListenerList =
    new ArrayList<>();

  /**
   * Create an MlgExtension with default Mlg style. If the map not yet contains an
   * instance of MlgExtension then the extension is created, turned off (i.e. invisible)
   * and returned
   * If the map already contains at least one instance of MlgExtension, then the extension is returned
   * without making any additional change to it ( i.e visibilty status will not be altered)
   *
   * @param map Map object holding a map where MLG extension should be added
   * @param mlgUri Uri to a styling file that should be used for mlg visualisation
   * @return shared pointer holding a MlgExtension
   * @throws InvalidUri If MlgUri representing a style file is invalid
   * @throws Map.LayerNotFound If the map does not contain given mlg layer/route
   */
  public static MlgExtension createWithDefaultStyle(final Map map, final String mlgUri)
    throws InvalidUri, Map.LayerNotFound {
    final long cPtr = TomTomNavKitMapExtensionMlgJNI.MlgExtension_createWithDefaultStyle(
      Map.getCPtr(map), map, mlgUri);
    // A zero native pointer is returned as null rather than thrown.
    return (cPtr == 0) ? null : new MlgExtension(cPtr, true);
  }

  /**
   * Create an MlgExtension for the given layer style. If the map not yet contains an
   * instance of MlgExtension then the extension is created, turned off (i.e. invisible)
   * and returned
   * If the map already contains at least one instance of MlgExtension, then the extension is returned
   * without making any modification to it ( i.e visibilty status will not be altered)
   *
   * @param map Map object holding a map where MLG extension should be added
   * @param layerStyleUri Style Uri to a mlg layer
   * @return shared pointer holding a MlgExtension
   * @throws InvalidExtensionId If ExtensionId representing MlgExtension is invalid
   * @throws Map.LayerNotFound If the map does not contain given layerStyle
   */
  public static MlgExtension create(final Map map, final String layerStyleUri)
    throws InvalidExtensionId, Map.LayerNotFound, IllegalArgumentException {
    final long cPtr = TomTomNavKitMapExtensionMlgJNI.MlgExtension_create(
      Map.getCPtr(map), map, layerStyleUri);

    return (cPtr == 0) ? null : new MlgExtension(cPtr, true);
  }

  /**
    * Register a MlgVisibilityChangeListener
    *
    * Clients will be notified whenever the visibility change occurs either through call
    * to enable/disable on the extension or if some other mlg extension instance is enabled
    * or disabled (the changed is triggered by attempt to switch mlg incident request to disable
    * a bubble that is currently visible or enable a bubble with higher severity than currently visbile
    * bubble)
    *
    * @param listener Listener
    */
  public void registerMlgVisibilityChangeListener(final MlgVisibilityChangeListener listener) {
    // Added to the list before the native registration, so the listener is already held when
    // native code can first call it.
    mVisibilityChangeListenerList.add(listener);
    doRegisterMlgVisibilityChangeListener(listener);
  }

  public void unregisterMlgVisibilityChangeListener(final MlgVisibilityChangeListener listener) {
    // Native unregistration comes before removal from the list, so the listener stays reachable
    // for as long as native code holds it.
    doUnregisterMlgVisibilityChangeListener(listener);
    mVisibilityChangeListenerList.remove(listener);
  }

  protected transient boolean swigCMemOwn;

  private transient long swigCPtr;

  /**
   * cMemoryOwn decides whether delete() frees the native object; the factory methods here pass
   * true.
   */
  public MlgExtension(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(MlgExtension obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Frees the native object if delete() was never called.
   */
  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and idempotent: the pointer is zeroed on the first call, so later calls, from
   * code or finalize, do nothing. The native object is freed only if this wrapper owns it.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomNavKitMapExtensionMlgJNI.delete_MlgExtension(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void doRegisterMlgVisibilityChangeListener(MlgVisibilityChangeListener listener) {
    TomTomNavKitMapExtensionMlgJNI.MlgExtension_doRegisterMlgVisibilityChangeListener(
      swigCPtr, this, MlgVisibilityChangeListener.getCPtr(listener), listener);
  }

  public void doUnregisterMlgVisibilityChangeListener(MlgVisibilityChangeListener listener) {
    TomTomNavKitMapExtensionMlgJNI.MlgExtension_doUnregisterMlgVisibilityChangeListener(
      swigCPtr, this, MlgVisibilityChangeListener.getCPtr(listener), listener);
  }

  /**
   * Enable visibilty of this mlg extension
   *
   * If multiple mlg extensions are enabled that correspond from same potential mlg object, at most
   * one mlg stays visible on the map (and this will be a mlg corresponding to the mlg object with highest
   * severity), the remaining extensions are kept hidden.
   */
  public void enable() {
    TomTomNavKitMapExtensionMlgJNI.MlgExtension_enable(swigCPtr, this);
  }

  /**
   * Disable visibilty of this mlg extension
   *
   * If multiple mlg extensions are enabled that correspond from same potential mlg object
   *
   * If there is only one enabled mlg extension the bubble goes invisibile and will remain
   * invisibile for as long as user performs any mlg incident requests. If there are all extensions
   * in the eventually visible bubble are disabled, then the mlg will stay hidden untill new mlg objects
   * appear in new mlg incident requests.
   *
   * If there are multiple enabled mlg extensions having same potential mlg object, then the disabled
   * mlg extension will get the control over the visibilty of the mlg (according to the severity).
   */
  public void disable() {
    TomTomNavKitMapExtensionMlgJNI.MlgExtension_disable(swigCPtr, this);
  }

  /**
   * Returns whether the Mlg model really is visible.
   *
   * This function returns the visibility. Calling enable/disable does not immediately influence
   * the result of this function. In most cases, calling update(0) is also needed, to make the
   * visibilty change take effect immediately. Otherwise, it has to wait until the next model query.
   *
   * @return true if the Mlg is really visible, othwewise false.
   */
  public boolean isVisible() {
    return TomTomNavKitMapExtensionMlgJNI.MlgExtension_isVisible(swigCPtr, this);
  }

  /**
   * Hide the current Mlg
   *
   * This function hides the current Mlg, but enables searching for the next Mlg
   */
  public void hideCurrent() {
    TomTomNavKitMapExtensionMlgJNI.MlgExtension_hideCurrent(swigCPtr, this);
  }

  /**
   * Stop the Mlg
   *
   * Stop operation disables the mlg extension
   * Related mlg model is hidden.
   * Once Mlg is stopped, it can be reactivated only by extension enable
   */
  public void stop() {
    TomTomNavKitMapExtensionMlgJNI.MlgExtension_stop(swigCPtr, this);
  }

  public MlgRoutePropertiesController getRouteProperties(BigInteger routeId) {
    long cPtr = TomTomNavKitMapExtensionMlgJNI.MlgExtension_getRouteProperties(
      swigCPtr, this, routeId);
    // Each call wraps the pointer in a new wrapper that owns it; null when native returns zero.
    return (cPtr == 0) ? null : new MlgRoutePropertiesController(cPtr, true);
  }
}
