// Stand-in for the SWIG proxy com.obsatro.map.extension.positioning.DrivingContextChangeListener of the native TomTomMap library; a director; its natives are the TomTomMapExtensionPositioningJNI ones in the tree.
package com.obsatro.map.extension.positioning;

public class DrivingContextChangeListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public DrivingContextChangeListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(DrivingContextChangeListener obj) {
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
        TomTomMapExtensionPositioningJNI.delete_DrivingContextChangeListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public DrivingContextChangeListener() {
    this(TomTomMapExtensionPositioningJNI.new_DrivingContextChangeListener(), true);
    TomTomMapExtensionPositioningJNI.DrivingContextChangeListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onDrivingContextChange(DrivingContext context, long applyAfterTimeMs) {
    TomTomMapExtensionPositioningJNI.DrivingContextChangeListener_onDrivingContextChange(swigCPtr, this, DrivingContext.getCPtr(context), context, applyAfterTimeMs);
  }
}
