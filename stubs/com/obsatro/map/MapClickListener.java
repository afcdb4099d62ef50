// Stand-in for the SWIG proxy com.obsatro.map.MapClickListener of the native TomTomMap library; its natives are the TomTomMapJNI ones in the tree (the TomTomMap library is not available).
package com.obsatro.map;

public class MapClickListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public MapClickListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(MapClickListener obj) {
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
        TomTomMapJNI.delete_MapClickListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public MapClickListener() {
    this(TomTomMapJNI.new_MapClickListener(), true);
    TomTomMapJNI.MapClickListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onMapClick(MapClickEvent event) {
    TomTomMapJNI.MapClickListener_onMapClick(swigCPtr, this, MapClickEvent.getCPtr(event), event);
  }
}
