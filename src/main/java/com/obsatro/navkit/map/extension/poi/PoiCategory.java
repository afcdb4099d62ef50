package com.obsatro.navkit.map.extension.poi;

/**
 * Object which describes a category of a POI.
 */
public class PoiCategory {
  /**
   * Address of the native object. It is zero after delete, or when the wrapper was built on a null
   * pointer.
   */
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  /**
   * Wraps an existing native pointer. cMemoryOwn decides whether delete frees it.
   */
  public PoiCategory(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(PoiCategory obj) {
    // A null wrapper maps to a zero pointer for the native call.
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // The zero check lets delete run twice, from user code and from finalize, without freeing
    // twice.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomNavKitMapExtensionPoiJNI.delete_PoiCategory(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The POI category id.
   * 
   * \return The category id.
   */
  public int getCategoryId() {
    return TomTomNavKitMapExtensionPoiJNI.PoiCategory_getCategoryId(swigCPtr, this);
  }

  /**
   * Check if this category has a standard category id.
   * 
   * \return True if the category has a standard category id.
   */
  public boolean hasStandardCategoryId() {
    return TomTomNavKitMapExtensionPoiJNI.PoiCategory_hasStandardCategoryId(swigCPtr, this);
  }

  /**
   * Get the standard category id.
   * 
   * \return The standard category id.
   */
  public int getStandardCategoryId() throws IllegalStateException {
    return TomTomNavKitMapExtensionPoiJNI.PoiCategory_getStandardCategoryId(swigCPtr, this);
  }

}
