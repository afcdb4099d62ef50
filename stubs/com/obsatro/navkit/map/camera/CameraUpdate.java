// Stand-in for the SWIG proxy com.obsatro.navkit.map.camera.CameraUpdate of the native TomTomNavKitMap library; its changes are Java state in the TomTomNavKitMapJNI stand-in.
package com.obsatro.navkit.map.camera;

import com.obsatro.navkit.map.TomTomNavKitMapJNI;

/**
 * A set of changes applied to the camera properties by Camera.updateProperties.
 */
public class CameraUpdate {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public CameraUpdate(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CameraUpdate obj) {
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
        TomTomNavKitMapJNI.delete_CameraUpdate(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CameraUpdate() {
    this(TomTomNavKitMapJNI.new_CameraUpdate(), true);
  }

  /** Sets the scale to 1:scale. */
  public CameraUpdate zoomTo(double scale) {
    TomTomNavKitMapJNI.CameraUpdate_zoomTo(swigCPtr, this, scale);
    return this;
  }

  public CameraUpdate lookAtMoveTo(double latitude, double longitude) {
    TomTomNavKitMapJNI.CameraUpdate_lookAtMoveTo(swigCPtr, this, latitude, longitude);
    return this;
  }
}
