// Stand-in for the SWIG enum com.obsatro.map.PatternUnit of the native TomTomMap library; the tree names no constant, it only passes values on by swigValue.
package com.obsatro.map;

public enum PatternUnit {
  ;

  public final int swigValue() {
    return ordinal();
  }
}
