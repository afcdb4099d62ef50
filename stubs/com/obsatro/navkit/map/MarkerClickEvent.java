// Stand-in for the SWIG proxy com.obsatro.navkit.map.MarkerClickEvent of the native TomTomNavKitMap library; only the handle form the click events and listeners use.
package com.obsatro.navkit.map;

public class MarkerClickEvent {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public MarkerClickEvent(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(MarkerClickEvent obj) {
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
        TomTomNavKitMapJNI.delete_MarkerClickEvent(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
