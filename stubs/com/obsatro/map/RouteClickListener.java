// Stand-in for the SWIG proxy com.obsatro.map.RouteClickListener of the native TomTomMap library; its natives are the TomTomMapJNI ones in the tree (the TomTomMap library is not available).
package com.obsatro.map;

public class RouteClickListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public RouteClickListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(RouteClickListener obj) {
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
        TomTomMapJNI.delete_RouteClickListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public RouteClickListener() {
    this(TomTomMapJNI.new_RouteClickListener(), true);
    TomTomMapJNI.RouteClickListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public boolean onRouteClick(Route route, RouteClickEvent event) {
    return TomTomMapJNI.RouteClickListener_onRouteClick(swigCPtr, this, Route.getCPtr(route), route, RouteClickEvent.getCPtr(event), event);
  }
}
