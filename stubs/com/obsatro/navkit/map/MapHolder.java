// Stand-in for the SWIG proxy com.obsatro.navkit.map.MapHolder of the native TomTomNavKitMap library; it owns a map, its surface adapter and interaction as Java state in the TomTomNavKitMapJNI stand-in.
package com.obsatro.navkit.map;

/**
 * Holds a map together with the surface it is drawn on and the interaction that moves it.
 */
public class MapHolder {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public MapHolder(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(MapHolder obj) {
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
        TomTomNavKitMapJNI.delete_MapHolder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static MapHolder createInstance(Environment environment) throws InvalidEnvironment {
    return new MapHolder(TomTomNavKitMapJNI.MapHolder_createInstance(Environment.getCPtr(environment), environment), true);
  }

  public Map getMap() {
    return new Map(TomTomNavKitMapJNI.MapHolder_getMap(swigCPtr, this), false);
  }

  public Interaction getInteraction() {
    return new Interaction(TomTomNavKitMapJNI.MapHolder_getInteraction(swigCPtr, this), false);
  }

  public SurfaceAdapter getSurfaceAdapter() {
    return new SurfaceAdapter(TomTomNavKitMapJNI.MapHolder_getSurfaceAdapter(swigCPtr, this), false);
  }

  public void pause() {
    TomTomNavKitMapJNI.MapHolder_pause(swigCPtr, this);
  }

  public void resume() {
    TomTomNavKitMapJNI.MapHolder_resume(swigCPtr, this);
  }

  /** The provider is handed a sink that moves the map with each driving context. */
  public void setDrivingContextProvider(DrivingContextProvider provider) {
    TomTomNavKitMapJNI.MapHolder_setDrivingContextProvider(swigCPtr, this, DrivingContextProvider.getCPtr(provider), provider);
  }

  /** The holder has no map. */
  public static class MapHolderEmpty extends java.lang.Exception {
    public MapHolderEmpty(String msg) {
      super(msg);
    }
  }
}
