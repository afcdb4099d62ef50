/*
 * An integer x/y point backed by a native object, which also keeps a validity flag on the native
 * side. equals and hashCode read the coordinates through native getters, so each comparison costs
 * bridge calls.
 */
package com.obsatro.navkit.map;

public class Point {  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Point(long cPtr, boolean cMemoryOwn) {
swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

    public static long getCPtr(Point obj) {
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
        TomTomNavKitMapJNI.delete_Point(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Compares only x and y. Two points with the same coordinates are equal even when their isValid
   * results differ.
   */
  public boolean equals(Object obj) {
    boolean isPoint = obj instanceof Point;
    if (isPoint) {
      Point point = (Point)obj;
      return getX() == point.getX() && getY() == point.getY();
    }
    else
      return false;
  }

  
public int hashCode() {
  // For example, x 3 and y 2 give 3 ^ 131072 = 131075. It uses the same values as equals, so equal
  // points hash alike.
  return getX() ^ (getY() << 16);
}

  
public  Point(boolean valid) {
    this(TomTomNavKitMapJNI.new_Point__SWIG_0(valid), true);  }

  
public  Point() {
    this(TomTomNavKitMapJNI.new_Point__SWIG_1(), true);  }

  
public  Point(int x, int y) {
    this(TomTomNavKitMapJNI.new_Point__SWIG_2(x, y), true);  }

  
public int getX() {
    return TomTomNavKitMapJNI.Point_getX(swigCPtr, this);  }

  
public int getY() {
    return TomTomNavKitMapJNI.Point_getY(swigCPtr, this);  }

  
public  boolean isValid() {
    return TomTomNavKitMapJNI.Point_isValid(swigCPtr, this);  }

  }
