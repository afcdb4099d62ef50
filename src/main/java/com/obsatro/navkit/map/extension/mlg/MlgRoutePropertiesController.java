/*
 * Wraps a native route-properties object held by its address in swigCPtr; each method forwards
 * that address and this wrapper to a native call. Instances come from
 * MlgExtension.getRouteProperties, which creates them with ownership set, so delete then frees the
 * native object.
 */
package com.obsatro.navkit.map.extension.mlg;

import com.obsatro.navkit.map.Color;

import java.math.BigInteger;

public class MlgRoutePropertiesController {
  protected transient boolean swigCMemOwn;

  private transient long swigCPtr;

  public MlgRoutePropertiesController(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(MlgRoutePropertiesController obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the native free and the address is zeroed after it, so a later
   * delete or finalize frees nothing twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomNavKitMapExtensionMlgJNI.delete_MlgRoutePropertiesController(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public BigInteger getRouteId() {
    return TomTomNavKitMapExtensionMlgJNI.MlgRoutePropertiesController_getRouteId(swigCPtr, this);
  }

  public void setVisible(boolean visible) {
    TomTomNavKitMapExtensionMlgJNI.MlgRoutePropertiesController_setVisible(
      swigCPtr, this, visible);
  }

  public void setColor(Color color) {
    // The color goes over as its native address together with the Color object.
    TomTomNavKitMapExtensionMlgJNI.MlgRoutePropertiesController_setColor(
      swigCPtr, this, Color.getCPtr(color), color);
  }

  public void resetProperties() {
    TomTomNavKitMapExtensionMlgJNI.MlgRoutePropertiesController_resetProperties(swigCPtr, this);
  }

}
