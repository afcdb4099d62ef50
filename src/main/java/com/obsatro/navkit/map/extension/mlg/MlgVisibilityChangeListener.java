/*
 * Listener whose onMlgVisible and onMlgNotVisible subclasses can override. The no-argument
 * constructor creates a native counterpart and connects it to this object, so native events reach
 * the Java overrides through the JNI class's SwigDirector methods. swigCMemOwn decides whether
 * delete frees that native object.
 */
package com.obsatro.navkit.map.extension.mlg;

public class MlgVisibilityChangeListener {
  protected transient boolean swigCMemOwn;

  private transient long swigCPtr;

  public MlgVisibilityChangeListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(MlgVisibilityChangeListener obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomNavKitMapExtensionMlgJNI.delete_MlgVisibilityChangeListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Ownership is cleared first, so delete only drops the address and frees nothing.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * After release, delete and finalize leave the native object alive; swigTakeOwnership reverses
   * this.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    TomTomNavKitMapExtensionMlgJNI.MlgVisibilityChangeListener_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    TomTomNavKitMapExtensionMlgJNI.MlgVisibilityChangeListener_change_ownership(this, swigCPtr, true);
  }

  public void onMlgVisible() {
    TomTomNavKitMapExtensionMlgJNI.MlgVisibilityChangeListener_onMlgVisible(swigCPtr, this);
  }

  public void onMlgNotVisible() {
    TomTomNavKitMapExtensionMlgJNI.MlgVisibilityChangeListener_onMlgNotVisible(swigCPtr, this);
  }

  public MlgVisibilityChangeListener() {
    this(TomTomNavKitMapExtensionMlgJNI.new_MlgVisibilityChangeListener(), true);
    // Connects the native object to this wrapper, passing the current ownership flag and true for
    // weak_global.
    TomTomNavKitMapExtensionMlgJNI.MlgVisibilityChangeListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }
}
