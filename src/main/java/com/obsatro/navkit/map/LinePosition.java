/*
 * Maps the two line ends to the integers used by native code, in both directions.
 */
package com.obsatro.navkit.map;

/**
 * A point on a line.
 */
public enum LinePosition {

  /** Start of the line. */
  kStart,

  /** End of the line. */
  kEnd;

  public final int swigValue() {
    return swigValue;
  }

  public static LinePosition swigToEnum(int swigValue) {
    LinePosition[] swigValues = LinePosition.class.getEnumConstants();
    // When the value equals the ordinal an index lookup answers, so swigToEnum(1) gives kEnd;
    // otherwise a scan runs, and a value such as 5 matches nothing and throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (LinePosition swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + LinePosition.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private LinePosition() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private LinePosition(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private LinePosition(LinePosition swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * The counter lives outside the enum because enum constructors may not read its own static
   * fields; kStart gets 0, kEnd 1.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
