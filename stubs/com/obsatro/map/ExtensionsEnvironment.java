// Stand-in for the SWIG proxy com.obsatro.map.ExtensionsEnvironment of the native TomTomMap library; its natives are the TomTomMapJNI ones in the tree (the TomTomMap library is not available).
package com.obsatro.map;

public class ExtensionsEnvironment {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public ExtensionsEnvironment(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(ExtensionsEnvironment obj) {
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
        TomTomMapJNI.delete_ExtensionsEnvironment(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static class TooManyExtensionIdleEvents extends java.lang.Exception {
    public TooManyExtensionIdleEvents(String msg) {
      super(msg);
    }
  }
}
