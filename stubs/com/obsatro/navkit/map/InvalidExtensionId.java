// Stand-in for the SWIG exception com.obsatro.navkit.map.InvalidExtensionId of the native TomTomNavKitMap library.
package com.obsatro.navkit.map;

public class InvalidExtensionId extends Exception {
  public InvalidExtensionId(String message) {
    super(message);
  }
}
