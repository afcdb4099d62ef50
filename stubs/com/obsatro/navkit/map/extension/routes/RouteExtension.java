// Stand-in for com.obsatro.navkit.map.extension.routes.RouteExtension of the native TomTomNavKitMap route extension; there are no NavKit routes, it only keeps its state.
package com.obsatro.navkit.map.extension.routes;

import com.obsatro.navkit.map.InvalidExtensionId;
import com.obsatro.navkit.map.Map;

/**
 * Draws the NavKit routes on a map.
 */
public class RouteExtension {
  /** Which routes are shown. */
  public enum Policy {
    kAutomatic
  }

  private final String mId;
  private Map mMap;
  private boolean mEnabled;
  private Policy mPolicy;

  private RouteExtension(Map map, String id) {
    mMap = map;
    mId = id;
  }

  /**
   * @throws InvalidExtensionId when the id is empty.
   * @throws Map.LayerNotFound when there is no map to draw into.
   */
  public static RouteExtension create(Map map, String id) throws InvalidExtensionId, Map.LayerNotFound {
    if (id == null || id.isEmpty()) {
      throw new InvalidExtensionId("Empty route extension id");
    }
    if (Map.getCPtr(map) == 0) {
      throw new Map.LayerNotFound("No map for route extension " + id);
    }
    return new RouteExtension(map, id);
  }

  public void enable() {
    mEnabled = mMap != null;
  }

  public void setPolicy(Policy policy) {
    mPolicy = policy;
  }

  public void stop() {
    mEnabled = false;
    mMap = null;
  }

  public void delete() {
    stop();
  }

  @Override
  public String toString() {
    return "RouteExtension " + mId + " enabled=" + mEnabled + " policy=" + mPolicy;
  }
}
