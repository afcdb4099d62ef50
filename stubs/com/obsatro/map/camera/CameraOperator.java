// Stand-in for the SWIG proxy com.obsatro.map.camera.CameraOperator of the native TomTomMap library; its natives are in the Java TomTomMapCameraJNI stand-in.
package com.obsatro.map.camera;

public class CameraOperator {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public CameraOperator(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CameraOperator obj) {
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
        TomTomMapCameraJNI.delete_CameraOperator(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
