// Stand-in for com.obsatro.navkit.map.extension.junctionview.sdk.JunctionImageViewListener of the TomTom NavKit map SDK.
package com.obsatro.navkit.map.extension.junctionview.sdk;

/**
 * Told when a JunctionImageView changes its image.
 */
public interface JunctionImageViewListener {
  void onJunctionImageViewChanged(boolean isValidImage);
}
