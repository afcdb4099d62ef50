/*
 * Describes a route step by step on a native builder, which the no-argument constructor makes this
 * proxy own. Each setter forwards to the native bridge and returns this for chaining, except
 * addSegment, which returns a separate RouteSegmentBuilder. Departure, destination and waypoint
 * each have an overload that also takes an anchor coordinate. Marker and instruction visibility
 * can be set here before the route exists.
 */
package com.obsatro.map;

import java.math.BigInteger;

public class RouteBuilder {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public RouteBuilder(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(RouteBuilder obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native builder at most once; a second delete or a finalize after delete finds the
   * pointer already zeroed and returns.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomMapJNI.delete_RouteBuilder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Owning proxy, so delete or finalize frees the native builder.
   */
  public RouteBuilder() {
    this(TomTomMapJNI.new_RouteBuilder(), true);
  }

  public RouteBuilder setFollowable(boolean followable) {
    TomTomMapJNI.RouteBuilder_setFollowable(swigCPtr, this, followable);
    return this;
  }

  /**
   * millis is a BigInteger passed as it is, matching Route.setProgress.
   */
  public RouteBuilder setProgress(BigInteger millis) {
    TomTomMapJNI.RouteBuilder_setProgress(swigCPtr, this, millis);
    return this;
  }

  /**
   * Breaks the chain: the returned segment builder has the ownership flag false, and further route
   * settings must be made on this builder, not on the segment.
   */
  public RouteSegmentBuilder addSegment() {
    return new RouteSegmentBuilder(TomTomMapJNI.RouteBuilder_addSegment(swigCPtr, this), false);
  }

  public RouteBuilder setColor(Color color) {
    TomTomMapJNI.RouteBuilder_setColor(swigCPtr, this, Color.getCPtr(color), color);
    return this;
  }

  public RouteBuilder setInstructions(InstructionVector instructions) {
    TomTomMapJNI.RouteBuilder_setInstructions(swigCPtr, this, InstructionVector.getCPtr(instructions), instructions);
    return this;
  }

  public RouteBuilder setDeparture(Coordinate coord) {
    TomTomMapJNI.RouteBuilder_setDeparture__SWIG_0(swigCPtr, this, Coordinate.getCPtr(coord), coord);
    return this;
  }

  /**
   * Each coordinate goes as a pointer plus its object; a null anchor goes as pointer 0 through
   * Coordinate.getCPtr.
   */
  public RouteBuilder setDeparture(Coordinate coord, Coordinate anchor) {
    TomTomMapJNI.RouteBuilder_setDeparture__SWIG_1(swigCPtr, this, Coordinate.getCPtr(coord), coord, Coordinate.getCPtr(anchor), anchor);
    return this;
  }

  public RouteBuilder setDestination(Coordinate coord) {
    TomTomMapJNI.RouteBuilder_setDestination__SWIG_0(swigCPtr, this, Coordinate.getCPtr(coord), coord);
    return this;
  }

  public RouteBuilder setDestination(Coordinate coord, Coordinate anchor) {
    TomTomMapJNI.RouteBuilder_setDestination__SWIG_1(swigCPtr, this, Coordinate.getCPtr(coord), coord, Coordinate.getCPtr(anchor), anchor);
    return this;
  }

  public RouteBuilder addWaypoint(Coordinate coord) {
    TomTomMapJNI.RouteBuilder_addWaypoint__SWIG_0(swigCPtr, this, Coordinate.getCPtr(coord), coord);
    return this;
  }

  /**
   * Like the departure and destination overloads, this one adds an anchor next to the waypoint
   * coordinate.
   */
  public RouteBuilder addWaypoint(Coordinate coord, Coordinate anchor) {
    TomTomMapJNI.RouteBuilder_addWaypoint__SWIG_1(swigCPtr, this, Coordinate.getCPtr(coord), coord, Coordinate.getCPtr(anchor), anchor);
    return this;
  }

  public RouteBuilder clearWaypoints() {
    TomTomMapJNI.RouteBuilder_clearWaypoints(swigCPtr, this);
    return this;
  }

  public RouteBuilder setVisible(boolean visible) {
    TomTomMapJNI.RouteBuilder_setVisible(swigCPtr, this, visible);
    return this;
  }

  public RouteBuilder setInstructionsVisible(boolean show_instructions) {
    TomTomMapJNI.RouteBuilder_setInstructionsVisible(swigCPtr, this, show_instructions);
    return this;
  }

  /**
   * Declares IllegalStateException, as setDestinationMarkerVisible does, while the plain
   * visibility setters declare none.
   */
  public RouteBuilder setDepartureMarkerVisible(boolean visible) throws IllegalStateException {
    TomTomMapJNI.RouteBuilder_setDepartureMarkerVisible(swigCPtr, this, visible);
    return this;
  }

  public RouteBuilder setDestinationMarkerVisible(boolean visible) throws IllegalStateException {
    TomTomMapJNI.RouteBuilder_setDestinationMarkerVisible(swigCPtr, this, visible);
    return this;
  }

  /**
   * Declares IllegalArgumentException for the waypoint_index it receives, which is passed
   * unchanged as a long.
   */
  public RouteBuilder setWaypointMarkerVisible(long waypoint_index, boolean visible) throws IllegalArgumentException {
    TomTomMapJNI.RouteBuilder_setWaypointMarkerVisible(swigCPtr, this, waypoint_index, visible);
    return this;
  }

  public RouteBuilder setNextUnvisitedWaypointIndex(long current_waypoint_index) {
    TomTomMapJNI.RouteBuilder_setNextUnvisitedWaypointIndex(swigCPtr, this, current_waypoint_index);
    return this;
  }

  public RouteBuilder setMarkersVisible(boolean visible) {
    TomTomMapJNI.RouteBuilder_setMarkersVisible(swigCPtr, this, visible);
    return this;
  }

  public RouteBuilder setAnchorLinesVisible(boolean visible) {
    TomTomMapJNI.RouteBuilder_setAnchorLinesVisible(swigCPtr, this, visible);
    return this;
  }

}
