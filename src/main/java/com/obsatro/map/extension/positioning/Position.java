/*
 * Wraps a native position holding latitude, longitude, heading and speed, all read through native
 * getters; the Java side keeps only a pointer and an ownership flag. Each public constructor
 * allocates a new native object owned by this wrapper. The three- and four-argument forms may
 * throw IllegalArgumentException from native code. hasSpeed and isValid are also answered
 * natively.
 */
package com.obsatro.map.extension.positioning;

public class Position {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;
  
  /**
   * Passing false wraps a native object without taking it over, so delete then only clears the
   * pointer.
   */
  public Position(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(Position obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  @SuppressWarnings("deprecation")
    protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized, so concurrent delete and finalize calls free the native object at most once.
   * After it runs, the getters pass a zero pointer.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomMapExtensionPositioningJNI.delete_Position(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public Position() {
    this(TomTomMapExtensionPositioningJNI.new_Position__SWIG_0(), true);
  }
  
  public Position(double latitude, double longitude, double heading) throws IllegalArgumentException {
    this(TomTomMapExtensionPositioningJNI.new_Position__SWIG_1(latitude, longitude, heading), true);
  }
  
  public Position(double latitude, double longitude, double heading, double speed) throws IllegalArgumentException {
    this(TomTomMapExtensionPositioningJNI.new_Position__SWIG_2(latitude, longitude, heading, speed), true);
  }
  
  public double getLatitude() {
    return TomTomMapExtensionPositioningJNI.Position_getLatitude(swigCPtr, this);
  }
  
  public double getLongitude() {
    return TomTomMapExtensionPositioningJNI.Position_getLongitude(swigCPtr, this);
  }
  
  public double getHeading() {
    return TomTomMapExtensionPositioningJNI.Position_getHeading(swigCPtr, this);
  }
  
  public double getSpeed() {
    return TomTomMapExtensionPositioningJNI.Position_getSpeed(swigCPtr, this);
  }
  
  public boolean hasSpeed() {
    return TomTomMapExtensionPositioningJNI.Position_hasSpeed(swigCPtr, this);
  }
  
  public boolean isValid() {
    return TomTomMapExtensionPositioningJNI.Position_isValid(swigCPtr, this);
  }
  
}
