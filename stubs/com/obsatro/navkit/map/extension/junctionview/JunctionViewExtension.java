// Stand-in for com.obsatro.navkit.map.extension.junctionview.JunctionViewExtension of the native TomTomNavKitMap junction view extension; without NavKit guidance there is never a junction to show.
package com.obsatro.navkit.map.extension.junctionview;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies junction view images for the next junction on the route.
 */
public class JunctionViewExtension {
  private final List<JunctionViewChangeListener> mListeners = new ArrayList<JunctionViewChangeListener>();
  private JunctionViewDisplayMode mDisplayMode = JunctionViewDisplayMode.kDay;
  private final JunctionViewImageSet mImages = new JunctionViewImageSet(null, null, null);

  public void doRegisterJunctionViewChangeListener(JunctionViewChangeListener listener) {
    if (!mListeners.contains(listener)) {
      mListeners.add(listener);
    }
  }

  public void doUnregisterJunctionViewChangeListener(JunctionViewChangeListener listener) {
    mListeners.remove(listener);
  }

  /** Changing the mode changes the images, so the listeners are told. */
  public void setJunctionViewDisplayMode(JunctionViewDisplayMode displayMode) {
    if (displayMode != mDisplayMode) {
      mDisplayMode = displayMode;
      for (JunctionViewChangeListener listener : new ArrayList<JunctionViewChangeListener>(mListeners)) {
        listener.onJunctionViewChanged();
      }
    }
  }

  /** The images of the current junction, an empty set when there is none. */
  public JunctionViewImageSet getJunctionViewImages() {
    return mImages;
  }
}
