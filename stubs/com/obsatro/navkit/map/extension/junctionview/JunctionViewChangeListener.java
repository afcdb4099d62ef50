// Stand-in for the SWIG director com.obsatro.navkit.map.extension.junctionview.JunctionViewChangeListener of the native TomTomNavKitMap junction view extension.
package com.obsatro.navkit.map.extension.junctionview;

/**
 * Told when the junction view images change.
 */
public abstract class JunctionViewChangeListener {
  public abstract void onJunctionViewChanged();
}
