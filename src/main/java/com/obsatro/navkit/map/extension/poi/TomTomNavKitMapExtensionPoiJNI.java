/*
 * Declares the static native entry points that the wrappers in this package call, plus the one
 * callback that native code makes into Java. Each instance method takes the object's raw pointer
 * followed by its Java wrapper, and object arguments also arrive as pointer and wrapper pairs,
 * with 0 standing for null. The static initializer loads the libraries before any of these natives
 * is used.
 */
package com.obsatro.navkit.map.extension.poi;

import com.obsatro.navkit.map.ClickCoordinates;
import com.obsatro.navkit.map.InvalidExtensionId;
import com.obsatro.navkit.map.InvalidUri;
import com.obsatro.navkit.map.Map;

import java.math.BigInteger;

public class TomTomNavKitMapExtensionPoiJNI {
  static {
    try {
      // Loads the GNU C++ runtime before the map library, so the runtime is already present when
      // the map library loads.
      System.loadLibrary("gnustl_shared");
      System.loadLibrary("TomTomNavKitMap");
    }
        catch (UnsatisfiedLinkError e) {
      // Any load failure prints the error and ends the process, so swig_module_init never runs
      // without the libraries.
      System.err.println("Native code library failed to load.\n" + e);
      System.exit(1);
    }
    
    // Runs once when the class loads, after both libraries are in place.
    swig_module_init();
  }

// Called from native code to dispatch a click to the Java listener.
public static boolean SwigDirector_PoiClickListener_onPoiClick(PoiClickListener self, long poiClickEvent ) {
    // The event pointer is wrapped without ownership, so this wrapper never frees the native
    // event. The call runs whatever onPoiClick the listener subclass defines and hands its boolean
    // back to native code.
    return (self.onPoiClick(new PoiClickEvent(poiClickEvent, false)));
}

public final static native long new_PoiClickListener();
public final static native void delete_PoiClickListener(long jarg1);
/**
 * Called from the PoiClickListener constructor with weak_global true, linking the native listener
 * back to its Java object.
 */
public final static native void PoiClickListener_director_connect(PoiClickListener obj, long cptr, boolean mem_own, boolean weak_global);
/**
 * Called with true by swigTakeOwnership and with false by swigReleaseOwnership, matching the
 * swigCMemOwn value that each method sets.
 */
public final static native void PoiClickListener_change_ownership(PoiClickListener obj, long cptr, boolean take_or_release);
public final static native boolean PoiClickListener_onPoiClick(long jarg1, PoiClickListener jarg1_, long jarg2, PoiClickEvent jarg2_);
public final static native long new_PoiClickEvent(long jarg1, ClickCoordinates jarg1_, BigInteger jarg2, long jarg3, PoiCategory jarg3_);
public final static native void delete_PoiClickEvent(long jarg1);
public final static native long PoiClickEvent_clickCoordinates_get(long jarg1, PoiClickEvent jarg1_);
public final static native BigInteger PoiClickEvent_uuid_get(long jarg1, PoiClickEvent jarg1_);
public final static native long PoiClickEvent_poiCategory_get(long jarg1, PoiClickEvent jarg1_);
public final static native void delete_PoiCategory(long jarg1);
public final static native int PoiCategory_getCategoryId(long jarg1, PoiCategory jarg1_);
public final static native boolean PoiCategory_hasStandardCategoryId(long jarg1, PoiCategory jarg1_);
public final static native int PoiCategory_getStandardCategoryId(long jarg1, PoiCategory jarg1_) throws IllegalStateException;
/**
 * Both factories return a native pointer, where 0 means no extension; the declared checked
 * exceptions come from the native side.
 */
public final static native long PoiExtension_createWithDefaultStyle(long jarg1, Map jarg1_, String jarg2) throws InvalidUri, Map.LayerNotFound;
public final static native long PoiExtension_create(long jarg1, Map jarg1_, String jarg2) throws InvalidExtensionId, Map.LayerNotFound, IllegalArgumentException;
public final static native void delete_PoiExtension(long jarg1);
public final static native void PoiExtension_stop(long jarg1, PoiExtension jarg1_);
public final static native void PoiExtension_setPoiClickListener(long jarg1, PoiExtension jarg1_, long jarg2, PoiClickListener jarg2_);
public final static native void PoiExtension_addVisiblePoiCategories(long jarg1, PoiExtension jarg1_, long jarg2, PoiCategoryIdList jarg2_);
public final static native void PoiExtension_removeVisiblePoiCategories(long jarg1, PoiExtension jarg1_, long jarg2, PoiCategoryIdList jarg2_);
public final static native void PoiExtension_addVisibleStandardPoiCategories(long jarg1, PoiExtension jarg1_, long jarg2, PoiCategoryIdList jarg2_);
public final static native void PoiExtension_removeVisibleStandardPoiCategories(long jarg1, PoiExtension jarg1_, long jarg2, PoiCategoryIdList jarg2_);
public final static native long PoiExtension_getVisiblePoiCategoryIds(long jarg1, PoiExtension jarg1_);
public final static native long PoiExtension_getVisibleStandardPoiCategoryIds(long jarg1, PoiExtension jarg1_);
/**
 * _SWIG_0 backs the no-argument constructor, and _SWIG_1 receives the long given to the
 * one-argument constructor.
 */
public final static native long new_PoiCategoryIdList__SWIG_0();
public final static native long new_PoiCategoryIdList__SWIG_1(long jarg1);
public final static native void delete_PoiCategoryIdList(long jarg1);
public final static native long PoiCategoryIdList_size(long jarg1, PoiCategoryIdList jarg1_);
public final static native long PoiCategoryIdList_capacity(long jarg1, PoiCategoryIdList jarg1_);
public final static native void PoiCategoryIdList_reserve(long jarg1, PoiCategoryIdList jarg1_, long jarg2);
public final static native boolean PoiCategoryIdList_isEmpty(long jarg1, PoiCategoryIdList jarg1_);
public final static native void PoiCategoryIdList_clear(long jarg1, PoiCategoryIdList jarg1_);
public final static native void PoiCategoryIdList_add(long jarg1, PoiCategoryIdList jarg1_, int jarg2);
public final static native int PoiCategoryIdList_get(long jarg1, PoiCategoryIdList jarg1_, int jarg2);
public final static native void PoiCategoryIdList_set(long jarg1, PoiCategoryIdList jarg1_, int jarg2, int jarg3);
private final static native void swig_module_init();
}
