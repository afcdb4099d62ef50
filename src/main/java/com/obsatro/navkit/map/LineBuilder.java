package com.obsatro.navkit.map;

/**
 * The base class for a line builder.
 *
 * The LineBuilder provides a generic interface for constructing a line. Use
 * build() to create an actual Line on a Layer.
 */
public class LineBuilder {
  /**
   * Initializes a new line builder using default values. 
   * 
   * Coordinates must be added manually.
  */
  
  public LineBuilder() {
    // Creates a native builder owned by this object. It is freed by delete() or at finalization.
    this(TomTomNavKitMapJNI.new_LineBuilder(), true);
  }

  /**
   * Sets the cap type for the start of the line.
   *
   * @param capType Cap type of the line.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setStartCapType(Line.CapType capType) {
    // capType.swigValue() throws a NullPointerException for a null capType before any native call.
    // The same holds for every enum parameter in this class.
    TomTomNavKitMapJNI.LineBuilder_setStartCapType(swigCPtr, this, capType.swigValue());
    return this;
  }

  /**
   * Sets the cap type for the end of the line.
   *
   * @param capType Cap type of the line.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setEndCapType(Line.CapType capType) {
    TomTomNavKitMapJNI.LineBuilder_setEndCapType(swigCPtr, this, capType.swigValue());
    return this;
  }

  /**
   * Sets the cap type for both the start and end of the line.
   *
   * @param capType Cap type of the line used on both the start and the end of the line.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setCapType(Line.CapType capType) {
    // Sets the start and end caps in a single call.
    TomTomNavKitMapJNI.LineBuilder_setCapType(swigCPtr, this, capType.swigValue());
    return this;
  }

  /**
   * Sets the cap placement.
   *
   * @param capPlacement Whether the caps are placed inside or outside of the line.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setCapPlacement(Line.CapPlacement capPlacement) {
    TomTomNavKitMapJNI.LineBuilder_setCapPlacement(swigCPtr, this, capPlacement.swigValue());
    return this;
  }

  /**
   * Sets the join type for the line.
   *
   * @param joinType Determines whether two lines are joined with a bevel join
   * or a miter join.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setJoinType(Line.JoinType joinType) {
    TomTomNavKitMapJNI.LineBuilder_setJoinType(swigCPtr, this, joinType.swigValue());
    return this;
  }

  /**
   * Sets the color of the whole line.
   *
   * If you do not call addColor(), the same color will be used during the
   * whole line.
   *
   * @param color A Color object.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   * @throws RuntimeException
   * color is null.
  */
  
  public LineBuilder setColor(Color color) throws RuntimeException {
    // The color is passed both as a handle (0 when null) and as the Java object, so it stays
    // reachable for the duration of the call. A null color yields handle 0, which the documented
    // RuntimeException covers.
    TomTomNavKitMapJNI.LineBuilder_setColor(swigCPtr, this, Color.getCPtr(color), color);
    return this;
  }

  /**
   * Sets the color at a given position on the line.
   *
   *
   * By calling this method for multiple positions, the color at each position
   * is determined by linear interpolation. If only one position is specified,
   * the color is the same during the whole line. Make sure to call setColor()
   * at least once before calling this method.
   *
   * @param position Position on the line. Must be between 0 and 1.
   * @param color A Color object.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   * @throws IllegalArgumentException
   * Position is not between 0 and 1 or color is null.
   * @throws RuntimeException
   * setColor() has not yet been called.
  */
  
  public LineBuilder addColor(double position, Color color) throws IllegalArgumentException, RuntimeException {
    // Requires an earlier setColor(). Example: addColor(0, red) then addColor(1, blue) gives 75%
    // red and 25% blue at position 0.25.
    TomTomNavKitMapJNI.LineBuilder_addColor(swigCPtr, this, position, Color.getCPtr(color), color);
    return this;
  }

  /**
   * Sets the width of the whole line.
   *
   *
   * If you do not call this method, a default width will be used. If you do
   * not call addWidth(), the same width will be used during the whole line.
   *
   * @param width Width of the line.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   * @throws IllegalArgumentException
   * Width is invalid.
  */
  
  public LineBuilder setWidth(double width) throws IllegalArgumentException, RuntimeException {
    // Without this call, the width is the value of getKDefaultWidth().
    TomTomNavKitMapJNI.LineBuilder_setWidth(swigCPtr, this, width);
    return this;
  }

  /**
   * Sets the line width at a given position on the line.
   *
   *
   * By calling this method for multiple positions, a line will be constructed
   * with different widths. If only one position is specified, the width is the
   * same during the whole line. Make sure to call setWidth() at least once
   * before calling this method.
   *
   * @param position Position on the line. Must be between 0 and 1.
   * @param width Width of the line.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   * @throws IllegalArgumentException
   * Position is not between 0 and 1.
   * @throws RuntimeException
   * setWidth() has not yet been called.
  */
  
  public LineBuilder addWidth(double position, double width) throws IllegalArgumentException, RuntimeException {
    // Requires an earlier setWidth(). The position must lie in [0, 1].
    TomTomNavKitMapJNI.LineBuilder_addWidth(swigCPtr, this, position, width);
    return this;
  }

  /**
   * Sets the offset for the whole line.
   *
   *
   * If you do not call this method, a default offset will be used. If you do
   * not call addOffset(), the same offset will be used during the whole line.
   *
   * @param offset Distance that the line is moved relative to the given
   * coordinates.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setOffset(double offset) throws RuntimeException {
    // Without this call, the offset is the value of getKDefaultOffset().
    TomTomNavKitMapJNI.LineBuilder_setOffset(swigCPtr, this, offset);
    return this;
  }

  /**
   * Sets the line offset at a given position on the line.
   *
   *
   * By calling this method for multiple positions, a line will be constructed
   * with different offsets. If only one position is specified, the offset is
   * the same during the whole line. Make sure to call setOffset() at least once
   * before calling this method.
   *
   * @param position Position on the line. Must be between 0 and 1.
   * @param offset Distance that the line is moved relative to the given
   * coordinates.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   * @throws IllegalArgumentException
   * Position is not between 0 and 1.
   * @throws RuntimeException
   * setOffset() has not yet been called.
  */
  
  public LineBuilder addOffset(double position, double offset) throws IllegalArgumentException, RuntimeException {
    // Requires an earlier setOffset(). The position must lie in [0, 1].
    TomTomNavKitMapJNI.LineBuilder_addOffset(swigCPtr, this, position, offset);
    return this;
  }

  /**
   * Sets the color of the whole outline.
   *
   * If you do not call addOutlineColor(), the same color will be used during
   * the whole outline.
   *
   * @param color A Color object.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   * @throws RuntimeException
   * color is null.
  */
  
  public LineBuilder setOutlineColor(Color color) throws RuntimeException {
    TomTomNavKitMapJNI.LineBuilder_setOutlineColor(swigCPtr, this, Color.getCPtr(color), color);
    return this;
  }

  /**
   * Sets the color at a given position on the outline.
   *
   *
   * By calling this method for multiple positions, the color at each position
   * is determined by linear interpolation. If only one position is specified,
   * the color is the same during the whole outline. Make sure to call
   * setOutlineColor() at least once before calling this method.
   *
   * @param position Position on the outline. Must be between 0 and 1.
   * @param color A Color object.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   * @throws IllegalArgumentException
   * Position is not between 0 and 1 or color is null.
   * @throws RuntimeException
   * setOutlineColor() has not yet been called.
  */
  
  public LineBuilder addOutlineColor(double position, Color color) throws IllegalArgumentException, RuntimeException {
    // Requires an earlier setOutlineColor(). Interpolation works as in addColor().
    TomTomNavKitMapJNI.LineBuilder_addOutlineColor(swigCPtr, this, position, Color.getCPtr(color), color);
    return this;
  }

  /**
   * Sets the width of the whole outline.
   *
   *
   * If you do not call this method, a default width will be used. If you do
   * not call addOutlineWidth(), the same width will be used during the whole
   * outline.
   *
   * @param width Width of the outline.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   * @throws IllegalArgumentException
   * Width is invalid.
  */
  
  public LineBuilder setOutlineWidth(double width) throws IllegalArgumentException, RuntimeException {
    // Without this call, the outline width is the value of getKDefaultOutlineWidth().
    TomTomNavKitMapJNI.LineBuilder_setOutlineWidth(swigCPtr, this, width);
    return this;
  }

  /**
   * Sets the outline width at a given position on the line.
   *
   *
   * By calling this method for multiple positions, a line will be constructed
   * with different widths. If only one position is specified, the width is the
   * same during the whole outline. Make sure to call setOutlineWidth() at least
   * once before calling this method.
   *
   * @param position Position on the line. Must be between 0 and 1.
   * @param width Width of the outline.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   * @throws IllegalArgumentException
   * Position is not between 0 and 1.
   * @throws RuntimeException
   * setOutlineWidth() has not yet been called.
  */
  
  public LineBuilder addOutlineWidth(double position, double width) throws IllegalArgumentException, RuntimeException {
    // Requires an earlier setOutlineWidth().
    TomTomNavKitMapJNI.LineBuilder_addOutlineWidth(swigCPtr, this, position, width);
    return this;
  }

  /** 
   * Sets the cap type for the start of the outline.
   *
   * @param capType Cap type of the outline.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setOutlineStartCapType(Line.CapType capType) {
    TomTomNavKitMapJNI.LineBuilder_setOutlineStartCapType(swigCPtr, this, capType.swigValue());
    return this;
  }

  /**
   * Sets the cap type for the end of the outline.
   *
   * @param capType Cap type of the outline.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setOutlineEndCapType(Line.CapType capType) {
    TomTomNavKitMapJNI.LineBuilder_setOutlineEndCapType(swigCPtr, this, capType.swigValue());
    return this;
  }

  /**
   * Sets the cap type for both the start and end of the outline.
   *
   * @param capType Cap type of the outline used on both the start and the end of the outline.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setOutlineCapType(Line.CapType capType) {
    TomTomNavKitMapJNI.LineBuilder_setOutlineCapType(swigCPtr, this, capType.swigValue());
    return this;
  }

  /** 
   * Sets the color of the part of the line that comes before the current
   * position of the navigating user.
   *
   * If you call setPassedColor() but not addPassedColor(), the passed color
   * is the same during the whole line.
   *
   * @param passedColor A Color object.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   * @throws RuntimeException
   * passedColor is null.
  */
  
  public LineBuilder setPassedColor(Color passedColor) throws RuntimeException {
    // Applies only to the part before the user's current position. The color from setColor() still
    // covers the rest.
    TomTomNavKitMapJNI.LineBuilder_setPassedColor(swigCPtr, this, Color.getCPtr(passedColor), passedColor);
    return this;
  }

  /**
   * Sets the passed color at a given position on the line. 
   *
   *
   * By calling this method for multiple positions, the color at each position
   * is determined by linear interpolation. If only one position is specified,
   * the color is the same during the whole line. Make sure to call
   * setPassedColor() at least once before calling this method.
   *
   * @param position Position on the line. Must be between 0 and 1.
   * @param color A Color object.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   * @throws IllegalArgumentException
   * Position is not between 0 and 1 or color is null.
   * @throws RuntimeException
   * setPassedColor() has not yet been called.
  */
  
  public LineBuilder addPassedColor(double position, Color color) throws IllegalArgumentException, RuntimeException {
    // Requires an earlier setPassedColor().
    TomTomNavKitMapJNI.LineBuilder_addPassedColor(swigCPtr, this, position, Color.getCPtr(color), color);
    return this;
  }

  /** 
   * Sets the color of the part of the outline that comes before the current
   * position of the navigating user. 
   *
   * If you call setOutlinePassedColor() but not addOutlinePassedColor(), the
   * passed color is the same during the whole outline.
   *
   * @param passedColor A Color object.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   * @throws RuntimeException
   * passedColor is null.
  */
  
  public LineBuilder setOutlinePassedColor(Color passedColor) throws RuntimeException {
    TomTomNavKitMapJNI.LineBuilder_setOutlinePassedColor(swigCPtr, this, Color.getCPtr(passedColor), passedColor);
    return this;
  }

  /**
   * Specifies the passed color at a given position in the outline. 
   *
   *
   * By calling this method for multiple positions, the color at each position
   * is determined by linear interpolation. If only one position is specified,
   * the color is the same during the whole outline. Make sure to call
   * setOutlinePassedColor() at least once before calling this method.
   *
   * @param position Position on the outline. Must be between 0 and 1.
   * @param color A Color object.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   * @throws IllegalArgumentException
   * Position is not between 0 and 1 or color is null.
   * @throws RuntimeException
   * setOutlinePassedColor() has not yet been called.
  */
  
  public LineBuilder addOutlinePassedColor(double position, Color color) throws IllegalArgumentException, RuntimeException {
    // Requires an earlier setOutlinePassedColor().
    TomTomNavKitMapJNI.LineBuilder_addOutlinePassedColor(swigCPtr, this, position, Color.getCPtr(color), color);
    return this;
  }

  /**
   * Reserves storage for coordinates when the total number of coordinates is
   * already known.
   *
   * Using this method is optional.
   *
   *
   * @param reserveSize The number of coordinates to reserve memory for.
   * @param fixedSize Whether the reserved size is fixed.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder reserveCoordinates(long reserveSize, boolean fixedSize) {
    // Optional. It only prepares storage, and coordinates still have to be added with
    // addCoordinate().
    TomTomNavKitMapJNI.LineBuilder_reserveCoordinates__SWIG_0(swigCPtr, this, reserveSize, fixedSize);
    return this;
  }

  /**
   * Omits fixedSize and leaves that choice to the native overload.
   */
  public LineBuilder reserveCoordinates(long reserveSize) {
    TomTomNavKitMapJNI.LineBuilder_reserveCoordinates__SWIG_1(swigCPtr, this, reserveSize);
    return this;
  }

  /**
   * Add a new coordinate to the line.
   *
   *
   * The coordinates will be interpreted as the line coordinates and cannot be
   * null.
   *
   * @param coordinate A Coordinate object.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   * @throws RuntimeException
   * coordinate is null.
  */
  
  public LineBuilder addCoordinate(Coordinate coordinate) throws RuntimeException {
    // Coordinates are appended in call order. A null coordinate yields handle 0, which the
    // documented RuntimeException covers.
    TomTomNavKitMapJNI.LineBuilder_addCoordinate__SWIG_0(swigCPtr, this, Coordinate.getCPtr(coordinate), coordinate);
    return this;
  }

  /**
   * Add a new coordinate to the line.
   *
   *
   * The coordinates will be interpreted as the line coordinates and cannot be
   * null.
   *
   * @param coordinate A Coordinate object.
   * @param offset Offset for this coordinate.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   * @throws RuntimeException
   * coordinate is null.
  */
  
  public LineBuilder addCoordinate(Coordinate coordinate, double offset) throws RuntimeException {
    // Same as the single-argument overload, but also passes an offset for this coordinate.
    TomTomNavKitMapJNI.LineBuilder_addCoordinate__SWIG_1(swigCPtr, this, Coordinate.getCPtr(coordinate), coordinate, offset);
    return this;
  }

  /**
   * Set the position from which the line starts.
   *
   * @param coordinate Coordinates from which the line starts.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setLeadingCoordinate(Coordinate coordinate) {
    TomTomNavKitMapJNI.LineBuilder_setLeadingCoordinate(swigCPtr, this, Coordinate.getCPtr(coordinate), coordinate);
    return this;
  }

  /**
   * Defines the position towards which the line travels.
   *
   * @param coordinate The coordinate towards which the line travels.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setTrailingCoordinate(Coordinate coordinate) {
    TomTomNavKitMapJNI.LineBuilder_setTrailingCoordinate(swigCPtr, this, Coordinate.getCPtr(coordinate), coordinate);
    return this;
  }

  /**
   * Enables the line to have a pattern on the inside of the line.
   *
   * @param patternType One of the built in PatternType (kSolid, kDashes, kArrows, kDiagonals,
   * kDots, kChevrons)
   * @param unit The unit of the pattern.
   * @param repeat Whether the pattern is repeated at a fixed interval or as a whole.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setPattern(Line.PatternType patternType, Unit unit, Line.PatternRepeat repeat) {
    // A null unit or repeat throws a NullPointerException before the native call, just as a null
    // patternType does.
    TomTomNavKitMapJNI.LineBuilder_setPattern__SWIG_0(swigCPtr, this, patternType.swigValue(), unit.swigValue(), repeat.swigValue());
    return this;
  }

  /**
   * Leaves the repeat mode to the native overload.
   */
  public LineBuilder setPattern(Line.PatternType patternType, Unit unit) {
    TomTomNavKitMapJNI.LineBuilder_setPattern__SWIG_1(swigCPtr, this, patternType.swigValue(), unit.swigValue());
    return this;
  }

  /**
   * Leaves both unit and repeat mode to the native overload.
   */
  public LineBuilder setPattern(Line.PatternType patternType) {
    TomTomNavKitMapJNI.LineBuilder_setPattern__SWIG_2(swigCPtr, this, patternType.swigValue());
    return this;
  }

  /**
   * Sets the gap color of the pattern for the whole line.
   *
   * @param color A Color object.
   *
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   *
   * @exception RuntimeException
   * color is null.
  */
  
  public LineBuilder setGapColor(Color color) throws RuntimeException {
    TomTomNavKitMapJNI.LineBuilder_setGapColor(swigCPtr, this, Color.getCPtr(color), color);
    return this;
  }

  /**
   * Sets the line gap color at a given position on the line.
   *
   *
   * By calling this method for multiple positions, a line will be constructed
   * with different gap colors. If only one position is specified, the gap color
   * of the pattern is the same for the whole line. To set a pattern, see the
   * setPattern() methods. Make sure to call setGapColor() at least once before
   * calling this method.
   *
   * @param position Position on the line.  Must be between 0 and 1.
   * @param color A Color object.
   *
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   *
   * @exception IllegalArgumentException
   * Position is not between 0 and 1 or color is null.
   * @exception RuntimeException
   * setGapColor has not yet been called.
  */
  
  public LineBuilder addGapColor(double position, Color color) throws IllegalArgumentException, RuntimeException {
    // Requires an earlier setGapColor(), and a pattern set with setPattern() for the gaps to
    // exist.
    TomTomNavKitMapJNI.LineBuilder_addGapColor(swigCPtr, this, position, Color.getCPtr(color), color);
    return this;
  }

  /**
   * Sets the dash length of the dashes pattern for the whole line.
   *
   * To set a pattern, see the setPattern() methods.
   *
   * @param dashLength The length of the dash section of the pattern.
   *
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   *
   * @exception IllegalArgumentException
   * dashLength is invalid.
  */
  
  public LineBuilder setDashLength(double dashLength) throws IllegalArgumentException, RuntimeException {
    TomTomNavKitMapJNI.LineBuilder_setDashLength(swigCPtr, this, dashLength);
    return this;
  }

  /**
   * Adds a dash length of the dashes pattern for this line segment.
   *
   *
   * The position here indicates the starting position of the segment.
   *
   * By calling this method for multiple positions, a line will be constructed
   * with different dash lengths. Make sure to call setDashLength() at least
   * once before calling this method.
   *
   * @param position Position of the segment of the line. Must be between 0 and 1.
   * @param dashLength The length of the dash section of the pattern for this section of the line.
   *
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   *
   * @exception IllegalArgumentException
   * Position is not between 0 and 1.
   * @exception RuntimeException
   * setDashLength has not yet been called.
  */
  
  public LineBuilder addDashLength(double position, double dashLength) throws IllegalArgumentException, RuntimeException {
    // The position marks where a segment starts. The segment runs to the next added position, or
    // to the end of the line.
    TomTomNavKitMapJNI.LineBuilder_addDashLength(swigCPtr, this, position, dashLength);
    return this;
  }

  /**
   * Sets the pattern length, in other words gap and dash combined, for the
   * whole line.
   *
   * To set a pattern, see the setPattern() methods.
   *
   * @param patternLength The length of the complete pattern.
   *
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   *
   * @exception IllegalArgumentException
   * patternLength is invalid.
  */
  
  public LineBuilder setPatternLength(double patternLength) throws IllegalArgumentException, RuntimeException {
    TomTomNavKitMapJNI.LineBuilder_setPatternLength(swigCPtr, this, patternLength);
    return this;
  }

  /**
   * Adds a pattern length, in other words gap and dash combined, for this
   * line segment.
   *
   *
   * This method will not modify the pattern in any other way. The position here
   * indicates the starting position of the segment. The length of the segment
   * is the distance to the next added segment or the end of the line if no
   * further segments are added.
   *
   * By calling this method for multiple positions, a line will be constructed
   * with different pattern lengths. If only one position is specified, the
   * pattern length is the same for the whole line.
   *
   * To set a pattern, see the setPattern() methods. Make sure to call
   * setPatternLength() at least once before calling this method.
   *
   * @param position Position of the segment of the line.  Must be between 0 and 1.
   * @param patternLength The length of the complete pattern for this section of the line.
   *
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   *
   * @exception IllegalArgumentException
   * Position is not between 0 and 1.
   * @exception RuntimeException
   * setPatternLength has not yet been called.
  */
  
  public LineBuilder addPatternLength(double position, double patternLength) throws IllegalArgumentException, RuntimeException {
    // Example: setPatternLength(10), addPatternLength(0, 10), addPatternLength(0.6, 20) gives
    // length 10 from 0 to 0.6 and 20 from 0.6 to 1.
    TomTomNavKitMapJNI.LineBuilder_addPatternLength(swigCPtr, this, position, patternLength);
    return this;
  }

  /** 
   * Sets the pattern begin offset for the whole line.
   *
   * To set a pattern, see the setPattern() methods.
   *
   * @param beginOffset The pattern begin offset.
   *
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setPatternBeginOffset(double beginOffset) throws RuntimeException {
    TomTomNavKitMapJNI.LineBuilder_setPatternBeginOffset(swigCPtr, this, beginOffset);
    return this;
  }

  /** 
   * Adds the pattern begin offset for this line segment.
   *
   * The position here indicates the starting position of the segment.
   *
   * By calling this method for multiple positions, a line with different
   * pattern begin offsets can be constructed. Make sure to call
   * setPatternBeginOffset() at least once before calling this method.
   *
   * @param position Position on the line. Must be between 0 and 1.
   * @param beginOffset The pattern begin offset for this section of the line.
   *
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   *
   * @exception IllegalArgumentException
   * Position is not between 0 and 1.
   * @exception RuntimeException
   * setPatternBeginOffset has not yet been called.
  */
  
  public LineBuilder addPatternBeginOffset(double position, double beginOffset) throws IllegalArgumentException, RuntimeException {
    // Requires an earlier setPatternBeginOffset(). As with the other segment methods, the position
    // is where the segment starts.
    TomTomNavKitMapJNI.LineBuilder_addPatternBeginOffset(swigCPtr, this, position, beginOffset);
    return this;
  }

  /** 
   * Sets the pattern end offset for the whole line.
   *
   * To set a pattern, see the setPattern() methods.
   *
   * @param endOffset The pattern end offset.
   *
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setPatternEndOffset(double endOffset) throws RuntimeException {
    TomTomNavKitMapJNI.LineBuilder_setPatternEndOffset(swigCPtr, this, endOffset);
    return this;
  }

  /** 
   * Adds the pattern end offset for this line segment.
   *
   * The position here indicates the starting position of the segment.
   *
   * By calling this method for multiple positions, a line with different
   * pattern end offsets can be constructed. Make sure to call
   * setPatternEndOffset() at least once before calling this method.
   *
   * @param position Position on the line. Must be between 0 and 1.
   * @param endOffset The pattern end offset for this section of the line.
   *
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls. 
   *
   * @exception IllegalArgumentException
   * Position is not between 0 and 1.
   * @exception RuntimeException
   * setPatternEndOffset has not yet been called.
  */
  
  public LineBuilder addPatternEndOffset(double position, double endOffset) throws IllegalArgumentException, RuntimeException {
    // Requires an earlier setPatternEndOffset(). The position is where the segment starts.
    TomTomNavKitMapJNI.LineBuilder_addPatternEndOffset(swigCPtr, this, position, endOffset);
    return this;
  }

  /** 
   * Sets the outline style. The outline can be drawn solid, around the
   * pattern or before and after the pattern.
   * @param outlineStyle Outline style setting diversifying the way of displaying patterns.
   *
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setOutlineStyle(Line.OutlineStyle outlineStyle) {
    TomTomNavKitMapJNI.LineBuilder_setOutlineStyle(swigCPtr, this, outlineStyle.swigValue());
    return this;
  }

  /**
   * Sets the gap color of the outline pattern for the whole outline.
   *
   * @param color Color of the gap.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
   *
   * @exception RuntimeException
   * color is null.
  */
  
  public LineBuilder setOutlineGapColor(Color color) throws RuntimeException {
    TomTomNavKitMapJNI.LineBuilder_setOutlineGapColor(swigCPtr, this, Color.getCPtr(color), color);
    return this;
  }

  /**
   * Sets the outline gap color at a given position on the outline.
   *
   *
   * By calling this method for multiple positions, an outline will be
   * constructed with different gap colors. Make sure to call
   * setOutlineGapColor() at least once before calling this method.
   *
   * @param position Position on the outline. Must be between 0 and 1.
   * @param color A Color object.
   *
   * @return The updated line builder. Always returns the same object and
   * is only used for chaining calls.
   *
   * @exception IllegalArgumentException
   * Position is not between 0 and 1 or color is null.
   * @exception RuntimeException
   * setOutlineGapColor has not yet been called.
  */
  
  public LineBuilder addOutlineGapColor(double position, Color color) throws IllegalArgumentException, RuntimeException {
    // Requires an earlier setOutlineGapColor().
    TomTomNavKitMapJNI.LineBuilder_addOutlineGapColor(swigCPtr, this, position, Color.getCPtr(color), color);
    return this;
  }

  /**
   * Sets line thinning.
   *
   * @param enableThinning Boolean determining if thinning is performed.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setThinningEnabled(boolean enableThinning) {
    TomTomNavKitMapJNI.LineBuilder_setThinningEnabled(swigCPtr, this, enableThinning);
    return this;
  }

  /**
   * Sets the unit in which widths and offsets are measured.
   *
   * @param unit The unit for widths and offsets.
   * @return The updated line builder. Always returns the same object and is
   * only used for chaining calls.
  */
  
  public LineBuilder setUnit(Unit unit) {
    // Determines how widths and offsets are interpreted, so a value like 2.0 means different sizes
    // under different units.
    TomTomNavKitMapJNI.LineBuilder_setUnit(swigCPtr, this, unit.swigValue());
    return this;
  }

  /**
   * Builds a line on the given layer.
   *
   *
   * Changing the specifications after calling this method will have no effect
   * on the returned object. If there is a problem creating the object on the
   * native side, null is returned.
   *
   * @param layer The layer used to create a line.
   * @return A line object, or null in case there is a problem with the line or layer.
  */
  
  public Line build(Layer layer) {
    // A null layer is sent as handle 0. A zero result becomes null rather than a Line wrapping
    // handle 0. A returned Line owns its native object.
    long cPtr = TomTomNavKitMapJNI.LineBuilder_build(swigCPtr, this, Layer.getCPtr(layer), layer);
    return (cPtr == 0) ? null : new Line(cPtr, true);
  }

  /**
   * Default line width. 
  */
  
  public static double getKDefaultWidth() {
    // Read from native code on every call, not cached.
    return TomTomNavKitMapJNI.LineBuilder_kDefaultWidth_get();
  }

  /**
   * Default line offset. 
  */
  
  public static double getKDefaultOffset() {
    return TomTomNavKitMapJNI.LineBuilder_kDefaultOffset_get();
  }

  /**
   * Default outline width. 
  */
  
  public static double getKDefaultOutlineWidth() {
    return TomTomNavKitMapJNI.LineBuilder_kDefaultOutlineWidth_get();
  }

  /**
   * Wraps an existing native builder. With cMemoryOwn set to true, this object frees it in
   * delete().
   */
  public LineBuilder(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Maps null to handle 0 for native calls.
   */
  public static long getCPtr(LineBuilder obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized, and clears ownership before freeing, so the finalizer and an explicit call never
   * free twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomNavKitMapJNI.delete_LineBuilder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Transient because the native handle has no meaning outside this process. The value 0 means
   * there is no native builder.
   */
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
}
