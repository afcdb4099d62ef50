// Stand-in for com.obsatro.navkit.map.extension.traffic.TrafficExtension of the native TomTomNavKitMap traffic extension; there is no NavKit traffic feed, it only keeps its state.
package com.obsatro.navkit.map.extension.traffic;

import com.obsatro.navkit.map.InvalidExtensionId;
import com.obsatro.navkit.map.Map;

/**
 * Draws NavKit traffic on a map.
 */
public class TrafficExtension {
  private final String mId;
  private Map mMap;

  private TrafficExtension(Map map, String id) {
    mMap = map;
    mId = id;
  }

  /**
   * @throws InvalidExtensionId when the id is empty.
   * @throws Map.LayerNotFound when there is no map to draw into.
   */
  public static TrafficExtension create(Map map, String id) throws InvalidExtensionId, Map.LayerNotFound {
    if (id == null || id.isEmpty()) {
      throw new InvalidExtensionId("Empty traffic extension id");
    }
    if (Map.getCPtr(map) == 0) {
      throw new Map.LayerNotFound("No map for traffic extension " + id);
    }
    return new TrafficExtension(map, id);
  }

  public void stop() {
    mMap = null;
  }

  public void delete() {
    stop();
  }

  @Override
  public String toString() {
    return "TrafficExtension " + mId + (mMap == null ? " (stopped)" : "");
  }
}
