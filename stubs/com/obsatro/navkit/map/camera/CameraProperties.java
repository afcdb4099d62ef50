// Stand-in for the SWIG proxy com.obsatro.navkit.map.camera.CameraProperties of the native TomTomNavKitMap library; its values are Java state in the TomTomNavKitMapJNI stand-in.
package com.obsatro.navkit.map.camera;

import com.obsatro.navkit.map.TomTomNavKitMapJNI;

import com.obsatro.navkit.map.Coordinate;

/**
 * Look-at point, scale, heading and follow mode of a camera.
 */
public class CameraProperties {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public CameraProperties(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CameraProperties obj) {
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
        TomTomNavKitMapJNI.delete_CameraProperties(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public enum FollowPositionMode {
    kDisabled, kLookAtAndHeading;

    public final int swigValue() {
      return ordinal();
    }
  }

  /** The scale as 1:scale. */
  public double getScale() {
    return TomTomNavKitMapJNI.CameraProperties_getScale(swigCPtr, this);
  }

  public Coordinate getLookAt() {
    return new Coordinate(TomTomNavKitMapJNI.CameraProperties_getLookAt(swigCPtr, this), true);
  }

  /** Heading in degrees clockwise from north. */
  public void setHeading(double heading) {
    TomTomNavKitMapJNI.CameraProperties_setHeading(swigCPtr, this, heading);
  }

  public void setFollowPositionMode(FollowPositionMode mode) {
    TomTomNavKitMapJNI.CameraProperties_setFollowPositionMode(swigCPtr, this, mode.swigValue());
  }
}
