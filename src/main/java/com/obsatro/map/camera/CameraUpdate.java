/*
 * Accumulates camera changes in a native update object through chained calls, each of which
 * returns this. Tilt, zoom, rotation, look-at and offset each have a relative By form, an absolute
 * To form and a clear form; zoom also has zoomIn and zoomOut steps. The static scale-factor
 * getters read values from native code without needing an instance. There is no public no-argument
 * constructor, so instances come from the handle constructor or the copy constructor.
 */
package com.obsatro.map.camera;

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
        TomTomMapCameraJNI.delete_CameraUpdate(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * A relative change with no declared exception, unlike zoomTo, rotateTo and lookAtMoveTo. How By
   * and To combine is decided natively.
   */
  public CameraUpdate tiltBy(double tilt) {
    TomTomMapCameraJNI.CameraUpdate_tiltBy(swigCPtr, this, tilt);
    return this;
  }

  public CameraUpdate tiltTo(double tilt) {
    TomTomMapCameraJNI.CameraUpdate_tiltTo(swigCPtr, this, tilt);
    return this;
  }

  public CameraUpdate clearTilt() {
    TomTomMapCameraJNI.CameraUpdate_clearTilt(swigCPtr, this);
    return this;
  }

  public CameraUpdate zoomBy(double zoom) {
    TomTomMapCameraJNI.CameraUpdate_zoomBy(swigCPtr, this, zoom);
    return this;
  }

  /**
   * Only some absolute setters declare IllegalArgumentException, which can only come from the
   * native call.
   */
  public CameraUpdate zoomTo(double zoom) throws IllegalArgumentException {
    TomTomMapCameraJNI.CameraUpdate_zoomTo(swigCPtr, this, zoom);
    return this;
  }

  public CameraUpdate zoomIn() {
    TomTomMapCameraJNI.CameraUpdate_zoomIn(swigCPtr, this);
    return this;
  }

  public static double getZoomInScaleFactor() {
    // Static, so no handle is passed; the value comes from native code on every call.
    return TomTomMapCameraJNI.CameraUpdate_getZoomInScaleFactor();
  }

  public CameraUpdate zoomOut() {
    TomTomMapCameraJNI.CameraUpdate_zoomOut(swigCPtr, this);
    return this;
  }

  public static double getZoomOutScaleFactor() {
    return TomTomMapCameraJNI.CameraUpdate_getZoomOutScaleFactor();
  }

  public CameraUpdate clearZoom() {
    TomTomMapCameraJNI.CameraUpdate_clearZoom(swigCPtr, this);
    return this;
  }

  public CameraUpdate rotateBy(double angle) {
    TomTomMapCameraJNI.CameraUpdate_rotateBy(swigCPtr, this, angle);
    return this;
  }

  public CameraUpdate rotateTo(double angle) throws IllegalArgumentException {
    TomTomMapCameraJNI.CameraUpdate_rotateTo(swigCPtr, this, angle);
    return this;
  }

  public CameraUpdate clearRotate() {
    TomTomMapCameraJNI.CameraUpdate_clearRotate(swigCPtr, this);
    return this;
  }

  /**
   * Deltas are forwarded as given; any range handling happens in native code.
   */
  public CameraUpdate lookAtMoveBy(double latitudeDelta, double longitudeDelta) {
    TomTomMapCameraJNI.CameraUpdate_lookAtMoveBy(swigCPtr, this, latitudeDelta, longitudeDelta);
    return this;
  }

  public CameraUpdate lookAtMoveTo(double latitude, double longitude) throws IllegalArgumentException {
    TomTomMapCameraJNI.CameraUpdate_lookAtMoveTo(swigCPtr, this, latitude, longitude);
    return this;
  }

  public CameraUpdate clearLookAt() {
    TomTomMapCameraJNI.CameraUpdate_clearLookAt(swigCPtr, this);
    return this;
  }

  public CameraUpdate offsetBy(int x, int y) {
    TomTomMapCameraJNI.CameraUpdate_offsetBy(swigCPtr, this, x, y);
    return this;
  }

  public CameraUpdate offsetTo(int x, int y) {
    TomTomMapCameraJNI.CameraUpdate_offsetTo(swigCPtr, this, x, y);
    return this;
  }

  public CameraUpdate clearOffset() {
    TomTomMapCameraJNI.CameraUpdate_clearOffset(swigCPtr, this);
    return this;
  }

  public CameraUpdate positionMarkerVerticalOffsetTo(double offset) {
    TomTomMapCameraJNI.CameraUpdate_positionMarkerVerticalOffsetTo(swigCPtr, this, offset);
    return this;
  }

  public CameraUpdate clearPositionMarkerVerticalOffset() {
    TomTomMapCameraJNI.CameraUpdate_clearPositionMarkerVerticalOffset(swigCPtr, this);
    return this;
  }

  public CameraUpdate(CameraUpdate other) {
    // The new wrapper owns the native object that new_CameraUpdate returns. Its ownership is
    // independent of other's flag.
    this(TomTomMapCameraJNI.new_CameraUpdate(CameraUpdate.getCPtr(other), other), true);
  }

}
