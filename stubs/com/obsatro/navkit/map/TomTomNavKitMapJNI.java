// Stand-in for com.obsatro.navkit.map.TomTomNavKitMapJNI, the JNI entry points of the native TomTomNavKitMap library (not available): every native object is kept as Java state under a handle and nothing is rendered.
package com.obsatro.navkit.map;

import android.content.res.AssetManager;

import com.obsatro.navkit.map.camera.Camera;
import com.obsatro.navkit.map.camera.CameraProperties;
import com.obsatro.navkit.map.camera.CameraUpdate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The native side of the navkit map proxies. A handle names one native object; several handles
 * may name the same object, like copies of a shared pointer, and deleting a handle drops only
 * that handle. Map geometry uses a flat projection around the camera's look-at point, with the
 * scale read as 1:scale on a screen of the environment's dpi.
 */
public class TomTomNavKitMapJNI {

  private static final double METERS_PER_DEGREE = 111320.0;
  private static final double METERS_PER_INCH = 0.0254;
  private static final double DEFAULT_LINE_WIDTH = 1.0;
  private static final double DEFAULT_LINE_OFFSET = 0.0;
  private static final double DEFAULT_OUTLINE_WIDTH = 0.0;
  /** A new camera shows the whole world from above 0,0. */
  private static final double INITIAL_SCALE = 2.0E8;
  private static final int FOLLOW_DISABLED = CameraProperties.FollowPositionMode.kDisabled.swigValue();
  private static final int FOLLOW_LOOK_AT_AND_HEADING = CameraProperties.FollowPositionMode.kLookAtAndHeading.swigValue();

  /** A native object: its members by name. */
  private static final class NativeObject extends HashMap<String, Object> {
    private static final AtomicLong sNextId = new AtomicLong(1);
    final String type;
    final long id = sNextId.getAndIncrement();

    NativeObject(String type) {
      this.type = type;
    }
  }

  private static final java.util.Map<Long, NativeObject> sHandles = new ConcurrentHashMap<Long, NativeObject>();
  private static final AtomicLong sNextHandle = new AtomicLong(1);
  private static AssetManager sAssetManager;

  private static long handle(NativeObject object) {
    final long handle = sNextHandle.getAndIncrement();
    sHandles.put(handle, object);
    return handle;
  }

  private static NativeObject object(long handle) {
    final NativeObject object = (handle == 0) ? null : sHandles.get(handle);
    if (object == null) {
      throw new NullPointerException("No native object for handle " + handle);
    }
    return object;
  }

  private static void release(long handle) {
    sHandles.remove(handle);
  }

  private static NativeObject create(String type, Object... members) {
    final NativeObject object = new NativeObject(type);
    for (int i = 0; i + 1 < members.length; i += 2) {
      object.put((String) members[i], members[i + 1]);
    }
    return object;
  }

  /** A member-by-member copy of the object behind the handle, as a value type is copied. */
  private static NativeObject copy(long handle) {
    return copy(object(handle));
  }

  private static NativeObject copy(NativeObject original) {
    final NativeObject copy = new NativeObject(original.type);
    copy.putAll(original);
    return copy;
  }

  @SuppressWarnings("unchecked")
  private static List<Object> list(NativeObject object, String key) {
    List<Object> list = (List<Object>) object.get(key);
    if (list == null) {
      list = new ArrayList<Object>();
      object.put(key, list);
    }
    return list;
  }

  private static double number(NativeObject object, String key, double defaultValue) {
    final Object value = object.get(key);
    return (value instanceof Number) ? ((Number) value).doubleValue() : defaultValue;
  }

  private static NativeObject member(NativeObject object, String key) {
    return (NativeObject) object.get(key);
  }

  /** A handle kept in the owner for a member that proxies wrap without owning it. */
  private static long memberHandle(NativeObject owner, String key) {
    final String handleKey = key + "Handle";
    Long handle = (Long) owner.get(handleKey);
    if (handle == null) {
      handle = handle(member(owner, key));
      owner.put(handleKey, handle);
    }
    return handle;
  }

  public static void nativeSetAssetManager(AssetManager assetManager) {
    sAssetManager = assetManager;
  }

  // Colour, coordinate and point values

  public static long new_Color(float red, float green, float blue, float alpha) {
    return handle(create("Color", "red", red, "green", green, "blue", blue, "alpha", alpha));
  }

  public static void Color_setAlpha(long jarg0, Color jarg1, float alpha) {
    object(jarg0).put("alpha", alpha);
  }

  public static void delete_Color(long jarg0) {
    release(jarg0);
  }

  private static String colorString(NativeObject color) {
    return (color == null) ? "none"
        : "rgba(" + color.get("red") + "," + color.get("green") + "," + color.get("blue") + "," + color.get("alpha") + ")";
  }

  public static long new_Coordinate(double latitude, double longitude) {
    return handle(coordinate(latitude, longitude));
  }

  private static NativeObject coordinate(double latitude, double longitude) {
    return create("Coordinate", "latitude", latitude, "longitude", longitude);
  }

  public static double Coordinate_getLatitude(long jarg0, Coordinate jarg1) {
    return number(object(jarg0), "latitude", Double.NaN);
  }

  public static double Coordinate_getLongitude(long jarg0, Coordinate jarg1) {
    return number(object(jarg0), "longitude", Double.NaN);
  }

  public static void delete_Coordinate(long jarg0) {
    release(jarg0);
  }

  public static long new_CoordinateVector() {
    return handle(create("CoordinateVector"));
  }

  public static void CoordinateVector_add(long jarg0, CoordinateVector jarg1, long jarg2, Coordinate jarg3) {
    list(object(jarg0), "items").add(copy(jarg2));
  }

  public static void delete_CoordinateVector(long jarg0) {
    release(jarg0);
  }

  public static long CoordinateRegion_getNorthEast(long jarg0, CoordinateRegion jarg1) {
    return handle(copy(member(object(jarg0), "northEast")));
  }

  public static long CoordinateRegion_getSouthWest(long jarg0, CoordinateRegion jarg1) {
    return handle(copy(member(object(jarg0), "southWest")));
  }

  public static void delete_CoordinateRegion(long jarg0) {
    release(jarg0);
  }

  /** A default point is (0,0) and invalid. */
  public static long new_Point__SWIG_0(boolean valid) {
    return handle(create("Point", "x", 0, "y", 0, "valid", valid));
  }

  public static long new_Point__SWIG_1() {
    return new_Point__SWIG_0(false);
  }

  public static long new_Point__SWIG_2(int x, int y) {
    return handle(create("Point", "x", x, "y", y, "valid", true));
  }

  public static int Point_getX(long jarg0, Point jarg1) {
    return (Integer) object(jarg0).get("x");
  }

  public static int Point_getY(long jarg0, Point jarg1) {
    return (Integer) object(jarg0).get("y");
  }

  public static boolean Point_isValid(long jarg0, Point jarg1) {
    return (Boolean) object(jarg0).get("valid");
  }

  public static void delete_Point(long jarg0) {
    release(jarg0);
  }

  public static void delete_ClickCoordinates(long jarg0) {
    release(jarg0);
  }

  public static void delete_MarkerClickEvent(long jarg0) {
    release(jarg0);
  }

  // Builders

  public static long new_LineBuilder() {
    return handle(create("LineBuilder"));
  }

  public static double LineBuilder_kDefaultWidth_get() {
    return DEFAULT_LINE_WIDTH;
  }

  public static double LineBuilder_kDefaultOffset_get() {
    return DEFAULT_LINE_OFFSET;
  }

  public static double LineBuilder_kDefaultOutlineWidth_get() {
    return DEFAULT_OUTLINE_WIDTH;
  }

  public static void LineBuilder_addCoordinate__SWIG_0(long jarg0, LineBuilder jarg1, long jarg2, Coordinate jarg3) {
    list(object(jarg0), "coordinates").add(copy(jarg2));
  }

  /** The offset is kept with the coordinate. */
  public static void LineBuilder_addCoordinate__SWIG_1(long jarg0, LineBuilder jarg1, long jarg2, Coordinate jarg3, double offset) {
    final NativeObject coordinate = copy(jarg2);
    coordinate.put("offset", offset);
    list(object(jarg0), "coordinates").add(coordinate);
  }

  public static void LineBuilder_setLeadingCoordinate(long jarg0, LineBuilder jarg1, long jarg2, Coordinate jarg3) {
    object(jarg0).put("leadingCoordinate", copy(jarg2));
  }

  public static void LineBuilder_setTrailingCoordinate(long jarg0, LineBuilder jarg1, long jarg2, Coordinate jarg3) {
    object(jarg0).put("trailingCoordinate", copy(jarg2));
  }

  public static void LineBuilder_reserveCoordinates__SWIG_0(long jarg0, LineBuilder jarg1, long count, boolean exact) {
    ((ArrayList<Object>) list(object(jarg0), "coordinates")).ensureCapacity((int) count);
  }

  public static void LineBuilder_reserveCoordinates__SWIG_1(long jarg0, LineBuilder jarg1, long count) {
    LineBuilder_reserveCoordinates__SWIG_0(jarg0, jarg1, count, false);
  }

  /** A line needs a layer and at least two coordinates; otherwise 0 is returned. */
  public static long LineBuilder_build(long jarg0, LineBuilder jarg1, long jarg2, Layer jarg3) {
    final NativeObject builder = object(jarg0);
    if (jarg2 == 0 || list(builder, "coordinates").size() < 2) {
      return 0;
    }
    final NativeObject line = new NativeObject("Line");
    line.putAll(builder);
    line.put("coordinates", new ArrayList<Object>(list(builder, "coordinates")));
    return addTo(object(jarg2), line);
  }

  public static void delete_LineBuilder(long jarg0) {
    release(jarg0);
  }

  public static long new_PolygonBuilder() {
    return handle(create("PolygonBuilder"));
  }

  public static void PolygonBuilder_addCoordinate(long jarg0, PolygonBuilder jarg1, long jarg2, Coordinate jarg3) {
    list(object(jarg0), "coordinates").add(copy(jarg2));
  }

  public static void PolygonBuilder_reserveCoordinates(long jarg0, PolygonBuilder jarg1, long count) {
    ((ArrayList<Object>) list(object(jarg0), "coordinates")).ensureCapacity((int) count);
  }

  public static void PolygonBuilder_setTexture__SWIG_0(long jarg0, PolygonBuilder jarg1, String uri, boolean imageOverlay) {
    object(jarg0).put("textureUri", uri);
    object(jarg0).put("textureImageOverlay", imageOverlay);
  }

  public static void PolygonBuilder_setTexture__SWIG_1(long jarg0, PolygonBuilder jarg1, String uri) {
    PolygonBuilder_setTexture__SWIG_0(jarg0, jarg1, uri, false);
  }

  /** A polygon needs a layer and at least three coordinates; otherwise 0 is returned. */
  public static long PolygonBuilder_build(long jarg0, PolygonBuilder jarg1, long jarg2, Layer jarg3) {
    final NativeObject builder = object(jarg0);
    if (jarg2 == 0 || list(builder, "coordinates").size() < 3) {
      return 0;
    }
    final NativeObject polygon = new NativeObject("Polygon");
    polygon.putAll(builder);
    polygon.put("coordinates", new ArrayList<Object>(list(builder, "coordinates")));
    return addTo(object(jarg2), polygon);
  }

  public static void delete_PolygonBuilder(long jarg0) {
    release(jarg0);
  }

  public static void delete_MarkerLabelBuilder(long jarg0) {
    release(jarg0);
  }

  public static void LineBuilder_addColor(long jarg0, LineBuilder jarg1, double jarg2, long jarg3, Color jarg4) {
    list(object(jarg0), "colorStops").add(new Object[] {jarg2, copy(jarg3)});
  }

  public static void LineBuilder_addDashLength(long jarg0, LineBuilder jarg1, double jarg2, double jarg3) {
    list(object(jarg0), "dashLengthStops").add(new Object[] {jarg2, jarg3});
  }

  public static void LineBuilder_addGapColor(long jarg0, LineBuilder jarg1, double jarg2, long jarg3, Color jarg4) {
    list(object(jarg0), "gapColorStops").add(new Object[] {jarg2, copy(jarg3)});
  }

  public static void LineBuilder_addOffset(long jarg0, LineBuilder jarg1, double jarg2, double jarg3) {
    list(object(jarg0), "offsetStops").add(new Object[] {jarg2, jarg3});
  }

  public static void LineBuilder_addOutlineColor(long jarg0, LineBuilder jarg1, double jarg2, long jarg3, Color jarg4) {
    list(object(jarg0), "outlineColorStops").add(new Object[] {jarg2, copy(jarg3)});
  }

  public static void LineBuilder_addOutlineGapColor(long jarg0, LineBuilder jarg1, double jarg2, long jarg3, Color jarg4) {
    list(object(jarg0), "outlineGapColorStops").add(new Object[] {jarg2, copy(jarg3)});
  }

  public static void LineBuilder_addOutlinePassedColor(long jarg0, LineBuilder jarg1, double jarg2, long jarg3, Color jarg4) {
    list(object(jarg0), "outlinePassedColorStops").add(new Object[] {jarg2, copy(jarg3)});
  }

  public static void LineBuilder_addOutlineWidth(long jarg0, LineBuilder jarg1, double jarg2, double jarg3) {
    list(object(jarg0), "outlineWidthStops").add(new Object[] {jarg2, jarg3});
  }

  public static void LineBuilder_addPassedColor(long jarg0, LineBuilder jarg1, double jarg2, long jarg3, Color jarg4) {
    list(object(jarg0), "passedColorStops").add(new Object[] {jarg2, copy(jarg3)});
  }

  public static void LineBuilder_addPatternBeginOffset(long jarg0, LineBuilder jarg1, double jarg2, double jarg3) {
    list(object(jarg0), "patternBeginOffsetStops").add(new Object[] {jarg2, jarg3});
  }

  public static void LineBuilder_addPatternEndOffset(long jarg0, LineBuilder jarg1, double jarg2, double jarg3) {
    list(object(jarg0), "patternEndOffsetStops").add(new Object[] {jarg2, jarg3});
  }

  public static void LineBuilder_addPatternLength(long jarg0, LineBuilder jarg1, double jarg2, double jarg3) {
    list(object(jarg0), "patternLengthStops").add(new Object[] {jarg2, jarg3});
  }

  public static void LineBuilder_addWidth(long jarg0, LineBuilder jarg1, double jarg2, double jarg3) {
    list(object(jarg0), "widthStops").add(new Object[] {jarg2, jarg3});
  }

  public static void LineBuilder_setCapPlacement(long jarg0, LineBuilder jarg1, int jarg2) {
    object(jarg0).put("capPlacement", jarg2);
  }

  public static void LineBuilder_setCapType(long jarg0, LineBuilder jarg1, int jarg2) {
    object(jarg0).put("capType", jarg2);
  }

  public static void LineBuilder_setColor(long jarg0, LineBuilder jarg1, long jarg2, Color jarg3) {
    object(jarg0).put("color", copy(jarg2));
  }

  public static void LineBuilder_setDashLength(long jarg0, LineBuilder jarg1, double jarg2) {
    object(jarg0).put("dashLength", jarg2);
  }

  public static void LineBuilder_setEndCapType(long jarg0, LineBuilder jarg1, int jarg2) {
    object(jarg0).put("endCapType", jarg2);
  }

  public static void LineBuilder_setGapColor(long jarg0, LineBuilder jarg1, long jarg2, Color jarg3) {
    object(jarg0).put("gapColor", copy(jarg2));
  }

  public static void LineBuilder_setJoinType(long jarg0, LineBuilder jarg1, int jarg2) {
    object(jarg0).put("joinType", jarg2);
  }

  public static void LineBuilder_setOffset(long jarg0, LineBuilder jarg1, double jarg2) {
    object(jarg0).put("offset", jarg2);
  }

  public static void LineBuilder_setOutlineCapType(long jarg0, LineBuilder jarg1, int jarg2) {
    object(jarg0).put("outlineCapType", jarg2);
  }

  public static void LineBuilder_setOutlineColor(long jarg0, LineBuilder jarg1, long jarg2, Color jarg3) {
    object(jarg0).put("outlineColor", copy(jarg2));
  }

  public static void LineBuilder_setOutlineEndCapType(long jarg0, LineBuilder jarg1, int jarg2) {
    object(jarg0).put("outlineEndCapType", jarg2);
  }

  public static void LineBuilder_setOutlineGapColor(long jarg0, LineBuilder jarg1, long jarg2, Color jarg3) {
    object(jarg0).put("outlineGapColor", copy(jarg2));
  }

  public static void LineBuilder_setOutlinePassedColor(long jarg0, LineBuilder jarg1, long jarg2, Color jarg3) {
    object(jarg0).put("outlinePassedColor", copy(jarg2));
  }

  public static void LineBuilder_setOutlineStartCapType(long jarg0, LineBuilder jarg1, int jarg2) {
    object(jarg0).put("outlineStartCapType", jarg2);
  }

  public static void LineBuilder_setOutlineStyle(long jarg0, LineBuilder jarg1, int jarg2) {
    object(jarg0).put("outlineStyle", jarg2);
  }

  public static void LineBuilder_setOutlineWidth(long jarg0, LineBuilder jarg1, double jarg2) {
    object(jarg0).put("outlineWidth", jarg2);
  }

  public static void LineBuilder_setPassedColor(long jarg0, LineBuilder jarg1, long jarg2, Color jarg3) {
    object(jarg0).put("passedColor", copy(jarg2));
  }

  public static void LineBuilder_setPatternBeginOffset(long jarg0, LineBuilder jarg1, double jarg2) {
    object(jarg0).put("patternBeginOffset", jarg2);
  }

  public static void LineBuilder_setPatternEndOffset(long jarg0, LineBuilder jarg1, double jarg2) {
    object(jarg0).put("patternEndOffset", jarg2);
  }

  public static void LineBuilder_setPatternLength(long jarg0, LineBuilder jarg1, double jarg2) {
    object(jarg0).put("patternLength", jarg2);
  }

  public static void LineBuilder_setPattern__SWIG_0(long jarg0, LineBuilder jarg1, int jarg2, int jarg3, int jarg4) {
    object(jarg0).put("pattern", new Object[] {jarg2, jarg3, jarg4});
  }

  public static void LineBuilder_setPattern__SWIG_1(long jarg0, LineBuilder jarg1, int jarg2, int jarg3) {
    object(jarg0).put("pattern", new Object[] {jarg2, jarg3});
  }

  public static void LineBuilder_setPattern__SWIG_2(long jarg0, LineBuilder jarg1, int jarg2) {
    object(jarg0).put("pattern", jarg2);
  }

  public static void LineBuilder_setStartCapType(long jarg0, LineBuilder jarg1, int jarg2) {
    object(jarg0).put("startCapType", jarg2);
  }

  public static void LineBuilder_setThinningEnabled(long jarg0, LineBuilder jarg1, boolean jarg2) {
    object(jarg0).put("thinningEnabled", jarg2);
  }

  public static void LineBuilder_setUnit(long jarg0, LineBuilder jarg1, int jarg2) {
    object(jarg0).put("unit", jarg2);
  }

  public static void LineBuilder_setWidth(long jarg0, LineBuilder jarg1, double jarg2) {
    object(jarg0).put("width", jarg2);
  }

  public static void MarkerLabelBuilder_setFontUri(long jarg0, MarkerLabelBuilder jarg1, String jarg2) {
    object(jarg0).put("fontUri", jarg2);
  }

  public static void MarkerLabelBuilder_setOffset(long jarg0, MarkerLabelBuilder jarg1, double jarg2, double jarg3) {
    object(jarg0).put("offset", new Object[] {jarg2, jarg3});
  }

  public static void MarkerLabelBuilder_setOutlineColor(long jarg0, MarkerLabelBuilder jarg1, long jarg2, Color jarg3) {
    object(jarg0).put("outlineColor", copy(jarg2));
  }

  public static void MarkerLabelBuilder_setOutlineWidth(long jarg0, MarkerLabelBuilder jarg1, double jarg2) {
    object(jarg0).put("outlineWidth", jarg2);
  }

  public static void MarkerLabelBuilder_setText(long jarg0, MarkerLabelBuilder jarg1, String jarg2) {
    object(jarg0).put("text", jarg2);
  }

  public static void MarkerLabelBuilder_setTextAnchoring(long jarg0, MarkerLabelBuilder jarg1, int jarg2) {
    object(jarg0).put("textAnchoring", jarg2);
  }

  public static void MarkerLabelBuilder_setTextColor(long jarg0, MarkerLabelBuilder jarg1, long jarg2, Color jarg3) {
    object(jarg0).put("textColor", copy(jarg2));
  }

  public static void MarkerLabelBuilder_setTextSize(long jarg0, MarkerLabelBuilder jarg1, double jarg2) {
    object(jarg0).put("textSize", jarg2);
  }

  public static void PolygonBuilder_addStrokeWidth(long jarg0, PolygonBuilder jarg1, double jarg2, double jarg3) {
    list(object(jarg0), "strokeWidthStops").add(new Object[] {jarg2, jarg3});
  }

  public static void PolygonBuilder_setFillColor(long jarg0, PolygonBuilder jarg1, long jarg2, Color jarg3) {
    object(jarg0).put("fillColor", copy(jarg2));
  }

  public static void PolygonBuilder_setStrokeColor(long jarg0, PolygonBuilder jarg1, long jarg2, Color jarg3) {
    object(jarg0).put("strokeColor", copy(jarg2));
  }

  public static void PolygonBuilder_setStrokeWidth(long jarg0, PolygonBuilder jarg1, double jarg2) {
    object(jarg0).put("strokeWidth", jarg2);
  }

  // Lines and polygons

  private static long addTo(NativeObject layer, NativeObject element) {
    element.put("layer", layer);
    list(layer, "content").add(element);
    requestDraw(layer);
    return handle(element);
  }

  private static void removeFrom(NativeObject layer, long elementHandle) {
    if (elementHandle != 0) {
      final NativeObject element = object(elementHandle);
      if (list(layer, "content").remove(element)) {
        element.remove("layer");
        requestDraw(layer);
      }
    }
  }

  private static String describe(NativeObject element) {
    return element.type + "[coordinates=" + list(element, "coordinates").size()
        + ", layer=" + (element.get("layer") != null) + "]";
  }

  public static void Line_setClickListener(long jarg0, Line jarg1, long jarg2, LineClickListener jarg3) {
    object(jarg0).put("clickListener", jarg3);
  }

  public static String Line_toString(long jarg0, Line jarg1) {
    return describe(object(jarg0));
  }

  public static BigInteger Line_objPtr(long jarg0, Line jarg1) {
    return BigInteger.valueOf(object(jarg0).id);
  }

  public static void delete_Line(long jarg0) {
    release(jarg0);
  }

  public static void Polygon_setClickListener(long jarg0, Polygon jarg1, long jarg2, PolygonClickListener jarg3) {
    object(jarg0).put("clickListener", jarg3);
  }

  public static void Polygon_setFillColor(long jarg0, Polygon jarg1, long jarg2, Color jarg3) {
    object(jarg0).put("fillColor", copy(jarg2));
    requestDraw(jarg0);
  }

  /** The fill colour, transparent black when none was set. */
  public static long Polygon_getFillColor(long jarg0, Polygon jarg1) {
    final NativeObject color = member(object(jarg0), "fillColor");
    return (color == null) ? new_Color(0, 0, 0, 0) : handle(copy(color));
  }

  public static void Polygon_setStrokeColor(long jarg0, Polygon jarg1, long jarg2, Color jarg3) {
    object(jarg0).put("strokeColor", copy(jarg2));
    requestDraw(jarg0);
  }

  /** The stroke colour; a polygon built without a stroke has none. */
  public static long Polygon_getStrokeColor(long jarg0, Polygon jarg1) {
    final NativeObject color = member(object(jarg0), "strokeColor");
    if (color == null) {
      throw new IllegalStateException("Polygon has no stroke");
    }
    return handle(copy(color));
  }

  public static void Polygon_setTexture(long jarg0, Polygon jarg1, String uri, boolean imageOverlay) {
    object(jarg0).put("textureUri", uri);
    object(jarg0).put("textureImageOverlay", imageOverlay);
    requestDraw(jarg0);
  }

  public static void Polygon_clearTexture(long jarg0, Polygon jarg1) {
    object(jarg0).remove("textureUri");
    object(jarg0).remove("textureImageOverlay");
    requestDraw(jarg0);
  }

  public static String Polygon_getTextureUri(long jarg0, Polygon jarg1) {
    final Object uri = object(jarg0).get("textureUri");
    return (uri == null) ? "" : (String) uri;
  }

  public static boolean Polygon_isTextureImageOverlay(long jarg0, Polygon jarg1) {
    return Boolean.TRUE.equals(object(jarg0).get("textureImageOverlay"));
  }

  public static String Polygon_toString(long jarg0, Polygon jarg1) {
    final NativeObject polygon = object(jarg0);
    return describe(polygon) + " fill " + colorString(member(polygon, "fillColor"))
        + " stroke " + colorString(member(polygon, "strokeColor"));
  }

  public static BigInteger Polygon_objPtr(long jarg0, Polygon jarg1) {
    return BigInteger.valueOf(object(jarg0).id);
  }

  public static void delete_Polygon(long jarg0) {
    release(jarg0);
  }

  public static long PolygonOverlay_getOuterColor(long jarg0, PolygonOverlay jarg1) {
    return handle(copy(member(object(jarg0), "outerColor")));
  }

  public static long PolygonOverlay_getInnerPolygon(long jarg0, PolygonOverlay jarg1) {
    final NativeObject inner = member(object(jarg0), "innerPolygon");
    return (inner == null) ? 0 : handle(inner);
  }

  public static String PolygonOverlay_toString(long jarg0, PolygonOverlay jarg1) {
    return "PolygonOverlay[outer " + colorString(member(object(jarg0), "outerColor")) + "]";
  }

  public static void delete_PolygonOverlay(long jarg0) {
    release(jarg0);
  }

  public static long PolygonOverlay_InnerPolygon_getFillColor(long jarg0, PolygonOverlay.InnerPolygon jarg1) {
    return handle(copy(member(object(jarg0), "fillColor")));
  }

  public static long PolygonOverlay_InnerPolygon_getInnerPolygon(long jarg0, PolygonOverlay.InnerPolygon jarg1) {
    final NativeObject inner = member(object(jarg0), "innerPolygon");
    return (inner == null) ? 0 : handle(inner);
  }

  public static String PolygonOverlay_InnerPolygon_toString(long jarg0, PolygonOverlay.InnerPolygon jarg1) {
    return "InnerPolygon[fill " + colorString(member(object(jarg0), "fillColor")) + "]";
  }

  public static void delete_PolygonOverlay_InnerPolygon(long jarg0) {
    release(jarg0);
  }

  // Click events and listeners. Without a renderer no click is ever detected, so the listeners
  // are only kept; their base implementations leave an event unhandled.

  public static long new_LineClickEvent(long jarg0, ClickCoordinates jarg1, BigInteger eventId, long jarg3, Line jarg4) {
    return handle(create("LineClickEvent", "clickCoordinates", object(jarg0), "eventId", eventId, "line", object(jarg3)));
  }

  public static long LineClickEvent_clickCoordinates_get(long jarg0, LineClickEvent jarg1) {
    return memberHandle(object(jarg0), "clickCoordinates");
  }

  public static BigInteger LineClickEvent_eventId_get(long jarg0, LineClickEvent jarg1) {
    return (BigInteger) object(jarg0).get("eventId");
  }

  public static long LineClickEvent__internal_linePtr_get(long jarg0, LineClickEvent jarg1) {
    return handle(member(object(jarg0), "line"));
  }

  public static void delete_LineClickEvent(long jarg0) {
    final Long coordinates = (Long) object(jarg0).get("clickCoordinatesHandle");
    if (coordinates != null) {
      release(coordinates);
    }
    release(jarg0);
  }

  public static long new_PolygonClickEvent(long jarg0, ClickCoordinates jarg1, long jarg2, Polygon jarg3) {
    return handle(create("PolygonClickEvent", "clickCoordinates", object(jarg0), "polygon", object(jarg2)));
  }

  public static long PolygonClickEvent_clickCoordinates_get(long jarg0, PolygonClickEvent jarg1) {
    return memberHandle(object(jarg0), "clickCoordinates");
  }

  public static long PolygonClickEvent__internal_polygonPtr_get(long jarg0, PolygonClickEvent jarg1) {
    return handle(member(object(jarg0), "polygon"));
  }

  public static void delete_PolygonClickEvent(long jarg0) {
    final Long coordinates = (Long) object(jarg0).get("clickCoordinatesHandle");
    if (coordinates != null) {
      release(coordinates);
    }
    release(jarg0);
  }

  public static long new_LineClickListener() {
    return handle(create("LineClickListener"));
  }

  public static void LineClickListener_director_connect(LineClickListener self, long jarg1, boolean ownsMemory, boolean weakGlobal) {
    object(jarg1).put("director", self);
  }

  public static void LineClickListener_change_ownership(LineClickListener self, long jarg1, boolean takeOwnership) {
    object(jarg1).put("javaOwned", takeOwnership);
  }

  public static boolean LineClickListener_onLineClick(long jarg0, LineClickListener jarg1, long jarg2, LineClickEvent jarg3) {
    return false;
  }

  public static void delete_LineClickListener(long jarg0) {
    release(jarg0);
  }

  public static long new_PolygonClickListener() {
    return handle(create("PolygonClickListener"));
  }

  public static void PolygonClickListener_director_connect(PolygonClickListener self, long jarg1, boolean ownsMemory, boolean weakGlobal) {
    object(jarg1).put("director", self);
  }

  public static void PolygonClickListener_change_ownership(PolygonClickListener self, long jarg1, boolean takeOwnership) {
    object(jarg1).put("javaOwned", takeOwnership);
  }

  public static boolean PolygonClickListener_onPolygonClick(long jarg0, PolygonClickListener jarg1, long jarg2, PolygonClickEvent jarg3) {
    return false;
  }

  public static void delete_PolygonClickListener(long jarg0) {
    release(jarg0);
  }

  public static long new_MarkerLongClickListener() {
    return handle(create("MarkerLongClickListener"));
  }

  public static void MarkerLongClickListener_director_connect(MarkerLongClickListener self, long jarg1, boolean ownsMemory, boolean weakGlobal) {
    object(jarg1).put("director", self);
  }

  public static void MarkerLongClickListener_change_ownership(MarkerLongClickListener self, long jarg1, boolean takeOwnership) {
    object(jarg1).put("javaOwned", takeOwnership);
  }

  public static boolean MarkerLongClickListener_onMarkerLongClick(long jarg0, MarkerLongClickListener jarg1, long jarg2, MarkerClickEvent jarg3) {
    return false;
  }

  public static void delete_MarkerLongClickListener(long jarg0) {
    release(jarg0);
  }

  public static long new_MarkerLongClickReleaseListener() {
    return handle(create("MarkerLongClickReleaseListener"));
  }

  public static void MarkerLongClickReleaseListener_director_connect(MarkerLongClickReleaseListener self, long jarg1, boolean ownsMemory, boolean weakGlobal) {
    object(jarg1).put("director", self);
  }

  public static void MarkerLongClickReleaseListener_change_ownership(MarkerLongClickReleaseListener self, long jarg1, boolean takeOwnership) {
    object(jarg1).put("javaOwned", takeOwnership);
  }

  public static boolean MarkerLongClickReleaseListener_onMarkerLongClickRelease(long jarg0, MarkerLongClickReleaseListener jarg1, long jarg2, MarkerClickEvent jarg3) {
    return false;
  }

  public static void delete_MarkerLongClickReleaseListener(long jarg0) {
    release(jarg0);
  }

  // Map holder, map, layers and camera

  public static long new_Environment() {
    return handle(create("Environment"));
  }

  public static void Environment_director_connect(Environment self, long jarg1, boolean ownsMemory, boolean weakGlobal) {
    object(jarg1).put("director", self);
  }

  public static void delete_Environment(long jarg0) {
    release(jarg0);
  }

  public static long MapHolder_createInstance(long jarg0, Environment environment) throws InvalidEnvironment {
    if (jarg0 == 0 || environment == null) {
      throw new InvalidEnvironment("No environment");
    }
    if (environment.getDpi() <= 0) {
      throw new InvalidEnvironment("Environment reports " + environment.getDpi() + " dpi");
    }
    final NativeObject holder = create("MapHolder", "environment", environment, "paused", false);
    final NativeObject camera = create("Camera", "properties",
        create("CameraProperties", "scale", INITIAL_SCALE, "latitude", 0.0, "longitude", 0.0,
            "heading", 0.0, "followPositionMode", FOLLOW_DISABLED));
    final NativeObject map = create("Map", "holder", holder, "camera", camera,
        "styleLayersInUse", new HashSet<String>(), "styleLayerVisibility", new HashMap<String, Boolean>());
    camera.put("map", map);
    holder.put("map", map);
    holder.put("surface", create("SurfaceAdapter", "holder", holder, "width", 0, "height", 0));
    holder.put("interaction", create("Interaction", "holder", holder));
    return handle(holder);
  }

  public static long MapHolder_getMap(long jarg0, MapHolder jarg1) {
    return memberHandle(object(jarg0), "map");
  }

  public static long MapHolder_getInteraction(long jarg0, MapHolder jarg1) {
    return memberHandle(object(jarg0), "interaction");
  }

  public static long MapHolder_getSurfaceAdapter(long jarg0, MapHolder jarg1) {
    return memberHandle(object(jarg0), "surface");
  }

  public static void MapHolder_pause(long jarg0, MapHolder jarg1) {
    object(jarg0).put("paused", true);
  }

  public static void MapHolder_resume(long jarg0, MapHolder jarg1) {
    final NativeObject holder = object(jarg0);
    holder.put("paused", false);
    requestDraw(holder);
  }

  /**
   * The previous provider loses its sink; the new one gets a sink that moves the map.
   */
  public static void MapHolder_setDrivingContextProvider(long jarg0, MapHolder jarg1, long jarg2, DrivingContextProvider provider) {
    final NativeObject holder = object(jarg0);
    final DrivingContextProvider previous = (DrivingContextProvider) holder.get("drivingContextProvider");
    if (previous != null && previous != provider) {
      previous.setDrivingContextSink(null);
    }
    holder.put("drivingContextProvider", provider);
    if (provider != null) {
      final long sink = handle(create("DrivingContextSink", "holder", holder));
      provider.setDrivingContextSink(new DrivingContextProvider.DrivingContextSink(sink, true));
    }
  }

  public static void delete_MapHolder(long jarg0) {
    release(jarg0);
  }

  public static long new_Position(double latitude, double longitude, float heading, int gpsFixStatus) {
    return handle(create("Position", "latitude", latitude, "longitude", longitude, "heading", (double) heading,
        "gpsFixStatus", gpsFixStatus));
  }

  public static void delete_Position(long jarg0) {
    release(jarg0);
  }

  public static long new_DrivingContext(long jarg0, Position jarg1, String roadClass) {
    return handle(create("DrivingContext", "position", copy(jarg0), "roadClass", roadClass));
  }

  public static void delete_DrivingContext(long jarg0) {
    release(jarg0);
  }

  public static long new_DrivingContextProvider() {
    return handle(create("DrivingContextProvider"));
  }

  public static void DrivingContextProvider_director_connect(DrivingContextProvider self, long jarg1, boolean ownsMemory, boolean weakGlobal) {
    object(jarg1).put("director", self);
  }

  public static void delete_DrivingContextProvider(long jarg0) {
    release(jarg0);
  }

  /**
   * Keeps the position and, while the camera follows it, moves the camera there at once.
   */
  public static void DrivingContextProvider_DrivingContextSink_onDrivingContextChange(long jarg0,
      DrivingContextProvider.DrivingContextSink jarg1, long jarg2, DrivingContext jarg3, long applyAfterTimeMs) {
    final NativeObject holder = member(object(jarg0), "holder");
    final NativeObject position = member(object(jarg2), "position");
    holder.put("position", position);
    final NativeObject properties = member(member(member(holder, "map"), "camera"), "properties");
    if (number(properties, "followPositionMode", FOLLOW_DISABLED) == FOLLOW_LOOK_AT_AND_HEADING) {
      properties.put("latitude", position.get("latitude"));
      properties.put("longitude", position.get("longitude"));
      properties.put("heading", position.get("heading"));
      requestDraw(holder);
    }
  }

  public static void delete_DrivingContextProvider_DrivingContextSink(long jarg0) {
    release(jarg0);
  }

  /**
   * Parses the style; its "layers" array names the style layers.
   */
  public static void Map_setStyle(long jarg0, Map jarg1, String style) throws Map.InvalidStyleDefinition, Map.NoStyleAvailable {
    if (style == null || style.trim().isEmpty()) {
      throw new Map.NoStyleAvailable("Empty style");
    }
    final Set<String> layerIds = new HashSet<String>();
    try {
      final JSONObject document = new JSONObject(style);
      final JSONArray layers = document.optJSONArray("layers");
      for (int i = 0; layers != null && i < layers.length(); i++) {
        layerIds.add(layers.getJSONObject(i).getString("id"));
      }
    } catch (JSONException e) {
      throw new Map.InvalidStyleDefinition(e.getMessage());
    }
    final NativeObject map = object(jarg0);
    map.put("style", style);
    map.put("styleLayerIds", layerIds);
    requestDraw(map);
  }

  public static void Map_setPreferredLanguage(long jarg0, Map jarg1, String language) {
    object(jarg0).put("preferredLanguage", language);
  }

  public static long Map_getCamera(long jarg0, Map jarg1) {
    return memberHandle(object(jarg0), "camera");
  }

  public static long Map_addLayer__SWIG_0(long jarg0, Map jarg1) {
    final NativeObject map = object(jarg0);
    final NativeObject layer = create("Layer", "map", map);
    list(map, "layers").add(layer);
    return handle(layer);
  }

  @SuppressWarnings("unchecked")
  public static long Map_addLayer__SWIG_1(long jarg0, Map jarg1, String id) throws Map.DuplicateLayerId, Map.LayerNotFound {
    final NativeObject map = object(jarg0);
    requireStyleLayer(map, id);
    final Set<String> inUse = (Set<String>) map.get("styleLayersInUse");
    if (!inUse.add(id)) {
      throw new Map.DuplicateLayerId("Style layer " + id + " is already in use");
    }
    final NativeObject layer = create("Layer", "map", map, "styleLayerId", id);
    list(map, "layers").add(layer);
    return handle(layer);
  }

  @SuppressWarnings("unchecked")
  private static void requireStyleLayer(NativeObject map, String id) throws Map.LayerNotFound {
    final Set<String> ids = (Set<String>) map.get("styleLayerIds");
    if (ids == null || !ids.contains(id)) {
      throw new Map.LayerNotFound("No style layer " + id);
    }
  }

  @SuppressWarnings("unchecked")
  public static void Map_removeLayer(long jarg0, Map jarg1, long jarg2, Layer jarg3) {
    final NativeObject map = object(jarg0);
    final NativeObject layer = object(jarg2);
    if (list(map, "layers").remove(layer)) {
      ((Set<String>) map.get("styleLayersInUse")).remove(layer.get("styleLayerId"));
      requestDraw(map);
    }
  }

  public static long Map_getStyleLayer(long jarg0, Map jarg1, String id) throws Map.LayerNotFound {
    final NativeObject map = object(jarg0);
    requireStyleLayer(map, id);
    return handle(create("StyleLayer", "map", map, "id", id));
  }

  @SuppressWarnings("unchecked")
  public static void StyleLayer_setVisibility(long jarg0, StyleLayer jarg1, boolean visible) {
    final NativeObject styleLayer = object(jarg0);
    final NativeObject map = member(styleLayer, "map");
    ((java.util.Map<String, Boolean>) map.get("styleLayerVisibility")).put((String) styleLayer.get("id"), visible);
    requestDraw(map);
  }

  public static void delete_StyleLayer(long jarg0) {
    release(jarg0);
  }

  /** The region covered by the surface corners. */
  public static long Map_getBounds(long jarg0, Map jarg1) {
    final NativeObject map = object(jarg0);
    final NativeObject surface = member(member(map, "holder"), "surface");
    final int width = (Integer) surface.get("width");
    final int height = (Integer) surface.get("height");
    double north = -90;
    double south = 90;
    double east = -180;
    double west = 180;
    for (int[] corner : new int[][] {{0, 0}, {width, 0}, {0, height}, {width, height}}) {
      final double[] world = toWorld(map, corner[0], corner[1]);
      north = Math.max(north, world[0]);
      south = Math.min(south, world[0]);
      east = Math.max(east, world[1]);
      west = Math.min(west, world[1]);
    }
    return handle(create("MapBounds", "region",
        create("CoordinateRegion", "northEast", coordinate(north, east), "southWest", coordinate(south, west))));
  }

  public static long MapBounds_getCoordinateRegion(long jarg0, MapBounds jarg1) {
    return handle(copy(member(object(jarg0), "region")));
  }

  public static void delete_MapBounds(long jarg0) {
    release(jarg0);
  }

  public static long Map_toWorldCoordinate(long jarg0, Map jarg1, long jarg2, Point jarg3) {
    final NativeObject point = object(jarg2);
    final double[] world = toWorld(object(jarg0), (Integer) point.get("x"), (Integer) point.get("y"));
    return handle(coordinate(world[0], world[1]));
  }

  public static long Map_toScreenPoint(long jarg0, Map jarg1, long jarg2, Coordinate jarg3) {
    final NativeObject map = object(jarg0);
    final NativeObject coordinate = object(jarg2);
    final NativeObject properties = member(member(map, "camera"), "properties");
    final double latitude = number(properties, "latitude", 0);
    final double metersPerPixel = metersPerPixel(map, number(properties, "scale", INITIAL_SCALE));
    final double heading = Math.toRadians(number(properties, "heading", 0));
    final double north = (number(coordinate, "latitude", 0) - latitude) * METERS_PER_DEGREE / metersPerPixel;
    final double east = (number(coordinate, "longitude", 0) - number(properties, "longitude", 0))
        * METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude)) / metersPerPixel;
    final NativeObject surface = member(member(map, "holder"), "surface");
    final double dx = east * Math.cos(heading) - north * Math.sin(heading);
    final double dy = -(east * Math.sin(heading) + north * Math.cos(heading));
    return new_Point__SWIG_2((int) Math.round((Integer) surface.get("width") / 2.0 + dx),
        (int) Math.round((Integer) surface.get("height") / 2.0 + dy));
  }

  /**
   * Centres on the coordinates and picks the scale at which they fit in the surface less
   * pixelSize on every side.
   */
  public static long Map_fitCoordinatesToSafeArea(long jarg0, Map jarg1, long jarg2, CoordinateVector jarg3, long pixelSize) {
    final NativeObject map = object(jarg0);
    final List<Object> items = list(object(jarg2), "items");
    if (items.isEmpty()) {
      throw new IllegalArgumentException("No coordinates to fit");
    }
    double north = -90;
    double south = 90;
    double east = -180;
    double west = 180;
    for (Object item : items) {
      final NativeObject c = (NativeObject) item;
      north = Math.max(north, number(c, "latitude", 0));
      south = Math.min(south, number(c, "latitude", 0));
      east = Math.max(east, number(c, "longitude", 0));
      west = Math.min(west, number(c, "longitude", 0));
    }
    final NativeObject properties = copy(member(member(map, "camera"), "properties"));
    final double latitude = (north + south) / 2;
    properties.put("latitude", latitude);
    properties.put("longitude", (east + west) / 2);
    final NativeObject surface = member(member(map, "holder"), "surface");
    final double width = Math.max(1, (Integer) surface.get("width") - 2.0 * pixelSize);
    final double height = Math.max(1, (Integer) surface.get("height") - 2.0 * pixelSize);
    final double metersWide = (east - west) * METERS_PER_DEGREE * Math.cos(Math.toRadians(latitude));
    final double metersHigh = (north - south) * METERS_PER_DEGREE;
    final double metersPerPixel = Math.max(metersWide / width, metersHigh / height);
    if (metersPerPixel > 0) {
      properties.put("scale", metersPerPixel * dpi(map) / METERS_PER_INCH);
    }
    return handle(properties);
  }

  public static void delete_Map(long jarg0) {
    release(jarg0);
  }

  private static long dpi(NativeObject map) {
    return ((Environment) member(map, "holder").get("environment")).getDpi();
  }

  private static double metersPerPixel(NativeObject map, double scale) {
    return scale * METERS_PER_INCH / dpi(map);
  }

  /** Latitude and longitude under a surface pixel. */
  private static double[] toWorld(NativeObject map, int x, int y) {
    final NativeObject properties = member(member(map, "camera"), "properties");
    final NativeObject surface = member(member(map, "holder"), "surface");
    final double metersPerPixel = metersPerPixel(map, number(properties, "scale", INITIAL_SCALE));
    final double heading = Math.toRadians(number(properties, "heading", 0));
    final double dx = x - (Integer) surface.get("width") / 2.0;
    final double dy = y - (Integer) surface.get("height") / 2.0;
    final double east = (dx * Math.cos(heading) - dy * Math.sin(heading)) * metersPerPixel;
    final double north = (-dx * Math.sin(heading) - dy * Math.cos(heading)) * metersPerPixel;
    final double latitude = number(properties, "latitude", 0);
    final double worldLatitude = Math.max(-90, Math.min(90, latitude + north / METERS_PER_DEGREE));
    double worldLongitude = number(properties, "longitude", 0)
        + east / (METERS_PER_DEGREE * Math.max(1e-9, Math.cos(Math.toRadians(latitude))));
    worldLongitude = ((worldLongitude + 180) % 360 + 360) % 360 - 180;
    return new double[] {worldLatitude, worldLongitude};
  }

  public static long Layer_addLayer(long jarg0, Layer jarg1) {
    final NativeObject parent = object(jarg0);
    final NativeObject layer = create("Layer", "map", parent.get("map"), "parent", parent);
    list(parent, "content").add(layer);
    return handle(layer);
  }

  public static void Layer_removeLine(long jarg0, Layer jarg1, long jarg2, Line jarg3) {
    removeFrom(object(jarg0), jarg2);
  }

  public static void Layer_removePolygon(long jarg0, Layer jarg1, long jarg2, Polygon jarg3) {
    removeFrom(object(jarg0), jarg2);
  }

  public static void delete_Layer(long jarg0) {
    release(jarg0);
  }

  public static long Camera_getProperties(long jarg0, Camera jarg1) {
    return handle(copy(member(object(jarg0), "properties")));
  }

  public static void Camera_setProperties__SWIG_0(long jarg0, Camera jarg1, long jarg2, CameraProperties jarg3) {
    final NativeObject camera = object(jarg0);
    camera.put("properties", copy(jarg2));
    requestDraw(camera);
  }

  /** There is no animation: the camera takes the final properties at once. */
  public static void Camera_setProperties__SWIG_1(long jarg0, Camera jarg1, long jarg2, CameraProperties jarg3, int interpolation, long durationMs) {
    Camera_setProperties__SWIG_0(jarg0, jarg1, jarg2, jarg3);
  }

  public static void Camera_updateProperties(long jarg0, Camera jarg1, long jarg2, CameraUpdate jarg3) {
    final NativeObject camera = object(jarg0);
    final NativeObject properties = member(camera, "properties");
    final NativeObject update = object(jarg2);
    for (String key : new String[] {"scale", "latitude", "longitude"}) {
      if (update.containsKey(key)) {
        properties.put(key, update.get(key));
      }
    }
    requestDraw(camera);
  }

  public static void delete_Camera(long jarg0) {
    release(jarg0);
  }

  public static double CameraProperties_getScale(long jarg0, CameraProperties jarg1) {
    return number(object(jarg0), "scale", INITIAL_SCALE);
  }

  public static long CameraProperties_getLookAt(long jarg0, CameraProperties jarg1) {
    final NativeObject properties = object(jarg0);
    return new_Coordinate(number(properties, "latitude", 0), number(properties, "longitude", 0));
  }

  public static void CameraProperties_setHeading(long jarg0, CameraProperties jarg1, double heading) {
    object(jarg0).put("heading", ((heading % 360) + 360) % 360);
  }

  public static void CameraProperties_setFollowPositionMode(long jarg0, CameraProperties jarg1, int mode) {
    object(jarg0).put("followPositionMode", mode);
  }

  public static void delete_CameraProperties(long jarg0) {
    release(jarg0);
  }

  public static long new_CameraUpdate() {
    return handle(create("CameraUpdate"));
  }

  public static void CameraUpdate_zoomTo(long jarg0, CameraUpdate jarg1, double scale) {
    if (scale <= 0) {
      throw new IllegalArgumentException("Scale must be positive: " + scale);
    }
    object(jarg0).put("scale", scale);
  }

  public static void CameraUpdate_lookAtMoveTo(long jarg0, CameraUpdate jarg1, double latitude, double longitude) {
    object(jarg0).put("latitude", latitude);
    object(jarg0).put("longitude", longitude);
  }

  public static void delete_CameraUpdate(long jarg0) {
    release(jarg0);
  }

  // Surface and interaction

  private static void requestDraw(long handle) {
    requestDraw(object(handle));
  }

  /** Asks the surface delegate of the object's map holder for a frame, unless paused. */
  private static void requestDraw(NativeObject object) {
    NativeObject holder = object;
    while (holder != null && !"MapHolder".equals(holder.type)) {
      final Object next = holder.containsKey("holder") ? holder.get("holder")
          : holder.containsKey("map") ? holder.get("map") : holder.get("layer");
      holder = (NativeObject) next;
    }
    if (holder == null || Boolean.TRUE.equals(holder.get("paused"))) {
      return;
    }
    final SurfaceAdapter.SurfaceAdapterDelegate delegate =
        (SurfaceAdapter.SurfaceAdapterDelegate) member(holder, "surface").get("delegate");
    if (delegate != null) {
      delegate.requestDraw();
    }
  }

  public static void SurfaceAdapter_setDelegate(long jarg0, SurfaceAdapter jarg1, SurfaceAdapter.SurfaceAdapterDelegate delegate) {
    object(jarg0).put("delegate", delegate);
  }

  public static void SurfaceAdapter_onSurfaceCreated(long jarg0, SurfaceAdapter jarg1) {
    object(jarg0).put("renderThread", Thread.currentThread());
  }

  private static NativeObject checkedSurface(long handle) throws SurfaceAdapter.InvalidThreadAccess, SurfaceAdapter.NotYetInitialized {
    final NativeObject surface = object(handle);
    final Object renderThread = surface.get("renderThread");
    if (renderThread == null) {
      throw new SurfaceAdapter.NotYetInitialized("Surface not created");
    }
    if (renderThread != Thread.currentThread()) {
      throw new SurfaceAdapter.InvalidThreadAccess("Surface used from " + Thread.currentThread().getName());
    }
    return surface;
  }

  public static void SurfaceAdapter_onSurfaceChanged(long jarg0, SurfaceAdapter jarg1, int width, int height)
      throws SurfaceAdapter.InvalidThreadAccess, SurfaceAdapter.NotYetInitialized {
    final NativeObject surface = checkedSurface(jarg0);
    surface.put("width", width);
    surface.put("height", height);
    requestDraw(surface);
  }

  /** Counts the frame; there is nothing to draw. */
  public static void SurfaceAdapter_onDrawFrame(long jarg0, SurfaceAdapter jarg1)
      throws SurfaceAdapter.InvalidThreadAccess, SurfaceAdapter.NotYetInitialized {
    final NativeObject surface = checkedSurface(jarg0);
    surface.put("frames", (long) number(surface, "frames", 0) + 1);
  }

  public static void delete_SurfaceAdapter(long jarg0) {
    release(jarg0);
  }

  /** Taps would select markers, lines and polygons drawn by the renderer; nothing is drawn. */
  public static void Interaction_tap(long jarg0, Interaction jarg1, long jarg2, Point jarg3) {
    object(jarg0).put("lastTap", copy(jarg2));
  }

  public static void Interaction_longPress(long jarg0, Interaction jarg1, long jarg2, Point jarg3) {
    object(jarg0).put("longPress", copy(jarg2));
  }

  public static void Interaction_longPressRelease(long jarg0, Interaction jarg1, long jarg2, Point jarg3) {
    object(jarg0).remove("longPress");
  }

  /** Remembers the camera at the start of the pan; updates move it by the pan offset. */
  public static void Interaction_panBegin(long jarg0, Interaction jarg1, long jarg2, Point jarg3) {
    final NativeObject interaction = object(jarg0);
    interaction.put("panStart", copy(cameraProperties(interaction)));
  }

  public static void Interaction_panUpdate(long jarg0, Interaction jarg1, long jarg2, Point jarg3) {
    final NativeObject interaction = object(jarg0);
    final NativeObject start = member(interaction, "panStart");
    if (start == null) {
      return;
    }
    final NativeObject map = member(member(interaction, "holder"), "map");
    final NativeObject camera = member(map, "camera");
    final NativeObject current = member(camera, "properties");
    camera.put("properties", start);
    final NativeObject surface = member(member(interaction, "holder"), "surface");
    final NativeObject offset = object(jarg2);
    final double[] world = toWorld(map, (Integer) surface.get("width") / 2 - (Integer) offset.get("x"),
        (Integer) surface.get("height") / 2 - (Integer) offset.get("y"));
    camera.put("properties", current);
    current.put("latitude", world[0]);
    current.put("longitude", world[1]);
    requestDraw(camera);
  }

  public static void Interaction_panEnd(long jarg0, Interaction jarg1, long jarg2, Point jarg3) {
    object(jarg0).remove("panStart");
  }

  public static void Interaction_pinchBegin(long jarg0, Interaction jarg1, long jarg2, Point jarg3) {
    final NativeObject interaction = object(jarg0);
    interaction.put("pinchStartScale", number(cameraProperties(interaction), "scale", INITIAL_SCALE));
  }

  /** Spreading the fingers by a factor shows the map that factor larger. */
  public static void Interaction_pinchUpdate(long jarg0, Interaction jarg1, long jarg2, Point jarg3, float scaleFactor) {
    final NativeObject interaction = object(jarg0);
    if (interaction.containsKey("pinchStartScale") && scaleFactor > 0) {
      cameraProperties(interaction).put("scale", number(interaction, "pinchStartScale", INITIAL_SCALE) / scaleFactor);
      requestDraw(interaction);
    }
  }

  public static void Interaction_pinchEnd(long jarg0, Interaction jarg1, float velocity) {
    object(jarg0).remove("pinchStartScale");
  }

  public static void delete_Interaction(long jarg0) {
    release(jarg0);
  }

  private static NativeObject cameraProperties(NativeObject interaction) {
    return member(member(member(member(interaction, "holder"), "map"), "camera"), "properties");
  }
}
