// Stand-in for the SWIG proxy com.obsatro.navkit.map.StyleLayer of the native TomTomNavKitMap library; its visibility is Java state in the TomTomNavKitMapJNI stand-in.
package com.obsatro.navkit.map;

/**
 * A layer of the map style.
 */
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
        TomTomNavKitMapJNI.delete_StyleLayer(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setVisibility(boolean visible) {
    TomTomNavKitMapJNI.StyleLayer_setVisibility(swigCPtr, this, visible);
  }
}
