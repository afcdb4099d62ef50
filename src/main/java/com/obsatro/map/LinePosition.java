/*
 * Converts line positions to and from integer values for native calls, each constant taking its
 * value from a shared counter at construction.
 */
package com.obsatro.map;

public enum LinePosition {
  kLinePositionStart,
  kLinePositionEnd;

  public final int swigValue() {
    return swigValue;
  }

  public static LinePosition swigToEnum(int swigValue) {
    LinePosition[] swigValues = LinePosition.class.getEnumConstants();
    // Fast path: values numbered 0, 1 in declaration order sit at their own index, so 1 returns
    // kLinePositionEnd directly.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    // Linear search handles values out of index order; no match throws.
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
   * Enum constructors cannot read the enum's own statics, so the counter lives here.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
