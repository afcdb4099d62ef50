// Stand-in for com.obsatro.map.camera.TomTomMapCameraJNI, the JNI entry points of the camera module of the native TomTomMap library (not available): camera properties, updates and operator stacks are kept as Java state under handles.
package com.obsatro.map.camera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The native side of the camera proxies. A camera update records each kind of change (look-at,
 * offset, marker offset, rotation, tilt, zoom) once; setting a change replaces the earlier one of
 * its kind and clearing removes it.
 */
public class TomTomMapCameraJNI {

  /** Scale factor of one zoom-in step: the scale halves. */
  private static final double ZOOM_IN_SCALE_FACTOR = 0.5;
  /** Scale factor of one zoom-out step: the scale doubles. */
  private static final double ZOOM_OUT_SCALE_FACTOR = 2.0;
  /** A new camera shows the whole world. */
  private static final double DEFAULT_SCALE = 2.0E8;

  /** A native object: its members by name. */
  private static final class Native extends HashMap<String, Object> {
    final String type;

    Native(String type) {
      this.type = type;
    }
  }

  private static final Map<Long, Native> sHandles = new ConcurrentHashMap<Long, Native>();
  private static final AtomicLong sNextHandle = new AtomicLong(1);

  private static long handle(Native object) {
    final long handle = sNextHandle.getAndIncrement();
    sHandles.put(handle, object);
    return handle;
  }

  private static Native object(long handle) {
    final Native object = (handle == 0) ? null : sHandles.get(handle);
    if (object == null) {
      throw new NullPointerException("No camera object for handle " + handle);
    }
    return object;
  }

  private static void release(long handle) {
    sHandles.remove(handle);
  }

  private static Native create(String type, Object... members) {
    final Native object = new Native(type);
    for (int i = 0; i + 1 < members.length; i += 2) {
      object.put((String) members[i], members[i + 1]);
    }
    return object;
  }

  private static Native copy(Native original) {
    final Native copy = new Native(original.type);
    copy.putAll(original);
    return copy;
  }

  @SuppressWarnings("unchecked")
  private static List<Object> list(Native object, String key) {
    List<Object> list = (List<Object>) object.get(key);
    if (list == null) {
      list = new ArrayList<Object>();
      object.put(key, list);
    }
    return list;
  }

  private static double number(Native object, String key, double defaultValue) {
    final Object value = object.get(key);
    return (value instanceof Number) ? ((Number) value).doubleValue() : defaultValue;
  }

  /** Removes every recorded change of the kind. */
  private static void clear(Native update, String kind) {
    final String prefix = kind.toLowerCase();
    for (String key : new ArrayList<String>(update.keySet())) {
      if (key.toLowerCase().startsWith(prefix)) {
        update.remove(key);
      }
    }
  }

  public static void CameraListener_change_ownership(CameraListener jarg0, long jarg1, boolean jarg2) {
    object(jarg1).put("javaOwned", jarg2);
  }

  public static void CameraListener_director_connect(CameraListener jarg0, long jarg1, boolean jarg2, boolean jarg3) {
    object(jarg1).put("director", jarg0);
  }

  public static void CameraListener_onCameraPropertiesChange(long jarg0, CameraListener jarg1, long jarg2, Camera jarg3) {
    // The base listener ignores camera changes; a Java subclass overrides the method.
  }

  public static void CameraListener_onCameraPropertiesSignificantChange(long jarg0, CameraListener jarg1, long jarg2, Camera jarg3) {
    // The base listener ignores camera changes; a Java subclass overrides the method.
  }

  public static void CameraListener_onCameraPropertiesSteady(long jarg0, CameraListener jarg1, long jarg2, Camera jarg3) {
    // The base listener ignores camera changes; a Java subclass overrides the method.
  }

  public static long CameraOperatorStack_createDirectionUpFollowCameraOperator(long jarg0, CameraOperatorStack jarg1) {
    return handle(create("DirectionUpFollowCameraOperator", "stack", object(jarg0)));
  }

  public static long CameraOperatorStack_createFollowRouteCameraOperator__SWIG_0(long jarg0, CameraOperatorStack jarg1) {
    return handle(create("FollowRouteCameraOperator", "stack", object(jarg0)));
  }

  public static long CameraOperatorStack_createFollowRouteCameraOperator__SWIG_1(long jarg0, CameraOperatorStack jarg1, String jarg2) {
    return handle(create("FollowRouteCameraOperator", "stack", object(jarg0), "extensionId", jarg2));
  }

  public static long CameraOperatorStack_createNorthUpFollowCameraOperator(long jarg0, CameraOperatorStack jarg1) {
    return handle(create("NorthUpFollowCameraOperator", "stack", object(jarg0)));
  }

  public static long CameraOperatorStack_createOverviewCameraOperator(long jarg0, CameraOperatorStack jarg1) {
    return handle(create("OverviewCameraOperator", "stack", object(jarg0)));
  }

  public static void CameraOperatorStack_doPushCameraOperator(long jarg0, CameraOperatorStack jarg1, long jarg2, CameraOperator jarg3) {
    list(object(jarg0), "operators").add(object(jarg2));
  }

  public static void CameraOperatorStack_doRemoveCameraOperator(long jarg0, CameraOperatorStack jarg1, long jarg2, CameraOperator jarg3) {
    list(object(jarg0), "operators").remove(object(jarg2));
  }

  public static int CameraProperties_getFollowPositionMode(long jarg0, CameraProperties jarg1) {
    return (int) number(object(jarg0), "followPositionMode", 0);
  }

  public static double CameraProperties_getHeading(long jarg0, CameraProperties jarg1) {
    return number(object(jarg0), "heading", 0);
  }

  public static double CameraProperties_getLookAtLatitude(long jarg0, CameraProperties jarg1) {
    return number(object(jarg0), "lookAtLatitude", 0);
  }

  public static double CameraProperties_getLookAtLongitude(long jarg0, CameraProperties jarg1) {
    return number(object(jarg0), "lookAtLongitude", 0);
  }

  public static double CameraProperties_getPositionMarkerVerticalOffset(long jarg0, CameraProperties jarg1) {
    return number(object(jarg0), "positionMarkerVerticalOffset", 0);
  }

  public static double CameraProperties_getScale(long jarg0, CameraProperties jarg1) {
    return number(object(jarg0), "scale", DEFAULT_SCALE);
  }

  public static double CameraProperties_getTilt(long jarg0, CameraProperties jarg1) {
    return number(object(jarg0), "tilt", 0);
  }

  public static int CameraProperties_getXOffset(long jarg0, CameraProperties jarg1) {
    return (int) number(object(jarg0), "xOffset", 0);
  }

  public static int CameraProperties_getYOffset(long jarg0, CameraProperties jarg1) {
    return (int) number(object(jarg0), "yOffset", 0);
  }

  public static void CameraProperties_setFollowPositionMode(long jarg0, CameraProperties jarg1, int jarg2) {
    object(jarg0).put("followPositionMode", jarg2);
  }

  public static void CameraProperties_setHeading(long jarg0, CameraProperties jarg1, double jarg2) {
    object(jarg0).put("heading", jarg2);
  }

  public static void CameraProperties_setLookAtLatitudeLongitude(long jarg0, CameraProperties jarg1, double jarg2, double jarg3) {
    if (jarg2 < -90 || jarg2 > 90 || jarg3 < -180 || jarg3 > 180) {
      throw new IllegalArgumentException("Invalid look-at " + jarg2 + ", " + jarg3);
    }
    object(jarg0).put("lookAtLatitude", jarg2);
    object(jarg0).put("lookAtLongitude", jarg3);
  }

  public static void CameraProperties_setOffset(long jarg0, CameraProperties jarg1, int jarg2, int jarg3) {
    object(jarg0).put("xOffset", jarg2);
    object(jarg0).put("yOffset", jarg3);
  }

  public static void CameraProperties_setPositionMarkerVerticalOffset(long jarg0, CameraProperties jarg1, double jarg2) {
    object(jarg0).put("positionMarkerVerticalOffset", jarg2);
  }

  public static void CameraProperties_setScale(long jarg0, CameraProperties jarg1, double jarg2) {
    object(jarg0).put("scale", jarg2);
  }

  public static void CameraProperties_setTilt(long jarg0, CameraProperties jarg1, double jarg2) {
    object(jarg0).put("tilt", jarg2);
  }

  public static void CameraUpdate_clearLookAt(long jarg0, CameraUpdate jarg1) {
    clear(object(jarg0), "lookAt");
  }

  public static void CameraUpdate_clearOffset(long jarg0, CameraUpdate jarg1) {
    clear(object(jarg0), "offset");
  }

  public static void CameraUpdate_clearPositionMarkerVerticalOffset(long jarg0, CameraUpdate jarg1) {
    clear(object(jarg0), "positionMarkerVerticalOffset");
  }

  public static void CameraUpdate_clearRotate(long jarg0, CameraUpdate jarg1) {
    clear(object(jarg0), "rotate");
  }

  public static void CameraUpdate_clearTilt(long jarg0, CameraUpdate jarg1) {
    clear(object(jarg0), "tilt");
  }

  public static void CameraUpdate_clearZoom(long jarg0, CameraUpdate jarg1) {
    clear(object(jarg0), "zoom");
  }

  public static double CameraUpdate_getZoomInScaleFactor() {
    return ZOOM_IN_SCALE_FACTOR;
  }

  public static double CameraUpdate_getZoomOutScaleFactor() {
    return ZOOM_OUT_SCALE_FACTOR;
  }

  public static void CameraUpdate_lookAtMoveBy(long jarg0, CameraUpdate jarg1, double jarg2, double jarg3) {
    clear(object(jarg0), "lookAt");
    object(jarg0).put("lookAtMoveBy", new Object[] {jarg2, jarg3});
  }

  public static void CameraUpdate_lookAtMoveTo(long jarg0, CameraUpdate jarg1, double jarg2, double jarg3) {
    clear(object(jarg0), "lookAt");
    object(jarg0).put("lookAtMoveTo", new Object[] {jarg2, jarg3});
  }

  public static void CameraUpdate_offsetBy(long jarg0, CameraUpdate jarg1, int jarg2, int jarg3) {
    clear(object(jarg0), "offset");
    object(jarg0).put("offsetBy", new Object[] {jarg2, jarg3});
  }

  public static void CameraUpdate_offsetTo(long jarg0, CameraUpdate jarg1, int jarg2, int jarg3) {
    clear(object(jarg0), "offset");
    object(jarg0).put("offsetTo", new Object[] {jarg2, jarg3});
  }

  public static void CameraUpdate_positionMarkerVerticalOffsetTo(long jarg0, CameraUpdate jarg1, double jarg2) {
    clear(object(jarg0), "positionMarkerVerticalOffset");
    object(jarg0).put("positionMarkerVerticalOffsetTo", new Object[] {jarg2});
  }

  public static void CameraUpdate_rotateBy(long jarg0, CameraUpdate jarg1, double jarg2) {
    clear(object(jarg0), "rotate");
    object(jarg0).put("rotateBy", new Object[] {jarg2});
  }

  public static void CameraUpdate_rotateTo(long jarg0, CameraUpdate jarg1, double jarg2) {
    clear(object(jarg0), "rotate");
    object(jarg0).put("rotateTo", new Object[] {jarg2});
  }

  public static void CameraUpdate_tiltBy(long jarg0, CameraUpdate jarg1, double jarg2) {
    clear(object(jarg0), "tilt");
    object(jarg0).put("tiltBy", new Object[] {jarg2});
  }

  public static void CameraUpdate_tiltTo(long jarg0, CameraUpdate jarg1, double jarg2) {
    clear(object(jarg0), "tilt");
    object(jarg0).put("tiltTo", new Object[] {jarg2});
  }

  public static void CameraUpdate_zoomBy(long jarg0, CameraUpdate jarg1, double jarg2) {
    clear(object(jarg0), "zoom");
    object(jarg0).put("zoomBy", new Object[] {jarg2});
  }

  public static void CameraUpdate_zoomIn(long jarg0, CameraUpdate jarg1) {
    clear(object(jarg0), "zoom");
    object(jarg0).put("zoomBy", new Object[] {ZOOM_IN_SCALE_FACTOR});
  }

  public static void CameraUpdate_zoomOut(long jarg0, CameraUpdate jarg1) {
    clear(object(jarg0), "zoom");
    object(jarg0).put("zoomBy", new Object[] {ZOOM_OUT_SCALE_FACTOR});
  }

  public static void CameraUpdate_zoomTo(long jarg0, CameraUpdate jarg1, double jarg2) {
    clear(object(jarg0), "zoom");
    object(jarg0).put("zoomTo", new Object[] {jarg2});
  }

  public static void delete_Camera(long jarg0) {
    release(jarg0);
  }

  public static void delete_CameraListener(long jarg0) {
    release(jarg0);
  }

  public static void delete_CameraOperator(long jarg0) {
    release(jarg0);
  }

  public static void delete_CameraOperatorStack(long jarg0) {
    release(jarg0);
  }

  public static void delete_CameraProperties(long jarg0) {
    release(jarg0);
  }

  public static void delete_CameraUpdate(long jarg0) {
    release(jarg0);
  }

  public static long new_CameraListener() {
    return handle(new Native("CameraListener"));
  }

  public static long new_CameraProperties() {
    return handle(new Native("CameraProperties"));
  }

  public static long new_CameraUpdate(long jarg0, CameraUpdate jarg1) {
    return handle(copy(object(jarg0)));
  }
}
