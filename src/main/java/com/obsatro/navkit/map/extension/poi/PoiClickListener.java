package com.obsatro.navkit.map.extension.poi;

/**
 * PoiClickListener class.
 * 
 * <br>Code sample illustrating how to create a poi click listener:<br>
 * <pre>
 * /// Listen for Poi clicks.
 * private class PoiClickHandler extends PoiClickListener {
 *   public boolean onPoiClick(PoiClickEvent poiClickEvent) {
 *     PoiCategory poiCategory = poiClickEvent.getPoiCategory();
 *
 *     // Do something with the info from the clicked POI.
 *     ClickCoordinates clickCoordinates = poiClickEvent.getClickCoordinates();
 *
 *     return true;
 *   }
 * }
 * 
 * /// ...
 * 
 * PoiClickListener poiClickListener = new PoiClickHandler();
 * mPoiExtension.setPoiClickListener(poiClickListener);
 *
 * /// ...
 * 
 * poiClickListener.delete();
 * </pre>
 */
public class PoiClickListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  public PoiClickListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(PoiClickListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomNavKitMapExtensionPoiJNI.delete_PoiClickListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Clears ownership before delete, so the native object is only unlinked and never freed a second
   * time.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * After this, delete on this wrapper no longer frees the native listener.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    TomTomNavKitMapExtensionPoiJNI.PoiClickListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    TomTomNavKitMapExtensionPoiJNI.PoiClickListener_change_ownership(this, swigCPtr, true);
  }

  /**
   * Called when a Poi on the map has been clicked.
   */
  public boolean onPoiClick(PoiClickEvent poiClickEvent) {
    // Calls the native base implementation. Subclasses override this to receive clicks.
    return TomTomNavKitMapExtensionPoiJNI.PoiClickListener_onPoiClick(swigCPtr, this, PoiClickEvent.getCPtr(poiClickEvent), poiClickEvent);
  }

  public PoiClickListener() {
    this(TomTomNavKitMapExtensionPoiJNI.new_PoiClickListener(), true);
    // Links native callbacks to this object so an overriding onPoiClick receives clicks. A weak
    // global reference is requested, so Java code must keep this object reachable.
    TomTomNavKitMapExtensionPoiJNI.PoiClickListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
