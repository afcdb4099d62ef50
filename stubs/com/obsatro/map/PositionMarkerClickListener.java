// Stand-in for the SWIG proxy com.obsatro.map.PositionMarkerClickListener of the native TomTomMap library; its natives are the TomTomMapJNI ones in the tree (the TomTomMap library is not available).
package com.obsatro.map;

public class PositionMarkerClickListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public PositionMarkerClickListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(PositionMarkerClickListener obj) {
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
        TomTomMapJNI.delete_PositionMarkerClickListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public PositionMarkerClickListener() {
    this(TomTomMapJNI.new_PositionMarkerClickListener(), true);
    TomTomMapJNI.PositionMarkerClickListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public boolean onPositionMarkerClick(MapClickEvent event) {
    return TomTomMapJNI.PositionMarkerClickListener_onPositionMarkerClick(swigCPtr, this, MapClickEvent.getCPtr(event), event);
  }
}
