/*
 * Wraps a native integer point and gives it value equality: equals and hashCode both read x and y
 * through native calls, so equal coordinates give equal hashes.
 */
package com.obsatro.map;

public class Point {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Point(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Point obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomMapJNI.delete_Point(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  // Value equality based on the coordinates.
  public boolean equals(Object o) {
    boolean equal = false;
    if(o instanceof Point) {
      Point p = (Point)o;
      equal = (getX() == p.getX() && getY() == p.getY());
    }
    return equal;
  }

  public int hashCode() {
    // Puts y in the high bits and x in the low bits; x=3, y=1 gives 3 ^ 65536 = 65539.
    return getX() ^ (getY() << 16);
  }

  /**
   * auto_delete goes to the native constructor; the Java proxy is still marked as owner.
   */
  public Point(boolean auto_delete) {
    this(TomTomMapJNI.new_Point__SWIG_0(auto_delete), true);
  }

  public Point() {
    this(TomTomMapJNI.new_Point__SWIG_1(), true);
  }

  public Point(int x, int y) {
    this(TomTomMapJNI.new_Point__SWIG_2(x, y), true);
  }

  public int getX() {
    return TomTomMapJNI.Point_getX(swigCPtr, this);
  }

  public int getY() {
    return TomTomMapJNI.Point_getY(swigCPtr, this);
  }

  public boolean isValid() {
    return TomTomMapJNI.Point_isValid(swigCPtr, this);
  }

}
