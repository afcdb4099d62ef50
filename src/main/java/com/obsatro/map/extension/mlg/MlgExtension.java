/*
 * Wraps a native MlgExtension object through a raw pointer held in a long. The static create
 * overloads ask native code to build one for a Map and return null when it hands back a zero
 * pointer. stop forwards to the native object, and delete or finalization releases it once.
 * Instances made by create own their native memory.
 */
package com.obsatro.map.extension.mlg;

import com.obsatro.map.InvalidExtensionId;
import com.obsatro.map.Map;

public class MlgExtension {
  /**
   * True when this wrapper must free the native object; it is cleared before the native delete so
   * a second delete cannot free it again.
   */
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;
  
  public MlgExtension(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(MlgExtension obj) {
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
        TomTomMapExtensionMlgJNI.delete_MlgExtension(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public static MlgExtension create(Map map, String csName, int port) {
    long cPtr = TomTomMapExtensionMlgJNI.MlgExtension_create__SWIG_0(Map.getCPtr(map), map, csName, port);
    return (cPtr == 0) ? null : new MlgExtension(cPtr, true);
  }
  
  public static MlgExtension create(Map map, String commandline) throws InvalidExtensionId, java.lang.IllegalArgumentException {
    long cPtr = TomTomMapExtensionMlgJNI.MlgExtension_create__SWIG_1(Map.getCPtr(map), map, commandline);
    return (cPtr == 0) ? null : new MlgExtension(cPtr, true);
  }
  
  public void stop() {
    TomTomMapExtensionMlgJNI.MlgExtension_stop(swigCPtr, this);
  }
  
}
