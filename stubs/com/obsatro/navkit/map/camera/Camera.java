// Stand-in for the SWIG proxy com.obsatro.navkit.map.camera.Camera of the native TomTomNavKitMap library; the camera properties are Java state in the TomTomNavKitMapJNI stand-in.
package com.obsatro.navkit.map.camera;

import com.obsatro.navkit.map.TomTomNavKitMapJNI;

/**
 * The camera of a map: where it looks, at which scale and heading.
 */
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
        TomTomNavKitMapJNI.delete_Camera(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public enum Interpolation {
    kLinear;

    public final int swigValue() {
      return ordinal();
    }
  }

  /** A copy of the current properties. */
  public CameraProperties getProperties() {
    return new CameraProperties(TomTomNavKitMapJNI.Camera_getProperties(swigCPtr, this), true);
  }

  public void setProperties(CameraProperties properties) {
    TomTomNavKitMapJNI.Camera_setProperties__SWIG_0(swigCPtr, this, CameraProperties.getCPtr(properties), properties);
  }

  /** Moves to the properties over durationMs milliseconds. */
  public void setProperties(CameraProperties properties, Interpolation interpolation, long durationMs) {
    TomTomNavKitMapJNI.Camera_setProperties__SWIG_1(swigCPtr, this, CameraProperties.getCPtr(properties), properties, interpolation.swigValue(), durationMs);
  }

  public void updateProperties(CameraUpdate update) {
    TomTomNavKitMapJNI.Camera_updateProperties(swigCPtr, this, CameraUpdate.getCPtr(update), update);
  }
}
