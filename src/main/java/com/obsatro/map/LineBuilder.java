package com.obsatro.map;

/**
 * <b>CAUTION:</b> Instances of this class are reusable, but \e not thread safe. If you use objects
 * of this class in multiple threads, you must implement your own mutex mechanism to protect them
 * from concurrent access.
 */
public class LineBuilder {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  /**
   * Wraps an existing native pointer. With cMemoryOwn true, this wrapper frees the object in
   * delete() or on finalization; with false, it never frees it.
   */
  public LineBuilder(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for a null builder and for one that has been deleted.
   */
  public static long getCPtr(LineBuilder obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Idempotent release: the native object is freed only if this wrapper owns it, and at most once.
   * After this the builder must not be used, since every setter would pass a zero pointer to
   * native code.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is dropped before the native delete, so a repeated delete() or a later
        // finalize() can never free the same object twice.
        swigCMemOwn = false;
        TomTomMapJNI.delete_LineBuilder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Default constructor. Width, offset and outline width are initialized with their default
   * values. All other properties are initialized as empty. An empty property will not be drawn.
   */
  public LineBuilder() {
    // Creates a fresh native builder that this wrapper owns, so delete() or finalization releases
    // it.
    this(TomTomMapJNI.new_LineBuilder(), true);
  }

  /**
   * Set the start cap type. Can't be patterned.
   * 
   * @param start the start cap type
   */
  public LineBuilder setStartCapType(CapType start) {
    // A null CapType throws NullPointerException here, before native code is reached. Every setter
    // returns this so calls can be chained.
    TomTomMapJNI.LineBuilder_setStartCapType(swigCPtr, this, start.swigValue());
    return this;
  }

  /**
   * Set the end cap type. Can't be patterned.
   * 
   * @param end the end cap type
   */
  public LineBuilder setEndCapType(CapType end) {
    TomTomMapJNI.LineBuilder_setEndCapType(swigCPtr, this, end.swigValue());
    return this;
  }

  /**
   * Set identical start and end cap types. Can't be patterned.
   * 
   * @param capType the cap type to use at start and end.
   */
  public LineBuilder setCapType(CapType capType) {
    TomTomMapJNI.LineBuilder_setCapType(swigCPtr, this, capType.swigValue());
    return this;
  }

  /** Set the join type. Can't be patterned. */
  public LineBuilder setJoinType(JoinType joinType) {
    TomTomMapJNI.LineBuilder_setJoinType(swigCPtr, this, joinType.swigValue());
    return this;
  }

  public LineBuilder setColor(Color color) {
    TomTomMapJNI.LineBuilder_setColor(swigCPtr, this, Color.getCPtr(color), color);
    return this;
  }

  public LineBuilder clearWidth() {
    TomTomMapJNI.LineBuilder_clearWidth(swigCPtr, this);
    return this;
  }

  /**
   * Add a line width
   * 
   * @param width line width in pixels to visualize at reference zoom level
   */
  public LineBuilder setWidth(double width) throws IllegalArgumentException, RuntimeException {
    // The declared exceptions are unchecked, so callers are not forced to catch them. If the
    // native call throws, the method does not return and no chaining happens.
    TomTomMapJNI.LineBuilder_setWidth(swigCPtr, this, width);
    return this;
  }

  /**
   * Add a line width
   * 
   * @param width line width in pixels to visualize at reference zoom level
   * @param zoom zoom level at which the width is meaningful (use 0 for lines that should be
   * interpolated with the reference width over all zoom levels)
   */
  public LineBuilder addWidth(double width, double zoom) throws IllegalArgumentException, RuntimeException {
    TomTomMapJNI.LineBuilder_addWidth(swigCPtr, this, width, zoom);
    return this;
  }

  public LineBuilder clearOffset() {
    TomTomMapJNI.LineBuilder_clearOffset(swigCPtr, this);
    return this;
  }

  /**
   * Add a line offset
   * 
   * @param offset offset in pixels to move the line when tracing the coordinates at reference zoom
   * level. With positive width, a positive offset will draw left of the line, negative will draw
   * right of the line. Note that for zoom levels other than reference, this may result in different
   * appearance than when you would just increase the width, e.g. inner joins may be wider than the
   * required offset.
   */
  public LineBuilder setOffset(double offset) throws RuntimeException {
    TomTomMapJNI.LineBuilder_setOffset(swigCPtr, this, offset);
    return this;
  }

  /**
   * Add a line offset
   * 
   * @param offset offset in pixels to move the line when tracing the coordinates at reference zoom
   * level. With positive width, a positive offset will draw left of the line, negative will draw
   * right of the line. Note that for zoom levels other than reference, this may result in different
   * appearance than when you would just increase the width, e.g. inner joins may be wider than the
   * required offset.
   * @param zoom zoom level at which the offset is meaningful (use 0 for lines that should be
   * interpolated with the reference offset over all zoom levels)
   */
  public LineBuilder addOffset(double offset, double zoom) throws IllegalArgumentException, RuntimeException {
    TomTomMapJNI.LineBuilder_addOffset(swigCPtr, this, offset, zoom);
    return this;
  }

  /**
   * Set the outline color.
   * 
   * @param outlineColor the outline color to use
   */
  public LineBuilder setOutlineColor(Color outlineColor) {
    TomTomMapJNI.LineBuilder_setOutlineColor(swigCPtr, this, Color.getCPtr(outlineColor), outlineColor);
    return this;
  }

  /**
   * Add the outline width. The drawn line's width will be the sum of this outline and the inner
   * line exactly. See also \ref setWidth.
   * 
   * @param width line outline width in pixels to visualize at reference zoom level
   */
  public LineBuilder setOutlineWidth(double width) throws IllegalArgumentException, RuntimeException {
    TomTomMapJNI.LineBuilder_setOutlineWidth(swigCPtr, this, width);
    return this;
  }

  /**
   * Add an outline width. The drawn line's width will be the sum of this outline and the inner line
   * exactly. See also \ref addWidth.
   * 
   * @param width line outline width in pixels to visualize at reference zoom level
   * @param zoom zoom level at which the width is meaningful (use 0 for lines that should be
   * interpolated with the reference width over all zoom levels)
   */
  public LineBuilder addOutlineWidth(double width, double zoom) throws IllegalArgumentException, RuntimeException {
    TomTomMapJNI.LineBuilder_addOutlineWidth(swigCPtr, this, width, zoom);
    return this;
  }

  /**
   * Clear outline widths and colors. The outline start cap types are still available for patterned
   * lines
   */
  public LineBuilder clearOutline() {
    TomTomMapJNI.LineBuilder_clearOutline(swigCPtr, this);
    return this;
  }

  /**
   * Set the outline start cap type. Can be patterned with the \ref setPattern method. The
   * outline start cap can only be specified over the whole zoom range.
   * 
   * @param outlineStart the outline start cap type
   */
  public LineBuilder setOutlineStartCapType(CapType outlineStart) {
    TomTomMapJNI.LineBuilder_setOutlineStartCapType(swigCPtr, this, outlineStart.swigValue());
    return this;
  }

  /**
   * Set the outline end cap type. Can be patterned with the \ref setPattern method. The outline end
   * cap can only be specified over the whole zoom range.
   * 
   * @param outlineEnd the outline end cap type
   */
  public LineBuilder setOutlineEndCapType(CapType outlineEnd) {
    TomTomMapJNI.LineBuilder_setOutlineEndCapType(swigCPtr, this, outlineEnd.swigValue());
    return this;
  }

  /**
   * Set identical outline start and end cap types. Can be patterned with the \ref setPattern
   * method.
   * 
   * @param capType the outline cap type to use at start and end.
   */
  public LineBuilder setOutlineCapType(CapType capType) {
    TomTomMapJNI.LineBuilder_setOutlineCapType(swigCPtr, this, capType.swigValue());
    return this;
  }

  /**
   * Set the already passed color.
   * 
   * @param passedColor the already passed color to use
   */
  public LineBuilder setPassedColor(Color passedColor) {
    TomTomMapJNI.LineBuilder_setPassedColor(swigCPtr, this, Color.getCPtr(passedColor), passedColor);
    return this;
  }

  /**
   * Set the already passed outline color.
   * 
   * @param outlinePassedColor the already passed outline color to use
   */
  public LineBuilder setOutlinePassedColor(Color outlinePassedColor) {
    TomTomMapJNI.LineBuilder_setOutlinePassedColor(swigCPtr, this, Color.getCPtr(outlinePassedColor), outlinePassedColor);
    return this;
  }

  /**
   * Expected number of coordinates to be added to the builder through calls to \ref addCoordinate()
   * 
   * @param n the number of coordinates
   * @param clear clear data if memory was already reserved
   */
  public LineBuilder reserveCoordinates(long n, boolean clear) {
    TomTomMapJNI.LineBuilder_reserveCoordinates__SWIG_0(swigCPtr, this, n, clear);
    return this;
  }

  /**
   * Expected number of coordinates to be added to the builder through calls to \ref addCoordinate().
   * If memory was already reserved then it will not be cleared all.
   * 
   * @param n the number of coordinates
   */
  public LineBuilder reserveCoordinates(long n) {
    TomTomMapJNI.LineBuilder_reserveCoordinates__SWIG_1(swigCPtr, this, n);
    return this;
  }

  /**
   * Clear builder of \ref addCoordinate coordinates. Allocated memory is retained that can be reused.
   */
  public LineBuilder clearCoordinates() {
    TomTomMapJNI.LineBuilder_clearCoordinates(swigCPtr, this);
    return this;
  }

  /**
   * Add point to the line. When adding a coordinate, then this coordinate also is added with the
   * last specified zoom level as given by \ref addCoordinate(coordinate,zoomLevel) or 0 when
   * \ref addCoordinate(coordinate) is used.
   * 
   * NB: all coordinates with zoom level > 0 must be sorted and each of their zoom levels must be
   * unique.
   */
  public LineBuilder addCoordinate(Coordinate coordinate) throws RuntimeException {
    TomTomMapJNI.LineBuilder_addCoordinate__SWIG_0(swigCPtr, this, Coordinate.getCPtr(coordinate), coordinate);
    return this;
  }

  /**
   * Add point to the line for a specific zoom level. The same width, offset, outline offset and
   * outline width as the previous point will be used.
   *
   * NB: the zoom levels must be sorted and each zoom level must be unique.
   */
  public LineBuilder addCoordinate(Coordinate coordinate, double zoomLevel) throws RuntimeException {
    TomTomMapJNI.LineBuilder_addCoordinate__SWIG_1(swigCPtr, this, Coordinate.getCPtr(coordinate), coordinate, zoomLevel);
    return this;
  }

  /**
   * Each pattern overload calls its own native entry point; the shorter ones do not forward to
   * this one.
   */
  public LineBuilder setPattern(PatternType type, PatternUnit unit, PatternRepeat repeat) {
    TomTomMapJNI.LineBuilder_setPattern__SWIG_0(swigCPtr, this, type.swigValue(), unit.swigValue(), repeat.swigValue());
    return this;
  }

  public LineBuilder setPattern(PatternType type, PatternUnit unit) {
    TomTomMapJNI.LineBuilder_setPattern__SWIG_1(swigCPtr, this, type.swigValue(), unit.swigValue());
    return this;
  }

  public LineBuilder setPattern(PatternType type) {
    TomTomMapJNI.LineBuilder_setPattern__SWIG_2(swigCPtr, this, type.swigValue());
    return this;
  }

  public LineBuilder clearPattern() {
    TomTomMapJNI.LineBuilder_clearPattern(swigCPtr, this);
    return this;
  }

  /**
   * Set the gap color. When the gap color has been set, the dashes or gaps will have this color,
   * except when the pattern type is set to just dashes.
   * 
   * @param gapColor the gap color to use
   */
  public LineBuilder setGapColor(Color gapColor) {
    TomTomMapJNI.LineBuilder_setGapColor(swigCPtr, this, Color.getCPtr(gapColor), gapColor);
    return this;
  }

  /**
   * Remove the gap color.
   */
  public LineBuilder clearGapColor() {
    TomTomMapJNI.LineBuilder_clearGapColor(swigCPtr, this);
    return this;
  }

  /**
   * Clear the dash length. The default value is double 0. If the dash length or gap length is
   * less than 0.1 pixels at the current zoom level, the line is drawn as a solid line.
   */
  public LineBuilder clearDashLength() {
    TomTomMapJNI.LineBuilder_clearDashLength(swigCPtr, this);
    return this;
  }

  /**
   * Set a line dash length. This is only used for dashed pattern types. The gap length defaults
   * to 1.5 * \a dashLength. If you want to specify a different gap length, use \ref setPatternLength. If
   * the dash length or gap length is less than 0.1 pixels at the current zoom level, the line is
   * drawn as a solid line. If no dash length is specified, and no pattern length, the default
   * pattern will be used.
   * 
   * @param dashLength line dash length in pixels to visualize at reference zoom level
   */
  public LineBuilder setDashLength(double dashLength) throws IllegalArgumentException, RuntimeException {
    // Example: a dash length of 4 with no pattern length gives a gap of 1.5 * 4 = 6, so one dash
    // plus gap spans 10 pixels at reference zoom.
    TomTomMapJNI.LineBuilder_setDashLength(swigCPtr, this, dashLength);
    return this;
  }

  /**
   * Add a line dash length. See \ref setDashLength for more information.
   * 
   * @param dashLength line dash length in pixels to visualize at reference zoom level
   * @param zoom zoom level at which the dash length is meaningful (use 0 for lines that should be
   * interpolated with the reference dash length over all zoom levels)
   */
  public LineBuilder addDashLength(double dashLength, double zoom) throws IllegalArgumentException {
    TomTomMapJNI.LineBuilder_addDashLength(swigCPtr, this, dashLength, zoom);
    return this;
  }

  /**
   * Clear the pattern length. The default value is double 0.
   */
  public LineBuilder clearPatternLength() {
    TomTomMapJNI.LineBuilder_clearPatternLength(swigCPtr, this);
    return this;
  }

  /**
   * Set the pattern length. This is only used for dashed pattern types. The default pattern length
   * is calculated based on the dash length. You can either set the pattern length or the gap
   * length. The product set later is used, the other is calculated based on the set dash length and
   * default gap factor, or ignored if the the dash length is not previously set. If the dash
   * length or gap length is less than 0.1 pixels at the current zoom level, the line is drawn as a
   * solid line.
   * 
   * @param patternLength total line pattern length in pixels to visualize at reference zoom level
   */
  public LineBuilder setPatternLength(double patternLength) throws IllegalArgumentException, RuntimeException {
    // Example: after a dash length of 4, a pattern length of 12 leaves a gap of 12 - 4 = 8 instead
    // of the default 6.
    TomTomMapJNI.LineBuilder_setPatternLength(swigCPtr, this, patternLength);
    return this;
  }

  /**
   * Add a pattern length. See \ref setPatternLength for more information.
   * 
   * @param patternLength total line pattern length in pixels to visualize at reference zoom level
   * @param zoom zoom level at which the pattern length is meaningful (use 0 for lines that should
   * be interpolated with the reference pattern length over all zoom levels)
   */
  public LineBuilder addPatternLength(double patternLength, double zoom) throws IllegalArgumentException {
    TomTomMapJNI.LineBuilder_addPatternLength(swigCPtr, this, patternLength, zoom);
    return this;
  }

  /**
   * Set the outline style type. The outline style is only used for lines with dashed patterns. It
   * determines part(s) of the dash that have an outline. The default \ref OutlineStyle is
   * kOutlineEverywhere.
   */
  public LineBuilder setOutlineStyle(OutlineStyle style) {
    TomTomMapJNI.LineBuilder_setOutlineStyle(swigCPtr, this, style.swigValue());
    return this;
  }

  /**
   * Clear the outline style. If outline style type is not set, \ref OutlineStyle will stay empty and
   * the style definition default will be used.
   */
  public LineBuilder clearOutlineStyle() {
    TomTomMapJNI.LineBuilder_clearOutlineStyle(swigCPtr, this);
    return this;
  }

  /**
   * Set the outline gap color.
   * 
   * @param outlineGapColor the outline gap color to use
   */
  public LineBuilder setOutlineGapColor(Color outlineGapColor) {
    TomTomMapJNI.LineBuilder_setOutlineGapColor(swigCPtr, this, Color.getCPtr(outlineGapColor), outlineGapColor);
    return this;
  }

  /**
   * Clear the outline gap color.
   */
  public LineBuilder clearOutlineGapColor() {
    TomTomMapJNI.LineBuilder_clearOutlineGapColor(swigCPtr, this);
    return this;
  }

  /**
   * Set the line thinning enabled mode. By default, line thinning is disabled. Line widths below 2
   * and above 0 are automatically thinned out for anti-aliasing. Disabling line thinning will draw
   * the line at the specified line width. Might be useful for pixel-art-kind of renderings.
   * 
   * @param thinningEnabled Whether or not line thinning is enabled.
   */
  public LineBuilder setThinningEnabled(boolean thinningEnabled) {
    // Example: with thinning enabled, a width of 1.5 lies between 0 and 2 and is thinned. A width
    // of 2 or more is drawn as given.
    TomTomMapJNI.LineBuilder_setThinningEnabled(swigCPtr, this, thinningEnabled);
    return this;
  }

  /**
   * Read from native code on every call rather than held in a Java constant.
   */
  public static double getKDefaultWidth() {
    return TomTomMapJNI.LineBuilder_kDefaultWidth_get();
  }

  public static double getKDefaultOffset() {
    return TomTomMapJNI.LineBuilder_kDefaultOffset_get();
  }

  public static double getKDefaultOutlineWidth() {
    return TomTomMapJNI.LineBuilder_kDefaultOutlineWidth_get();
  }
}
