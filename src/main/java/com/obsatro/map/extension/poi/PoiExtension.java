/*
 * Java wrappers over native PoiExtension objects. create builds a native extension for a Map and
 * passes a ReadyListener whose native peer is connected back to the Java object, so native code
 * can call onPoiExtensionReady on it. getRootCategory then returns the category tree and may throw
 * PoiExtensionNotReady. Each wrapper keeps a native pointer and an ownership flag. delete frees
 * the native object only when it is owned, and zeroes the pointer so repeat calls do nothing.
 */
package com.obsatro.map.extension.poi;

import com.obsatro.map.InvalidExtensionId;
import com.obsatro.map.Map;

public class PoiExtension {
  public static class PoiExtensionNotReady extends Exception {
    protected void finalize() {
      delete();
    }
    
    /**
     * This exception has no native pointer of its own, so there is nothing to release.
     */
    public synchronized void delete() {
    }
    
    public PoiExtensionNotReady(String message) {
      super(message);
    }
    
  }
  
  public static class ReadyListener {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;
    
    public ReadyListener(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }
    
    public static long getCPtr(ReadyListener obj) {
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
          TomTomMapExtensionPoiJNI.delete_PoiExtension_ReadyListener(swigCPtr);
        }
        swigCPtr = 0;
      }
    }
    
    /**
     * Ownership is dropped before delete, so the pointer is cleared without calling the native
     * destructor.
     */
    protected void swigDirectorDisconnect() {
      swigCMemOwn = false;
      delete();
    }
    
    /**
     * Hands freeing to native code: a later delete only clears the pointer, and swigTakeOwnership
     * reverses this.
     */
    public void swigReleaseOwnership() {
      swigCMemOwn = false;
      TomTomMapExtensionPoiJNI.PoiExtension_ReadyListener_change_ownership(this, swigCPtr, false);
    }
    
    public void swigTakeOwnership() {
      swigCMemOwn = true;
      TomTomMapExtensionPoiJNI.PoiExtension_ReadyListener_change_ownership(this, swigCPtr, true);
    }
    
    public void onPoiExtensionReady() {
      TomTomMapExtensionPoiJNI.PoiExtension_ReadyListener_onPoiExtensionReady(swigCPtr, this);
    }
    
    /**
     * Allocates a native listener owned by this object, then connects it back to this Java
     * instance with weak_global set true, so native calls reach Java overrides of
     * onPoiExtensionReady.
     */
    public ReadyListener() {
      this(TomTomMapExtensionPoiJNI.new_PoiExtension_ReadyListener(), true);
      TomTomMapExtensionPoiJNI.PoiExtension_ReadyListener_director_connect(this, swigCPtr, swigCMemOwn, true);
    }
    
  }
  
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;
  
  public PoiExtension(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(PoiExtension obj) {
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
        TomTomMapExtensionPoiJNI.delete_PoiExtension(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public static PoiExtension create(Map map, String csName, int port, ReadyListener readyListener) {
    // A null readyListener reaches native code as a zero pointer through getCPtr.
    long cPtr = TomTomMapExtensionPoiJNI.PoiExtension_create__SWIG_0(Map.getCPtr(map), map, csName, port, ReadyListener.getCPtr(readyListener), readyListener);
    return (cPtr == 0) ? null : new PoiExtension(cPtr, true);
  }
  
  public static PoiExtension create(Map map, ReadyListener readyListener, String sourceLayerCommandLine) throws InvalidExtensionId, Map.LayerNotFound, java.lang.IllegalArgumentException {
    long cPtr = TomTomMapExtensionPoiJNI.PoiExtension_create__SWIG_1(Map.getCPtr(map), map, ReadyListener.getCPtr(readyListener), readyListener, sourceLayerCommandLine);
    return (cPtr == 0) ? null : new PoiExtension(cPtr, true);
  }
  
  public PoiCategory getRootCategory() throws PoiExtensionNotReady {
    // The category is wrapped with ownership false, so deleting this wrapper does not free the
    // native category.
    return new PoiCategory(TomTomMapExtensionPoiJNI.PoiExtension_getRootCategory(swigCPtr, this), false);
  }
  
  public void stop() {
    TomTomMapExtensionPoiJNI.PoiExtension_stop(swigCPtr, this);
  }
  
}
