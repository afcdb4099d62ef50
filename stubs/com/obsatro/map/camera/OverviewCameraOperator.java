// Stand-in for the SWIG proxy com.obsatro.map.camera.OverviewCameraOperator of the native TomTomMap library; its natives are in the Java TomTomMapCameraJNI stand-in.
package com.obsatro.map.camera;

public class OverviewCameraOperator extends CameraOperator {
  public OverviewCameraOperator(long cPtr, boolean cMemoryOwn) {
    super(cPtr, cMemoryOwn);
  }
}
