/*
 * Declares the native entry points for POI category lists, categories, extensions and ready
 * listeners, and loads the native library once when the class initializes. Wrapper classes call
 * these statics with both the raw pointer and the Java object, and the pointer selects the native
 * object. The SwigDirector method runs the other way: native code calls it to reach a Java
 * listener.
 */
package com.obsatro.map.extension.poi;

import com.obsatro.map.InvalidExtensionId;
import com.obsatro.map.Map;

public class TomTomMapExtensionPoiJNI {
  static {
    // If loading fails, the error is printed and the process exits with status 1, so no native
    // method is reached without the library.
    try {
      System.loadLibrary("TomTomMap");
    }
    catch (UnsatisfiedLinkError e) {
      System.err.println("Native code library failed to load.\n" + e);
      
      System.exit(1);
    }
    
    // Must run after loadLibrary, because it is itself a native method.
    swig_module_init();
  }
  
  // Called from native code to dispatch to the Java listener.
  public static void SwigDirector_PoiExtension_ReadyListener_onPoiExtensionReady(PoiExtension.ReadyListener self) {
    // The call dispatches virtually, so a Java subclass's override runs. The base method would
    // call back into native code.
    self.onPoiExtensionReady();
  }
  
    /**
     * List methods take the list pointer first. get returns an element pointer for the caller to
     * wrap. Index arguments are int, while size and capacity are long.
     */
    public final static native void PoiCategoryList_add(long jarg1, PoiCategoryList jarg1_, long jarg2, PoiCategory jarg2_);
  public final static native long PoiCategoryList_capacity(long jarg1, PoiCategoryList jarg1_);
  public final static native void PoiCategoryList_clear(long jarg1, PoiCategoryList jarg1_);
  public final static native boolean PoiCategoryList_isEmpty(long jarg1, PoiCategoryList jarg1_);
  public final static native long PoiCategoryList_size(long jarg1, PoiCategoryList jarg1_);
  public final static native void PoiCategoryList_reserve(long jarg1, PoiCategoryList jarg1_, long jarg2);
  public final static native long PoiCategoryList_get(long jarg1, PoiCategoryList jarg1_, int jarg2);
  public final static native void PoiCategoryList_set(long jarg1, PoiCategoryList jarg1_, int jarg2, long jarg3, PoiCategory jarg3_);
  public final static native long new_PoiCategoryList__SWIG_0();
  public final static native long new_PoiCategoryList__SWIG_1(long jarg1);
  public final static native void delete_PoiCategoryList(long jarg1);
  
    public final static native boolean PoiCategory_isEnabled(long jarg1, PoiCategory jarg1_);
  public final static native void PoiCategory_setEnabled(long jarg1, PoiCategory jarg1_, boolean jarg2);
  public final static native String PoiCategory_getName(long jarg1, PoiCategory jarg1_);
  public final static native long PoiCategory_getParent(long jarg1, PoiCategory jarg1_);
  public final static native long PoiCategory_getChildren(long jarg1, PoiCategory jarg1_);
  public final static native void delete_PoiCategory(long jarg1);
  
    /**
     * The _SWIG_0 and _SWIG_1 suffixes select the two create overloads, and the callers turn a
     * returned 0 into null.
     */
    public final static native long PoiExtension_create__SWIG_0(long jarg1, Map jarg1_, String jarg2, int jarg3, long jarg4, PoiExtension.ReadyListener jarg4_);
  public final static native long PoiExtension_create__SWIG_1(long jarg1, Map jarg1_, long jarg2, PoiExtension.ReadyListener jarg2_, String jarg3) throws InvalidExtensionId, Map.LayerNotFound, IllegalArgumentException;
  public final static native long PoiExtension_getRootCategory(long jarg1, PoiExtension jarg1_) throws PoiExtension.PoiExtensionNotReady;
  public final static native void PoiExtension_stop(long jarg1, PoiExtension jarg1_);
  public final static native void delete_PoiExtension(long jarg1);
  
    public final static native void PoiExtension_ReadyListener_onPoiExtensionReady(long jarg1, PoiExtension.ReadyListener jarg1_);
  public final static native long new_PoiExtension_ReadyListener();
  public final static native void delete_PoiExtension_ReadyListener(long jarg1);
  /**
   * The listener constructor passes its own ownership flag as mem_own and true as weak_global.
   */
  public final static native void PoiExtension_ReadyListener_director_connect(PoiExtension.ReadyListener obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void PoiExtension_ReadyListener_change_ownership(PoiExtension.ReadyListener obj, long cptr, boolean take_or_release);
  
    public final static native void delete_PoiExtension_PoiExtensionNotReady(long jarg1);
  
  private final static native void swig_module_init();
}
