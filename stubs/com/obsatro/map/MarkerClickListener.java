// Stand-in for the SWIG proxy com.obsatro.map.MarkerClickListener of the native TomTomMap library; its natives are the TomTomMapJNI ones in the tree (the TomTomMap library is not available).
package com.obsatro.map;

public class MarkerClickListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public MarkerClickListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(MarkerClickListener obj) {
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
        TomTomMapJNI.delete_MarkerClickListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public MarkerClickListener() {
    this(TomTomMapJNI.new_MarkerClickListener(), true);
    TomTomMapJNI.MarkerClickListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public boolean onMarkerClick(Marker marker, MapClickEvent event) {
    return TomTomMapJNI.MarkerClickListener_onMarkerClick(swigCPtr, this, Marker.getCPtr(marker), marker, MapClickEvent.getCPtr(event), event);
  }
}
