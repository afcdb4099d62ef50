// Stand-in for the SWIG proxy com.obsatro.map.RouteChangeListener of the native TomTomMap library; its natives are the TomTomMapJNI ones in the tree (the TomTomMap library is not available).
package com.obsatro.map;

public class RouteChangeListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public RouteChangeListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(RouteChangeListener obj) {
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
        TomTomMapJNI.delete_RouteChangeListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public RouteChangeListener() {
    this(TomTomMapJNI.new_RouteChangeListener(), true);
    TomTomMapJNI.RouteChangeListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onRouteProgressChanged(Route route) {
    TomTomMapJNI.RouteChangeListener_onRouteProgressChanged(swigCPtr, this, Route.getCPtr(route), route);
  }

  public void onRouteRemoved(Route route) {
    TomTomMapJNI.RouteChangeListener_onRouteRemoved(swigCPtr, this, Route.getCPtr(route), route);
  }

  public void onFollowableStatusChanged(Route route) {
    TomTomMapJNI.RouteChangeListener_onFollowableStatusChanged(swigCPtr, this, Route.getCPtr(route), route);
  }
}
