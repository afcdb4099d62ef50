// Stand-in for the SWIG exception com.obsatro.navkit.map.InvalidUri of the native TomTomNavKitMap library.
package com.obsatro.navkit.map;

public class InvalidUri extends Exception {
  public InvalidUri(String message) {
    super(message);
  }
}
