// Stand-in for the SWIG proxy com.obsatro.map.MapLongClickReleaseListener of the native TomTomMap library; its natives are the TomTomMapJNI ones in the tree (the TomTomMap library is not available).
package com.obsatro.map;

public class MapLongClickReleaseListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public MapLongClickReleaseListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(MapLongClickReleaseListener obj) {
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
        TomTomMapJNI.delete_MapLongClickReleaseListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public MapLongClickReleaseListener() {
    this(TomTomMapJNI.new_MapLongClickReleaseListener(), true);
    TomTomMapJNI.MapLongClickReleaseListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onMapLongClickRelease(MapLongClickReleaseEvent event) {
    TomTomMapJNI.MapLongClickReleaseListener_onMapLongClickRelease(swigCPtr, this, MapLongClickReleaseEvent.getCPtr(event), event);
  }
}
