// Stand-in for the SWIG enum com.obsatro.map.PatternRepeat of the native TomTomMap library; the tree names no constant, it only passes values on by swigValue.
package com.obsatro.map;

public enum PatternRepeat {
  ;

  public final int swigValue() {
    return ordinal();
  }

  public static PatternRepeat swigToEnum(int swigValue) {
    for (PatternRepeat value : values()) {
      if (value.swigValue() == swigValue) {
        return value;
      }
    }
    throw new IllegalArgumentException("No enum " + PatternRepeat.class + " with value " + swigValue);
  }
}
