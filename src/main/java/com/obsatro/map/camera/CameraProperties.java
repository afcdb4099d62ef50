/*
 * Holds a native set of camera values read and written through JNI calls: scale, heading, look-at
 * position, tilt, pixel offsets, marker vertical offset and follow mode. Setters return this for
 * chaining. Several setters declare IllegalArgumentException, which can only come from the native
 * call because the Java side checks nothing. The no-argument constructor creates and owns a fresh
 * native object, while the (long, boolean) form wraps an existing one.
 */
package com.obsatro.map.camera;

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
        TomTomMapCameraJNI.delete_CameraProperties(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CameraProperties() {
    // Owning wrapper over new native properties, freed by delete() or finalization.
    this(TomTomMapCameraJNI.new_CameraProperties(), true);
  }

  public double getScale() {
    return TomTomMapCameraJNI.CameraProperties_getScale(swigCPtr, this);
  }

  public CameraProperties setScale(double scale) throws IllegalArgumentException {
    // scale is passed unchanged. Any rejection surfaces as an IllegalArgumentException from the
    // native call.
    TomTomMapCameraJNI.CameraProperties_setScale(swigCPtr, this, scale);
    return this;
  }

  public double getHeading() {
    return TomTomMapCameraJNI.CameraProperties_getHeading(swigCPtr, this);
  }

  public CameraProperties setHeading(double heading) throws IllegalArgumentException {
    TomTomMapCameraJNI.CameraProperties_setHeading(swigCPtr, this, heading);
    return this;
  }

  public double getLookAtLatitude() {
    return TomTomMapCameraJNI.CameraProperties_getLookAtLatitude(swigCPtr, this);
  }

  public double getLookAtLongitude() {
    return TomTomMapCameraJNI.CameraProperties_getLookAtLongitude(swigCPtr, this);
  }

  public CameraProperties setLookAtLatitudeLongitude(double latitude, double longitude) throws IllegalArgumentException {
    // Latitude and longitude are set in one call, although the getters read them separately.
    TomTomMapCameraJNI.CameraProperties_setLookAtLatitudeLongitude(swigCPtr, this, latitude, longitude);
    return this;
  }

  public double getTilt() {
    return TomTomMapCameraJNI.CameraProperties_getTilt(swigCPtr, this);
  }

  public CameraProperties setTilt(double tilt) throws IllegalArgumentException {
    TomTomMapCameraJNI.CameraProperties_setTilt(swigCPtr, this, tilt);
    return this;
  }

  public CameraProperties setOffset(int xOffset, int yOffset) {
    // Both offsets are set together as ints and read back one at a time. Unlike the other setters,
    // this one declares no exception.
    TomTomMapCameraJNI.CameraProperties_setOffset(swigCPtr, this, xOffset, yOffset);
    return this;
  }

  public int getXOffset() {
    return TomTomMapCameraJNI.CameraProperties_getXOffset(swigCPtr, this);
  }

  public int getYOffset() {
    return TomTomMapCameraJNI.CameraProperties_getYOffset(swigCPtr, this);
  }

  public CameraProperties setPositionMarkerVerticalOffset(double offset) throws IllegalArgumentException {
    TomTomMapCameraJNI.CameraProperties_setPositionMarkerVerticalOffset(swigCPtr, this, offset);
    return this;
  }

  public double getPositionMarkerVerticalOffset() {
    return TomTomMapCameraJNI.CameraProperties_getPositionMarkerVerticalOffset(swigCPtr, this);
  }

  public CameraProperties setFollowPositionMode(CameraProperties.FollowPositionMode mode) {
    // A null mode throws NullPointerException at swigValue() before native code is reached.
    TomTomMapCameraJNI.CameraProperties_setFollowPositionMode(swigCPtr, this, mode.swigValue());
    return this;
  }

  public CameraProperties.FollowPositionMode getFollowPositionMode() {
    // A native code with no matching constant makes swigToEnum throw IllegalArgumentException.
    return CameraProperties.FollowPositionMode.swigToEnum(TomTomMapCameraJNI.CameraProperties_getFollowPositionMode(swigCPtr, this));
  }

  public static enum FollowPositionMode {
    kFollowPositionModeDisabled,
    kFollowPositionModeLookAt,
    kFollowPositionModeLookAtAndHeading;

    public final int swigValue() {
      return swigValue;
    }

    public static CameraProperties.FollowPositionMode swigToEnum(int swigValue) {
      CameraProperties.FollowPositionMode[] swigValues = CameraProperties.FollowPositionMode.class.getEnumConstants();
      // The index path covers the usual case; for example, 1 maps straight to
      // kFollowPositionModeLookAt.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (CameraProperties.FollowPositionMode swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + CameraProperties.FollowPositionMode.class + " with value " + swigValue);
    }

    private FollowPositionMode() {
      this.swigValue = SwigNext.next++;
    }

    private FollowPositionMode(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    private FollowPositionMode(CameraProperties.FollowPositionMode swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

}
