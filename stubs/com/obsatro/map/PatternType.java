// Stand-in for the SWIG enum com.obsatro.map.PatternType of the native TomTomMap library; the tree names no constant, it only passes values on by swigValue.
package com.obsatro.map;

public enum PatternType {
  ;

  public final int swigValue() {
    return ordinal();
  }

  public static PatternType swigToEnum(int swigValue) {
    for (PatternType value : values()) {
      if (value.swigValue() == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + PatternType.class + " with value " + swigValue);
  }
}
