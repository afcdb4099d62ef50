/*
 * Wraps a native map holder behind a Java proxy that keeps its pointer in swigCPtr and frees it in
 * delete or finalize when swigCMemOwn is set. Holders come from createInstance, and each other
 * method passes swigCPtr and this to the native bridge. Map proxies from addMap and both getMap
 * overloads are cached in mMap by id, so repeated lookups of one id return the same Java object.
 * removeMap drops that id from the cache before the native removal.
 */
package com.obsatro.map;

import com.obsatro.map.extension.positioning.DrivingContext;
import com.obsatro.map.extension.positioning.DrivingContextChangeListener;
import com.obsatro.map.extension.positioning.DrivingContextProvider;

import java.util.Hashtable;

public class MapHolder {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  private SurfaceAdapter mSurfaceAdapter;
  /**
   * Cache of Map proxies, keyed by the id each proxy reports; Hashtable makes each get and put
   * synchronized.
   */
  private Hashtable<String, Map> mMap;

  public MapHolder(long cPtr, boolean cMemoryOwn) {
    mMap = new Hashtable<String, Map>();
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null holder, so callers can pass a missing holder to native calls as pointer
   * 0.
   */
  public static long getCPtr(MapHolder obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object at most once: ownership is cleared before the native delete and the
   * pointer is zeroed after it, so a second delete or a later finalize does nothing. synchronized
   * stops an explicit delete and the finalizer from both passing the checks.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomMapJNI.delete_MapHolder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Marks the proxy as owner, so its delete frees the native holder; returns null when the native
   * call yields 0.
   */
  public static MapHolder createInstance(Environment env) throws com.obsatro.map.MapHolder.MapHolderAlreadyCreated, com.obsatro.map.InvalidEnvironment {
    long cPtr = TomTomMapJNI.MapHolder_createInstance(Environment.getCPtr(env), env);
    return (cPtr == 0) ? null : new MapHolder(cPtr, true);
  }

  public void pause() {
    TomTomMapJNI.MapHolder_pause(swigCPtr, this);
  }

  public void resume() {
    TomTomMapJNI.MapHolder_resume(swigCPtr, this);
  }

  /**
   * Only the first call reaches the native side; the adapter gets the ownership flag false, and
   * later calls return the stored proxy.
   */
  public SurfaceAdapter getSurfaceAdapter() {
    if (mSurfaceAdapter == null) {
        // Cache the adapter so the same proxy object is always returned.
        mSurfaceAdapter = new SurfaceAdapter(TomTomMapJNI.MapHolder_getSurfaceAdapter(swigCPtr, this), false);
    }

    return mSurfaceAdapter;
  }

  /**
   * Keys the cache by the id the new proxy reports, not by the mapId argument; an entry already
   * under that id wins over the new proxy, which is then dropped.
   */
  public Map addMap(String mapId) throws com.obsatro.map.MapHolder.DuplicateMapId, com.obsatro.map.Transaction.TransactionInProgress {
    Map map = new Map(TomTomMapJNI.MapHolder_addMap(swigCPtr, this, mapId), false);
    String id = map.getId();
    if(!mMap.containsKey(id)) mMap.put(id, map);
    return mMap.get(id);
  }

  public void removeMap(String mapId) throws com.obsatro.map.MapHolder.InvalidMapId, com.obsatro.map.Transaction.TransactionInProgress {

    // Remove if contains
    mMap.remove(mapId);
    // The cache entry is already gone when this runs, so mMap no longer holds the id even if the
    // native removal throws.
    TomTomMapJNI.MapHolder_removeMap(swigCPtr, this, mapId);
  }

  /**
   * Same cache rule as addMap: getMap("a") called twice builds P1 and then P2, but the second call
   * finds "a" and returns P1, so both calls give one object.
   */
  public Map getMap(String id) throws com.obsatro.map.MapHolder.InvalidMapId {
    Map map = new Map(TomTomMapJNI.MapHolder_getMap__SWIG_0(swigCPtr, this, id), false);
    String mapId = map.getId();
    if(!mMap.containsKey(mapId)) mMap.put(mapId, map);
    return mMap.get(mapId);
  }

  public Map getMap() {
    Map map = new Map(TomTomMapJNI.MapHolder_getMap__SWIG_1(swigCPtr, this), false);
    String id = map.getId();
    if(!mMap.containsKey(id)) mMap.put(id, map);
    return mMap.get(id);
  }

  /**
   * Unlike maps, this getter and the event-manager and extensions getters build a new non-owning
   * proxy on every call and cache nothing.
   */
  public Interaction getInteraction() {
    return new Interaction(TomTomMapJNI.MapHolder_getInteraction(swigCPtr, this), false);
  }

  public void setDrivingContextProvider(DrivingContextProvider provider) {
    TomTomMapJNI.MapHolder_setDrivingContextProvider(swigCPtr, this, DrivingContextProvider.getCPtr(provider), provider);
  }

  /**
   * Passes true as the ownership flag, unlike the other getters here, so each call yields a
   * separate proxy marked as owner of its native object.
   */
  public DrivingContext getDrivingContext() {
    return new DrivingContext(TomTomMapJNI.MapHolder_getDrivingContext(swigCPtr, this), true);
  }

  public void registerDrivingContextChangeListener(DrivingContextChangeListener driving_context_change_listener) {
    TomTomMapJNI.MapHolder_registerDrivingContextChangeListener(swigCPtr, this, DrivingContextChangeListener.getCPtr(driving_context_change_listener), driving_context_change_listener);
  }

  public void unregisterDrivingContextChangeListener(DrivingContextChangeListener driving_context_change_listener) {
    TomTomMapJNI.MapHolder_unregisterDrivingContextChangeListener(swigCPtr, this, DrivingContextChangeListener.getCPtr(driving_context_change_listener), driving_context_change_listener);
  }

  public EventManager getEventManager() {
    return new EventManager(TomTomMapJNI.MapHolder_getEventManager(swigCPtr, this), false);
  }

  public ExtensionsEnvironment getExtensionsEnvironment() throws com.obsatro.map.MapHolder.InvalidMapId {
    return new ExtensionsEnvironment(TomTomMapJNI.MapHolder_getExtensionsEnvironment(swigCPtr, this), false);
  }

  /**
   * Message-only exception; delete has nothing to free, so finalize does no work.
   */
  public static class InvalidMapId extends Exception {

    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
    }

    public InvalidMapId(String msg) {
      super(msg);
    }

  }

  public static class DuplicateMapId extends Exception {

    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
    }

    public DuplicateMapId(String msg) {
      super(msg);
    }

  }

  public static class MapHolderAlreadyCreated extends Exception {

    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
    }

    public MapHolderAlreadyCreated(String msg) {
      super(msg);
    }

  }

    /**
     * Has its own pointer and ownership flag and is freed the same way as the holder; what() reads
     * its message from the native object.
     */
    public static class MapHolderEmpty {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    public MapHolderEmpty(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    public static long getCPtr(MapHolderEmpty obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          TomTomMapJNI.delete_MapHolder_MapHolderEmpty(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    public String what() {
      return TomTomMapJNI.MapHolder_MapHolderEmpty_what(swigCPtr, this);
    }

  }

}
