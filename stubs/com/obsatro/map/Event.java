// Stand-in for the SWIG proxy com.obsatro.map.Event of the native TomTomMap library; its natives are the TomTomMapJNI ones in the tree (the TomTomMap library is not available).
package com.obsatro.map;

public class Event {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Event(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Event obj) {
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
        TomTomMapJNI.delete_Event(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
