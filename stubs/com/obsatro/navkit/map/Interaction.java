// Stand-in for the SWIG proxy com.obsatro.navkit.map.Interaction of the native TomTomNavKitMap library; touch input moves the camera of the Java map state in the TomTomNavKitMapJNI stand-in.
package com.obsatro.navkit.map;

/**
 * Touch input for the map, in surface pixels.
 */
public class Interaction {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Interaction(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Interaction obj) {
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
        TomTomNavKitMapJNI.delete_Interaction(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void tap(Point point) {
    TomTomNavKitMapJNI.Interaction_tap(swigCPtr, this, Point.getCPtr(point), point);
  }

  public void longPress(Point point) {
    TomTomNavKitMapJNI.Interaction_longPress(swigCPtr, this, Point.getCPtr(point), point);
  }

  public void longPressRelease(Point point) {
    TomTomNavKitMapJNI.Interaction_longPressRelease(swigCPtr, this, Point.getCPtr(point), point);
  }

  public void panBegin(Point point) {
    TomTomNavKitMapJNI.Interaction_panBegin(swigCPtr, this, Point.getCPtr(point), point);
  }

  /** The offset is measured from the point given to panBegin. */
  public void panUpdate(Point offset) {
    TomTomNavKitMapJNI.Interaction_panUpdate(swigCPtr, this, Point.getCPtr(offset), offset);
  }

  public void panEnd(Point velocity) {
    TomTomNavKitMapJNI.Interaction_panEnd(swigCPtr, this, Point.getCPtr(velocity), velocity);
  }

  public void pinchBegin(Point centre) {
    TomTomNavKitMapJNI.Interaction_pinchBegin(swigCPtr, this, Point.getCPtr(centre), centre);
  }

  /** The scale factor is relative to the start of the pinch. */
  public void pinchUpdate(Point centre, float scaleFactor) {
    TomTomNavKitMapJNI.Interaction_pinchUpdate(swigCPtr, this, Point.getCPtr(centre), centre, scaleFactor);
  }

  public void pinchEnd(float velocity) {
    TomTomNavKitMapJNI.Interaction_pinchEnd(swigCPtr, this, velocity);
  }
}
