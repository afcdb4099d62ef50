// Stand-in for the SWIG exception com.obsatro.map.InvalidExtensionId of the native TomTomMap library; its natives are the TomTomMapJNI ones in the tree (the TomTomMap library is not available).
package com.obsatro.map;

public class InvalidExtensionId extends java.lang.Exception {
  public InvalidExtensionId(String msg) {
    super(msg);
  }
}
