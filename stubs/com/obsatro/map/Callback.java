// Stand-in for the SWIG proxy com.obsatro.map.Callback of the native TomTomMap library; its natives are the TomTomMapJNI ones in the tree (the TomTomMap library is not available).
package com.obsatro.map;

public class Callback {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public Callback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Callback obj) {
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
        TomTomMapJNI.delete_Callback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Callback() {
    this(TomTomMapJNI.new_Callback(), true);
    TomTomMapJNI.Callback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void doCallback() {
    TomTomMapJNI.Callback_doCallback(swigCPtr, this);
  }
}
