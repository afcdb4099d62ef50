// Stand-in for the SWIG enum com.obsatro.map.CapType of the native TomTomMap library; the tree names no constant, it only passes values on by swigValue.
package com.obsatro.map;

public enum CapType {
  ;

  public final int swigValue() {
    return ordinal();
  }

  public static CapType swigToEnum(int swigValue) {
    for (CapType value : values()) {
      if (value.swigValue() == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + CapType.class + " with value " + swigValue);
  }
}
