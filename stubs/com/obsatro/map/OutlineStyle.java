// Stand-in for the SWIG enum com.obsatro.map.OutlineStyle of the native TomTomMap library; the tree names no constant, it only passes values on by swigValue.
package com.obsatro.map;

public enum OutlineStyle {
  ;

  public final int swigValue() {
    return ordinal();
  }

  public static OutlineStyle swigToEnum(int swigValue) {
    for (OutlineStyle value : values()) {
      if (value.swigValue() == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + OutlineStyle.class + " with value " + swigValue);
  }
}
