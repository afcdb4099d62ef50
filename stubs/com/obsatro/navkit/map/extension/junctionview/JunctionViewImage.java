// Stand-in for com.obsatro.navkit.map.extension.junctionview.JunctionViewImage of the native TomTomNavKitMap junction view extension: an encoded image.
package com.obsatro.navkit.map.extension.junctionview;

public class JunctionViewImage {
  private final byte[] mData;

  JunctionViewImage(byte[] data) {
    mData = data;
  }

  /** The encoded image (PNG). */
  public byte[] getData() {
    return mData;
  }
}
