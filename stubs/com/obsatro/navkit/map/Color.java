// Stand-in for the SWIG proxy com.obsatro.navkit.map.Color of the native TomTomNavKitMap library; its state lives in the Java TomTomNavKitMapJNI stand-in.
package com.obsatro.navkit.map;

/**
 * An RGBA colour with float components from 0 to 1.
 */
public class Color {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Color(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Color obj) {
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
        TomTomNavKitMapJNI.delete_Color(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Color(float red, float green, float blue, float alpha) {
    this(TomTomNavKitMapJNI.new_Color(red, green, blue, alpha), true);
  }

  public void setAlpha(float alpha) {
    TomTomNavKitMapJNI.Color_setAlpha(swigCPtr, this, alpha);
  }
}
