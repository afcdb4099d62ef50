/*
 * Wraps a native stack of camera operators, creating operators through factory methods and pushing
 * or removing them. Each pushed operator is also kept in mCameraOperatorList, so it stays strongly
 * reachable. Its finalizer therefore cannot free native memory while the native stack may still
 * use it. Factories return owning wrappers, or null when native code returns handle 0.
 */
package com.obsatro.map.camera;

import com.obsatro.map.InvalidExtensionId;

import java.util.ArrayList;
import java.util.List;

public class CameraOperatorStack {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  /**
   * Holds one entry per push, duplicates included. List.remove drops only the first entry equal to
   * the operator being removed.
   */
  private final List<CameraOperator> mCameraOperatorList = new ArrayList<CameraOperator>();

  public CameraOperatorStack(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CameraOperatorStack obj) {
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
        TomTomMapCameraJNI.delete_CameraOperatorStack(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The reference is stored before the native push, so the operator is already held when native
   * code starts using it.
   */
  public void pushCameraOperator(final CameraOperator cameraOperator) {
    // Preserve a Java reference to the operator.
    mCameraOperatorList.add(cameraOperator);

    // Push the operator.
    doPushCameraOperator(cameraOperator);
  }

  /**
   * The native removal runs first, so the Java reference outlives native use. In the opposite
   * order the operator could be finalized and freed while the native stack still holds it.
   */
  public void removeCameraOperator(final CameraOperator cameraOperator) {
    // Remove the operator.
    doRemoveCameraOperator(cameraOperator);

    // Remove the Java reference to the operator.
    mCameraOperatorList.remove(cameraOperator);
  }

  private void doPushCameraOperator(CameraOperator cameraOperator) {
    TomTomMapCameraJNI.CameraOperatorStack_doPushCameraOperator(swigCPtr, this, CameraOperator.getCPtr(cameraOperator), cameraOperator);
  }

  private void doRemoveCameraOperator(CameraOperator cameraOperator) {
    TomTomMapCameraJNI.CameraOperatorStack_doRemoveCameraOperator(swigCPtr, this, CameraOperator.getCPtr(cameraOperator), cameraOperator);
  }

  public CameraOperator createDirectionUpFollowCameraOperator() {
    long cPtr = TomTomMapCameraJNI.CameraOperatorStack_createDirectionUpFollowCameraOperator(swigCPtr, this);
    // Like the other factories here, this wrapper owns its native operator (true) and frees it
    // on delete() or finalization.
    return (cPtr == 0) ? null : new CameraOperator(cPtr, true);
  }

  public CameraOperator createNorthUpFollowCameraOperator() {
    long cPtr = TomTomMapCameraJNI.CameraOperatorStack_createNorthUpFollowCameraOperator(swigCPtr, this);
    return (cPtr == 0) ? null : new CameraOperator(cPtr, true);
  }

  public CameraOperator createFollowRouteCameraOperator() {
    // This no-argument overload has no extensionId. The other overload passes one and declares
    // InvalidExtensionId.
    long cPtr = TomTomMapCameraJNI.CameraOperatorStack_createFollowRouteCameraOperator__SWIG_0(swigCPtr, this);
    return (cPtr == 0) ? null : new CameraOperator(cPtr, true);
  }

  public CameraOperator createFollowRouteCameraOperator(String extensionId) throws InvalidExtensionId {
    long cPtr = TomTomMapCameraJNI.CameraOperatorStack_createFollowRouteCameraOperator__SWIG_1(swigCPtr, this, extensionId);
    return (cPtr == 0) ? null : new CameraOperator(cPtr, true);
  }

  public OverviewCameraOperator createOverviewCameraOperator() {
    long cPtr = TomTomMapCameraJNI.CameraOperatorStack_createOverviewCameraOperator(swigCPtr, this);
    // Returns the OverviewCameraOperator type, still as an owning wrapper.
    return (cPtr == 0) ? null : new OverviewCameraOperator(cPtr, true);
  }

}
