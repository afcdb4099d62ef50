/*
 * Connects POI marking on a Map to native code. A static factory builds the extension, and callers
 * then set a click listener, change which category ids are visible and read the visible sets back.
 * Visible ids come in two groups, plain and standard, and each group has its own add, remove and
 * get call. Every call passes the native pointer held in swigCPtr.
 */
package com.obsatro.navkit.map.extension.poi;

import com.obsatro.navkit.map.InvalidExtensionId;
import com.obsatro.navkit.map.InvalidUri;
import com.obsatro.navkit.map.Map;

/**
 * PoiExtension class.
 * The PoiExtension instance is used to mark POIs on a map.
 */
public class PoiExtension {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  public PoiExtension(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(PoiExtension obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomNavKitMapExtensionPoiJNI.delete_PoiExtension(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Holds the latest listener passed to setPoiClickListener; a new call replaces it and null
   * clears it. While this extension is reachable, the listener's finalize cannot run and free the
   * native listener that native code still calls.
   */
  private PoiClickListener mPoiClickListener;

  // Keeps a Java reference to the listener handed to native code.
  private long getCPtrAndAddReference(PoiClickListener obj) {
    this.mPoiClickListener = obj;
    return PoiClickListener.getCPtr(obj);
  }

  /**
   * Create a PoiExtension instance with default graphics styling.
   */
  public static PoiExtension createWithDefaultStyle(Map map, String featureSource) throws InvalidUri, Map.LayerNotFound {
    long cPtr = TomTomNavKitMapExtensionPoiJNI.PoiExtension_createWithDefaultStyle(Map.getCPtr(map), map, featureSource);
    // A 0 result from native code gives null instead of a wrapper; a non-zero result is owned and
    // is freed by delete.
    return (cPtr == 0) ? null : new PoiExtension(cPtr, true);
  }

  /**
   * Create a PoiExtension instance with custom graphics styling.
   */
  public static PoiExtension create(Map map, String graphicsstyle) throws InvalidExtensionId, Map.LayerNotFound, IllegalArgumentException {
    long cPtr = TomTomNavKitMapExtensionPoiJNI.PoiExtension_create(Map.getCPtr(map), map, graphicsstyle);
    return (cPtr == 0) ? null : new PoiExtension(cPtr, true);
  }

  /**
   * Stop the PoiExtension from updating.
   */
  public void stop() {
    TomTomNavKitMapExtensionPoiJNI.PoiExtension_stop(swigCPtr, this);
  }

  public void setPoiClickListener(PoiClickListener poiClickListener) {
    // The reference is stored before the native call, so the listener is already held when native
    // code receives its pointer; a null listener sends pointer 0.
    TomTomNavKitMapExtensionPoiJNI.PoiExtension_setPoiClickListener(swigCPtr, this, getCPtrAndAddReference(poiClickListener), poiClickListener);
  }

  public void addVisiblePoiCategories(PoiCategoryIdList poiCategoryIds) {
    TomTomNavKitMapExtensionPoiJNI.PoiExtension_addVisiblePoiCategories(swigCPtr, this, PoiCategoryIdList.getCPtr(poiCategoryIds), poiCategoryIds);
  }

  public void removeVisiblePoiCategories(PoiCategoryIdList poiCategoryIds) {
    TomTomNavKitMapExtensionPoiJNI.PoiExtension_removeVisiblePoiCategories(swigCPtr, this, PoiCategoryIdList.getCPtr(poiCategoryIds), poiCategoryIds);
  }

  public void addVisibleStandardPoiCategories(PoiCategoryIdList poiCategoryIds) {
    TomTomNavKitMapExtensionPoiJNI.PoiExtension_addVisibleStandardPoiCategories(swigCPtr, this, PoiCategoryIdList.getCPtr(poiCategoryIds), poiCategoryIds);
  }

  public void removeVisibleStandardPoiCategories(PoiCategoryIdList poiCategoryIds) {
    TomTomNavKitMapExtensionPoiJNI.PoiExtension_removeVisibleStandardPoiCategories(swigCPtr, this, PoiCategoryIdList.getCPtr(poiCategoryIds), poiCategoryIds);
  }

  public PoiCategoryIdList getVisiblePoiCategoryIds() {
    // Each call returns a new owning wrapper, which the caller frees with delete or leaves to
    // finalize.
    return new PoiCategoryIdList(TomTomNavKitMapExtensionPoiJNI.PoiExtension_getVisiblePoiCategoryIds(swigCPtr, this), true);
  }

  public PoiCategoryIdList getVisibleStandardPoiCategoryIds() {
    return new PoiCategoryIdList(TomTomNavKitMapExtensionPoiJNI.PoiExtension_getVisibleStandardPoiCategoryIds(swigCPtr, this), true);
  }

}
