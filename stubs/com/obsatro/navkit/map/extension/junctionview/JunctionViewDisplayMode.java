// Stand-in for the SWIG enum com.obsatro.navkit.map.extension.junctionview.JunctionViewDisplayMode of the native TomTomNavKitMap junction view extension.
package com.obsatro.navkit.map.extension.junctionview;

public enum JunctionViewDisplayMode {
  kDay
}
