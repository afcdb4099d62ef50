/*
 * Wraps a native style layer handle and forwards three visibility operations to native code:
 * setting a value, resetting it, and reading whether the layer is visible. Handle ownership and
 * release follow the shared delete() pattern.
 */
package com.obsatro.map;

public class StyleLayer {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public StyleLayer(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(StyleLayer obj) {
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
        TomTomMapJNI.delete_StyleLayer(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setVisibility(boolean visibile) {
    TomTomMapJNI.StyleLayer_setVisibility(swigCPtr, this, visibile);
  }

  public void resetVisibility() {
    TomTomMapJNI.StyleLayer_resetVisibility(swigCPtr, this);
  }

  public boolean isVisible() {
    // Reads the state from native code on every call; the Java side caches nothing.
    return TomTomMapJNI.StyleLayer_isVisible(swigCPtr, this);
  }

}
