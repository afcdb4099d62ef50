package com.obsatro.navkit.map;

import java.math.BigInteger;

/**
 * The base class for a line.
 *
 * A line consists of a sequence of coordinates. It can have a start cap and an
 * end cap, a join type, a width, a color and an offset. There can be parts of
 * the line using a different color than the rest of the line.
 *
 * Lines are created with LineBuilder.
 */
public class Line  extends Map.ObjPtrGetter {
  /**
   * Wraps an existing native line. When cMemoryOwn is true, this object frees the native line in
   * delete(). LineBuilder.build() is the only code here that calls this constructor, and it passes
   * true.
   */
  protected Line(long cPtr, boolean cMemoryOwn) {
    super();
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null Line maps to handle 0, so native calls get an empty handle instead of throwing a
   * NullPointerException here.
   */
  protected static long getCPtr(Line obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Runs delete() when the object is collected. The native line is freed only if this wrapper
   * still owns it. After an explicit delete() this does nothing.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so a caller and the finalizer thread cannot both free the same native line. The
   * ownership flag is cleared before the native delete, so a second call never frees again. The
   * handle is zeroed even when not owned, so later calls pass 0.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomNavKitMapJNI.delete_Line(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  // Keeps a Java reference to the listener so it stays alive while registered natively.
  private long getCPtrAndAddReference(LineClickListener o) {
    mLineClickListener = o;
    return LineClickListener.getCPtr(o);
  }

  private LineClickListener mLineClickListener;

  /**
   * Registers a click listener.
   *
   * Registering a new listener replaces the reference to the previously
   * registered one.
   *
   * @param clickListener An instance of LineClickListener that is notified when
   *        this object is clicked.
   */
  
  public void setClickListener(LineClickListener clickListener) {
    // getCPtrAndAddReference is evaluated as an argument, so mLineClickListener is updated before
    // the native call runs. Passing null sends handle 0 and also drops the Java reference to the
    // previous listener.
    TomTomNavKitMapJNI.Line_setClickListener(swigCPtr, this, getCPtrAndAddReference(clickListener), clickListener);
  }

  
  /**
   * swigValue is the integer sent to native code. Both constants use the no-argument constructor,
   * so kInside is 0 and kOutside is 1, in declaration order. Reordering the constants changes the
   * values sent.
   */
  public enum CapPlacement {

    /** Indicates that the cap is placed inside the line. */
    kInside,

    /** Indicates that the cap is placed outside the line. */
    kOutside;

    public final int swigValue() {
      return swigValue;
    }

    /**
     * Fast path: when the value equals a valid index and that constant carries the same value, it
     * is returned directly. For example, 1 yields kOutside with no scan. Otherwise every constant
     * is scanned, and an unknown value throws IllegalArgumentException.
     */
    public static CapPlacement swigToEnum(int swigValue) {
      CapPlacement[] swigValues = CapPlacement.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (CapPlacement swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + CapPlacement.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private CapPlacement() {
      // Takes the current counter value and advances it, so consecutive constants get consecutive
      // values.
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private CapPlacement(int swigValue) {
      this.swigValue = swigValue;
      // An explicit value resets the counter. A constant given 5, followed by a no-argument one,
      // makes the latter 6.
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private CapPlacement(CapPlacement swigEnum) {
      // Reuses another constant's value, and the constants after it continue from that value plus
      // one.
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    /**
     * The counter lives in a nested class because enum constructors may not read or write the
     * enum's own non-constant static fields.
     */
    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * Same value scheme as CapPlacement: kBevel is 0 and kMiter is 1.
   */
  public enum JoinType {

    /** Creates a bevel when joining two lines. */
    kBevel,

    /** Creates a miter when joining two lines. */
    kMiter;

    public final int swigValue() {
      return swigValue;
    }

    public static JoinType swigToEnum(int swigValue) {
      JoinType[] swigValues = JoinType.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (JoinType swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + JoinType.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private JoinType() {
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private JoinType(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private JoinType(JoinType swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * Values follow declaration order: kNone 0, kRound 1, kRectangle 2, kDiamond 3, kInverseDiamond
   * 4, kFade 5.
   */
  public enum CapType {

    /** No cap is drawn at all. */
    kNone,

    /** Round cap. */
    kRound,

    /** Rectangular cap. */
    kRectangle,

    /** Diamond cap. */
    kDiamond,

    /** Inverse Diamond cap. */
    kInverseDiamond,

    /** Fading cap. */
    kFade;

    public final int swigValue() {
      return swigValue;
    }

    public static CapType swigToEnum(int swigValue) {
      CapType[] swigValues = CapType.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (CapType swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + CapType.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private CapType() {
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private CapType(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private CapType(CapType swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * kFixedLength is 0 and kWholePattern is 1.
   */
  public enum PatternRepeat {

    /** Pattern is repeated at a fixed interval. */
    kFixedLength,

    /** The whole pattern is repeated. */
    kWholePattern;

    public final int swigValue() {
      return swigValue;
    }

    public static PatternRepeat swigToEnum(int swigValue) {
      PatternRepeat[] swigValues = PatternRepeat.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (PatternRepeat swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + PatternRepeat.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private PatternRepeat() {
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private PatternRepeat(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private PatternRepeat(PatternRepeat swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * Values run from kSolid 0 to kChevrons 5. This kSolid is a different constant from
   * OutlineStyle.kSolid.
   */
  public enum PatternType {

    /** 
     * Pattern that will not hide any part of the line and thus keep the line
     * solid on the map.
     */
    kSolid,

    /** Dashes. */
    kDashes,

    /** Arrows. */
    kArrows,

    /** Diagonals. */
    kDiagonals,

    /** Dots. */
    kDots,

    /** Chevrons. */
    kChevrons;

    public final int swigValue() {
      return swigValue;
    }

    public static PatternType swigToEnum(int swigValue) {
      PatternType[] swigValues = PatternType.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (PatternType swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + PatternType.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private PatternType() {
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private PatternType(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private PatternType(PatternType swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * kSolid is 0, kAroundThePattern 1, kBeforeAndAfterThePattern 2.
   */
  public enum OutlineStyle {

    /** The outline is drawn solid. */
    kSolid,

    /** The outline is drawn around the pattern. */
    kAroundThePattern,

    /** The outline is drawn before and after the pattern. */
    kBeforeAndAfterThePattern;

    public final int swigValue() {
      return swigValue;
    }

    public static OutlineStyle swigToEnum(int swigValue) {
      OutlineStyle[] swigValues = OutlineStyle.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (OutlineStyle swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + OutlineStyle.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private OutlineStyle() {
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private OutlineStyle(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private OutlineStyle(OutlineStyle swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

  /**
   * @hide
   *
   * Returns a string representation. 
   */
  
  public String toString() {
    return TomTomNavKitMapJNI.Line_toString(swigCPtr, this);
  }

  /**
   * @hide
   *
   * Returns the C++ pointer of the internal object.
   *
   * @return The C++ pointer.
   */
  
  BigInteger objPtr() {
    // Returned as a BigInteger, which holds the whole unsigned 64-bit range that a long cannot.
    return TomTomNavKitMapJNI.Line_objPtr(swigCPtr, this);
  }

  /**
   * Transient because a native handle has no meaning outside this process. The value 0 means the
   * wrapper no longer refers to a native line.
   */
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;
}
