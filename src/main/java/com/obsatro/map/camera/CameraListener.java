/*
 * Lets Java code take part in native camera callbacks. The no-argument constructor creates a
 * native listener and links it to this Java object, so native calls to the three on-methods can
 * reach Java overrides. The base methods forward to native implementations. swigReleaseOwnership
 * and swigTakeOwnership pass ownership between the two sides and update the flag that delete()
 * checks.
 */
package com.obsatro.map.camera;

public class CameraListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public CameraListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CameraListener obj) {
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
        TomTomMapCameraJNI.delete_CameraListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Ownership is cleared first, so the following delete() only zeroes the handle and never frees
    // native memory.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    // Once released, delete() and finalize() no longer free the native listener. The final boolean
    // tells native code which side now owns it.
    TomTomMapCameraJNI.CameraListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    TomTomMapCameraJNI.CameraListener_change_ownership(this, swigCPtr, true);
  }

  public void onCameraPropertiesChange(Camera camera) {
    TomTomMapCameraJNI.CameraListener_onCameraPropertiesChange(swigCPtr, this, Camera.getCPtr(camera), camera);
  }

  public void onCameraPropertiesSteady(Camera camera) {
    TomTomMapCameraJNI.CameraListener_onCameraPropertiesSteady(swigCPtr, this, Camera.getCPtr(camera), camera);
  }

  public void onCameraPropertiesSignificantChange(Camera camera) {
    TomTomMapCameraJNI.CameraListener_onCameraPropertiesSignificantChange(swigCPtr, this, Camera.getCPtr(camera), camera);
  }

  public CameraListener() {
    // Creates and owns a fresh native listener, then links it to this object. The link must come
    // second because it needs swigCPtr already set.
    this(TomTomMapCameraJNI.new_CameraListener(), true);
    TomTomMapCameraJNI.CameraListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
