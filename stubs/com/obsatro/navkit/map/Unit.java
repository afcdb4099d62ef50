// Stand-in for the SWIG enum com.obsatro.navkit.map.Unit of the native TomTomNavKitMap library; the tree names no constant, it only passes a Unit on by its swigValue.
package com.obsatro.navkit.map;

public enum Unit {
  ;

  public final int swigValue() {
    return ordinal();
  }
}
