// Stand-in for the SWIG proxy com.obsatro.map.extension.positioning.DrivingContext of the native TomTomMap library; its natives are the TomTomMapExtensionPositioningJNI ones in the tree.
package com.obsatro.map.extension.positioning;

public class DrivingContext {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public DrivingContext(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(DrivingContext obj) {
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
        TomTomMapExtensionPositioningJNI.delete_DrivingContext(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
