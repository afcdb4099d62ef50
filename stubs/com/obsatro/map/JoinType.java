// Stand-in for the SWIG enum com.obsatro.map.JoinType of the native TomTomMap library; the tree names no constant, it only passes values on by swigValue.
package com.obsatro.map;

public enum JoinType {
  ;

  public final int swigValue() {
    return ordinal();
  }

  public static JoinType swigToEnum(int swigValue) {
    for (JoinType value : values()) {
      if (value.swigValue() == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + JoinType.class + " with value " + swigValue);
  }
}
