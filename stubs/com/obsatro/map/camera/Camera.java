// Stand-in for the SWIG proxy com.obsatro.map.camera.Camera of the native TomTomMap library; its natives are in the Java TomTomMapCameraJNI stand-in.
package com.obsatro.map.camera;

public class Camera {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Camera(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Camera obj) {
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
        TomTomMapCameraJNI.delete_Camera(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
