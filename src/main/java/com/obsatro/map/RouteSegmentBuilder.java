/*
 * Builds a native route segment through a fluent wrapper. setSegmentType chooses regular or
 * tunnel, reserveCoordinates forwards a count, and addCoordinate forwards one coordinate with its
 * distance. Each call returns this for chaining. Lifetime follows the handle-and-ownership
 * pattern, so delete() frees the native builder only when this wrapper owns it. No constructor
 * here creates a native builder, so instances come only from the (long, boolean) constructor.
 */
package com.obsatro.map;

public class RouteSegmentBuilder {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public RouteSegmentBuilder(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(RouteSegmentBuilder obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        // Ownership is cleared before the native delete, so a later finalize() cannot free the
        // builder again.
        TomTomMapJNI.delete_RouteSegmentBuilder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public RouteSegmentBuilder setSegmentType(RouteSegmentBuilder.SegmentType segmentType) {
    // Only the enum's integer code crosses to native code. A null segmentType throws
    // NullPointerException here, before any native call.
    TomTomMapJNI.RouteSegmentBuilder_setSegmentType(swigCPtr, this, segmentType.swigValue());
    return this;
  }

  public RouteSegmentBuilder reserveCoordinates(long count) {
    // count is forwarded unchanged. Returning this lets the call open a chain that continues with
    // addCoordinate.
    TomTomMapJNI.RouteSegmentBuilder_reserveCoordinates(swigCPtr, this, count);
    return this;
  }

  public RouteSegmentBuilder addCoordinate(Coordinate coordinate, double distance) {
    // The Java coordinate is passed alongside its handle, so it stays reachable while native code
    // reads it.
    TomTomMapJNI.RouteSegmentBuilder_addCoordinate(swigCPtr, this, Coordinate.getCPtr(coordinate), coordinate, distance);
    return this;
  }

  public static enum SegmentType {
    kSegmentTypeRegular,
    kSegmentTypeTunnel;

    public final int swigValue() {
      return swigValue;
    }

    public static RouteSegmentBuilder.SegmentType swigToEnum(int swigValue) {
      RouteSegmentBuilder.SegmentType[] swigValues = RouteSegmentBuilder.SegmentType.class.getEnumConstants();
      // Same lookup as the other enums: regular is 0 and tunnel is 1. An out-of-range code such as
      // 5 fails both the index test and the search, then throws IllegalArgumentException.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (RouteSegmentBuilder.SegmentType swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + RouteSegmentBuilder.SegmentType.class + " with value " + swigValue);
    }

    private SegmentType() {
      this.swigValue = SwigNext.next++;
    }

    private SegmentType(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    private SegmentType(RouteSegmentBuilder.SegmentType swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    private static class SwigNext {
      private static int next = 0;
    }
  }

}
