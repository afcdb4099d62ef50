// Stand-in for the SWIG exception com.obsatro.map.InvalidEnvironment of the native TomTomMap library; its natives are the TomTomMapJNI ones in the tree (the TomTomMap library is not available).
package com.obsatro.map;

public class InvalidEnvironment extends java.lang.Exception {
  public InvalidEnvironment(String msg) {
    super(msg);
  }
}
