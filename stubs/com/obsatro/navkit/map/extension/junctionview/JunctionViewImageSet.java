// Stand-in for com.obsatro.navkit.map.extension.junctionview.JunctionViewImageSet of the native TomTomNavKitMap junction view extension.
package com.obsatro.navkit.map.extension.junctionview;

/**
 * The images making up one junction view; any of them may be absent.
 */
public class JunctionViewImageSet {
  private final JunctionViewImage mBackground;
  private final JunctionViewImage mManeuver;
  private final JunctionViewImage mSignpost;

  JunctionViewImageSet(JunctionViewImage background, JunctionViewImage maneuver, JunctionViewImage signpost) {
    mBackground = background;
    mManeuver = maneuver;
    mSignpost = signpost;
  }

  /** Number of images present. */
  public long getSize() {
    return (mBackground != null ? 1 : 0) + (mManeuver != null ? 1 : 0) + (mSignpost != null ? 1 : 0);
  }

  public JunctionViewImage getBackgroundImage() {
    return mBackground;
  }

  public JunctionViewImage getManeuverImage() {
    return mManeuver;
  }

  public JunctionViewImage getSignpostImage() {
    return mSignpost;
  }
}
