/*
 * Declares the native entry points behind MlgExtension, MlgRoutePropertiesController and
 * MlgVisibilityChangeListener. Instance calls take the native address followed by the Java
 * wrapper, and object arguments travel as address plus object. Create calls return an address, and
 * the wrappers map 0 to null. The static initializer loads the native libraries and initializes
 * the module the first time this class is used, before any native call can run.
 */
package com.obsatro.navkit.map.extension.mlg;

import com.obsatro.navkit.map.Color;
import com.obsatro.navkit.map.InvalidExtensionId;
import com.obsatro.navkit.map.InvalidUri;
import com.obsatro.navkit.map.Map;

import java.math.BigInteger;

public class TomTomNavKitMapExtensionMlgJNI {
  public final static native void delete_MlgExtension(long jarg1);
  public final static native long MlgExtension_createWithDefaultStyle(long jarg1, Map jarg1_, String jarg2) throws InvalidUri, Map.LayerNotFound;
  public final static native long MlgExtension_create(long jarg1, Map jarg1_, String jarg2) throws InvalidExtensionId, Map.LayerNotFound, IllegalArgumentException;
  public final static native void MlgExtension_doRegisterMlgVisibilityChangeListener(long jarg1, MlgExtension jarg1_, long jarg2, MlgVisibilityChangeListener jarg2_);
  public final static native void MlgExtension_doUnregisterMlgVisibilityChangeListener(long jarg1, MlgExtension jarg1_, long jarg2, MlgVisibilityChangeListener jarg2_);
  public final static native void MlgExtension_enable(long jarg1, MlgExtension jarg1_);
  public final static native void MlgExtension_disable(long jarg1, MlgExtension jarg1_);
  public final static native boolean MlgExtension_isVisible(long jarg1, MlgExtension jarg1_);
  public final static native void MlgExtension_hideCurrent(long jarg1, MlgExtension jarg1_);
  public final static native void MlgExtension_stop(long jarg1, MlgExtension jarg1_);
  public final static native long MlgExtension_getRouteProperties(long jarg1, MlgExtension jarg1_, BigInteger jarg2);
  public final static native void delete_MlgVisibilityChangeListener(long jarg1);
  public final static native void MlgVisibilityChangeListener_director_connect(MlgVisibilityChangeListener obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void MlgVisibilityChangeListener_change_ownership(MlgVisibilityChangeListener obj, long cptr, boolean take_or_release);
  public final static native void MlgVisibilityChangeListener_onMlgVisible(long jarg1, MlgVisibilityChangeListener jarg1_);
  public final static native void MlgVisibilityChangeListener_onMlgNotVisible(long jarg1, MlgVisibilityChangeListener jarg1_);
  public final static native long new_MlgVisibilityChangeListener();
  public final static native void delete_MlgRoutePropertiesController(long jarg1);
  public final static native BigInteger MlgRoutePropertiesController_getRouteId(long jarg1, MlgRoutePropertiesController jarg1_);
  public final static native void MlgRoutePropertiesController_setVisible(long jarg1, MlgRoutePropertiesController jarg1_, boolean jarg2);
  public final static native void MlgRoutePropertiesController_setColor(long jarg1, MlgRoutePropertiesController jarg1_, long jarg2, Color jarg2_);
  public final static native void MlgRoutePropertiesController_resetProperties(long jarg1, MlgRoutePropertiesController jarg1_);

  /**
   * Native code calls this with the Java listener, and the virtual call runs a subclass override
   * of onMlgVisible if one exists.
   */
  public static void SwigDirector_MlgVisibilityChangeListener_onMlgVisible(MlgVisibilityChangeListener jself) {
    jself.onMlgVisible();
  }

  /**
   * Same dispatch as above for the not-visible event.
   */
  public static void SwigDirector_MlgVisibilityChangeListener_onMlgNotVisible(MlgVisibilityChangeListener jself) {
    jself.onMlgNotVisible();
  }

  private final static native void swig_module_init();
  static {
    // Both libraries must load before swig_module_init runs, since the native methods are resolved
    // from them.
    try {

      // Loaded before the map library.
      System.loadLibrary("gnustl_shared");

      System.loadLibrary("TomTomNavKitMap");

    } catch (UnsatisfiedLinkError e) {
      // A load failure prints the error and ends the whole process with status 1 rather than
      // leaving the class unusable.
      System.err.println("Native code library failed to load.\n" + e);
      System.exit(1);
    }
// Runs only after both libraries loaded, because a load failure exits first.
swig_module_init();
  }

}
