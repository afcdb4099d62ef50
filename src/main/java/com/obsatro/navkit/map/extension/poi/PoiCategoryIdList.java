/*
 * Wraps a native list of integer category ids reached through a raw pointer, and each method
 * forwards that pointer to a static native call. A wrapper built by either public constructor owns
 * its list and frees it in delete, which finalize also calls as a fallback.
 */
package com.obsatro.navkit.map.extension.poi;

/**
 * List of POI category ids.
 */
public class PoiCategoryIdList {
  /**
   * Address of the native list; it becomes 0 after delete, and getCPtr returns 0 for a null
   * wrapper.
   */
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  public PoiCategoryIdList(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(PoiCategoryIdList obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }

  /**
   * Clearing the ownership flag before the native free and then zeroing the pointer makes any
   * second call, from finalize or another thread, do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomNavKitMapExtensionPoiJNI.delete_PoiCategoryIdList(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Both public constructors pass true, so these wrappers free their native lists themselves.
   */
  public PoiCategoryIdList() {
    this(TomTomNavKitMapExtensionPoiJNI.new_PoiCategoryIdList__SWIG_0(), true);
  }

  public PoiCategoryIdList(long n) {
    this(TomTomNavKitMapExtensionPoiJNI.new_PoiCategoryIdList__SWIG_1(n), true);
  }

  public long size() {
    return TomTomNavKitMapExtensionPoiJNI.PoiCategoryIdList_size(swigCPtr, this);
  }

  public long capacity() {
    return TomTomNavKitMapExtensionPoiJNI.PoiCategoryIdList_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    TomTomNavKitMapExtensionPoiJNI.PoiCategoryIdList_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return TomTomNavKitMapExtensionPoiJNI.PoiCategoryIdList_isEmpty(swigCPtr, this);
  }

  public void clear() {
    TomTomNavKitMapExtensionPoiJNI.PoiCategoryIdList_clear(swigCPtr, this);
  }

  public void add(int x) {
    TomTomNavKitMapExtensionPoiJNI.PoiCategoryIdList_add(swigCPtr, this, x);
  }

  public int get(int i) {
    return TomTomNavKitMapExtensionPoiJNI.PoiCategoryIdList_get(swigCPtr, this, i);
  }

  public void set(int i, int val) {
    TomTomNavKitMapExtensionPoiJNI.PoiCategoryIdList_set(swigCPtr, this, i, val);
  }

}
