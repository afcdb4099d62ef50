// Stand-in for the SWIG proxy com.obsatro.map.extension.poi.PoiCategory of the native TomTomMap library; its natives are the TomTomMapExtensionPoiJNI ones in the tree.
package com.obsatro.map.extension.poi;

public class PoiCategory {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public PoiCategory(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(PoiCategory obj) {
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
        TomTomMapExtensionPoiJNI.delete_PoiCategory(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
