// Stand-in for the SWIG exception com.obsatro.navkit.map.InvalidEnvironment of the native TomTomNavKitMap library.
package com.obsatro.navkit.map;

public class InvalidEnvironment extends Exception {
  public InvalidEnvironment(String message) {
    super(message);
  }
}
