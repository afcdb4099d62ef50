/*
 * Declares native entry points for positions, driving contexts, the positioning extension,
 * driving-context providers and their sinks, and change listeners, and loads the native library
 * when the class initializes. Java wrapper methods call these with a pointer and the Java object.
 * The two SwigDirector methods run the other way: native code calls them to hand data to Java
 * overrides, and each wraps the native pointers it receives in non-owning Java objects.
 */
package com.obsatro.map.extension.positioning;

import com.obsatro.map.InvalidExtensionId;
import com.obsatro.map.MapHolder;

public class TomTomMapExtensionPositioningJNI {
  static {
    try {
      // This is the same library the POI bindings load. A load failure prints the error and exits
      // with status 1.
      System.loadLibrary("TomTomMap");
    }
    catch (UnsatisfiedLinkError e) {
      System.err.println("Native code library failed to load.\n" + e);
      
      System.exit(1);
    }
    
    swig_module_init();
  }
  
  // Called from native code; a null sink pointer is passed on as null.
  public static void SwigDirector_DrivingContextProvider_setDrivingContextSink(DrivingContextProvider self, long cptr) {
    // The sink is wrapped with ownership false, so deleting the wrapper never frees the native
    // sink.
    self.setDrivingContextSink((cptr == 0) ? null : new DrivingContextProvider.DrivingContextSink(cptr, false));
  }
  
    
  public final static native void DrivingContextProvider_DrivingContextSink_onDrivingContextChange(long jarg1, DrivingContextProvider.DrivingContextSink jarg1_, long jarg2, DrivingContext jarg2_, long jarg3);
  
    public final static native double Position_getLatitude(long jarg1, Position jarg1_);
  public final static native double Position_getLongitude(long jarg1, Position jarg1_);
  public final static native double Position_getHeading(long jarg1, Position jarg1_);
  public final static native double Position_getSpeed(long jarg1, Position jarg1_);
  public final static native boolean Position_hasSpeed(long jarg1, Position jarg1_);
  public final static native boolean Position_isValid(long jarg1, Position jarg1_);
  public final static native long new_Position__SWIG_0();
  /**
   * Only the three- and four-argument Position constructors declare IllegalArgumentException.
   */
  public final static native long new_Position__SWIG_1(double jarg1, double jarg2, double jarg3) throws IllegalArgumentException;
  public final static native long new_Position__SWIG_2(double jarg1, double jarg2, double jarg3, double jarg4) throws IllegalArgumentException;
  public final static native void delete_Position(long jarg1);
  
    public final static native long DrivingContext_getPosition(long jarg1, DrivingContext jarg1_);
  public final static native String DrivingContext_getRoadClass(long jarg1, DrivingContext jarg1_);
  public final static native long new_DrivingContext__SWIG_0();
  /**
   * The Position is passed as both pointer and object, in the same way receiver arguments are
   * passed elsewhere.
   */
  public final static native long new_DrivingContext__SWIG_1(long jarg1, Position jarg1_, String jarg2);
  public final static native void delete_DrivingContext(long jarg1);
  
    /**
     * These create overloads take a MapHolder rather than a Map. Only the form taking a single
     * string declares exceptions.
     */
    public final static native long PositioningExtension_create__SWIG_0(long jarg1, MapHolder jarg1_, String jarg2, int jarg3);
  public final static native long PositioningExtension_create__SWIG_1(long jarg1, MapHolder jarg1_, String jarg2) throws InvalidExtensionId, IllegalArgumentException;
  public final static native void PositioningExtension_stop(long jarg1, PositioningExtension jarg1_);
  public final static native void delete_PositioningExtension(long jarg1);
  
    public final static native void DrivingContextProvider_setDrivingContextSink(long jarg1, DrivingContextProvider jarg1_, long jarg2, DrivingContextProvider.DrivingContextSink jarg2_);
  public final static native long new_DrivingContextProvider();
  public final static native void delete_DrivingContextProvider(long jarg1);
  public final static native void DrivingContextProvider_change_ownership(DrivingContextProvider obj, long cptr, boolean take_or_release);
  /**
   * director_connect binds a native peer to its Java object, and change_ownership switches which
   * side frees it.
   */
  public final static native void DrivingContextProvider_director_connect(DrivingContextProvider obj, long cptr, boolean mem_own, boolean weak_global);
  
    public final static native void delete_DrivingContextProvider_DrivingContextSink(long jarg1);
  
  // Called from native code to dispatch to the Java listener.
  public static void SwigDirector_DrivingContextChangeListener_onDrivingContextChange(DrivingContextChangeListener self, long cptr, long arg) {
    // The context is wrapped as non-owning, so the Java wrapper never deletes it; arg is forwarded
    // unchanged.
    self.onDrivingContextChange(new DrivingContext(cptr, false), arg);
  }
  
    public final static native void DrivingContextChangeListener_onDrivingContextChange(long jarg1, DrivingContextChangeListener jarg1_, long jarg2, DrivingContext jarg2_, long jarg3);
  public final static native long new_DrivingContextChangeListener();
  public final static native void delete_DrivingContextChangeListener(long jarg1);
  public final static native void DrivingContextChangeListener_director_connect(DrivingContextChangeListener obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void DrivingContextChangeListener_change_ownership(DrivingContextChangeListener obj, long cptr, boolean take_or_release);
  
  /**
   * Called once from the static initializer, after the library has loaded.
   */
  private final static native void swig_module_init();
}
