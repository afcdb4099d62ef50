// Stand-in for the SWIG proxy com.obsatro.map.extension.positioning.PositioningExtension of the native TomTomMap library; its natives are the TomTomMapExtensionPositioningJNI ones in the tree.
package com.obsatro.map.extension.positioning;

public class PositioningExtension {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public PositioningExtension(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(PositioningExtension obj) {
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
        TomTomMapExtensionPositioningJNI.delete_PositioningExtension(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
}
