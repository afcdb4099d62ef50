// Stand-in for com.obsatro.navkit.map.extension.positioning.PositioningExtension of the native TomTomNavKitMap positioning extension; there is no NavKit position source, it only keeps its running state.
package com.obsatro.navkit.map.extension.positioning;

import com.obsatro.navkit.map.InvalidExtensionId;
import com.obsatro.navkit.map.MapHolder;

/**
 * Shows the NavKit position on the map of a MapHolder.
 */
public class PositioningExtension {
  private final String mId;
  private MapHolder mMapHolder;

  private PositioningExtension(MapHolder mapHolder, String id) {
    mMapHolder = mapHolder;
    mId = id;
  }

  /**
   * @throws InvalidExtensionId when the id is empty.
   * @throws MapHolder.MapHolderEmpty when the holder has been deleted.
   */
  public static PositioningExtension create(MapHolder mapHolder, String id) throws InvalidExtensionId, MapHolder.MapHolderEmpty {
    if (id == null || id.isEmpty()) {
      throw new InvalidExtensionId("Empty positioning extension id");
    }
    if (MapHolder.getCPtr(mapHolder) == 0) {
      throw new MapHolder.MapHolderEmpty("No map holder for positioning extension " + id);
    }
    return new PositioningExtension(mapHolder, id);
  }

  /** Stops following the position; the extension cannot be restarted. */
  public void stop() {
    mMapHolder = null;
  }

  public void delete() {
    stop();
  }

  @Override
  public String toString() {
    return "PositioningExtension " + mId + (mMapHolder == null ? " (stopped)" : "");
  }
}
