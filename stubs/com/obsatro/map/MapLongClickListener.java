// Stand-in for the SWIG proxy com.obsatro.map.MapLongClickListener of the native TomTomMap library; its natives are the TomTomMapJNI ones in the tree (the TomTomMap library is not available).
package com.obsatro.map;

public class MapLongClickListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public MapLongClickListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(MapLongClickListener obj) {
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
        TomTomMapJNI.delete_MapLongClickListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public MapLongClickListener() {
    this(TomTomMapJNI.new_MapLongClickListener(), true);
    TomTomMapJNI.MapLongClickListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onMapLongClick(MapLongClickEvent event) {
    TomTomMapJNI.MapLongClickListener_onMapLongClick(swigCPtr, this, MapLongClickEvent.getCPtr(event), event);
  }
}
