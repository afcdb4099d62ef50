/*
 * Controls an existing native route: visibility, markers, progress, instructions and bounds
 * queries are forwarded as they are. The class also keeps Java references to change listeners in
 * mChangeListenerList and to the current click listener, so the garbage collector cannot reclaim
 * them while the native side uses them. Registration adds to the list before the native call, and
 * unregistration removes from it after the native call.
 */
package com.obsatro.map;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class Route {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  /* Java reference to the click listener, kept while it is set on the native route. */
  private RouteClickListener mRouteClickListener;

  /* Java references to the registered change listeners, kept until they are unregistered. */
  private List<RouteChangeListener> mChangeListenerList;

  public Route(long cPtr, boolean cMemoryOwn) {
    mChangeListenerList = new ArrayList<RouteChangeListener>();
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(Route obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native route once; clearing the flag first and zeroing the pointer after makes a
   * second delete or a later finalize do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomMapJNI.delete_Route(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void registerChangeListener(RouteChangeListener changeListener) {
    // Retain the Java reference until unregistered in code.
    mChangeListenerList.add(changeListener);
    this.doRegisterChangeListener(changeListener);
  }

  /**
   * ArrayList keeps duplicates, so registering one listener twice stores two entries, and one
   * unregister call removes only one of them.
   */
  public void unRegisterChangeListener(RouteChangeListener changeListener) {
    this.doUnregisterChangeListener(changeListener);
    mChangeListenerList.remove(changeListener);
  }

  /**
   * Each call replaces the previous reference, so only the latest click listener is held; a null
   * listener clears it and yields pointer 0.
   */
  private long getCPtrAndAddReference(RouteClickListener clickListener) {
    // Holding the Java reference keeps the listener alive while it is set natively.
    mRouteClickListener = clickListener;
    return RouteClickListener.getCPtr(clickListener);
  }

  public void setFollowable(boolean followable) {
    TomTomMapJNI.Route_setFollowable(swigCPtr, this, followable);
  }

  public boolean isFollowable() {
    return TomTomMapJNI.Route_isFollowable(swigCPtr, this);
  }

  /**
   * millis is a BigInteger and goes to the native side unchanged.
   */
  public void setProgress(BigInteger millis) {
    TomTomMapJNI.Route_setProgress(swigCPtr, this, millis);
  }

  public void setInstructions(InstructionVector instructions) {
    TomTomMapJNI.Route_setInstructions(swigCPtr, this, InstructionVector.getCPtr(instructions), instructions);
  }

  public void clearInstructions() {
    TomTomMapJNI.Route_clearInstructions(swigCPtr, this);
  }

  public void setColor(Color color) {
    TomTomMapJNI.Route_setColor(swigCPtr, this, Color.getCPtr(color), color);
  }

  public void setVisible(boolean visible) {
    TomTomMapJNI.Route_setVisible(swigCPtr, this, visible);
  }

  public boolean isVisible() {
    return TomTomMapJNI.Route_isVisible(swigCPtr, this);
  }

  public void setInstructionsVisible(boolean show_instructions) {
    TomTomMapJNI.Route_setInstructionsVisible(swigCPtr, this, show_instructions);
  }

  public void setDepartureMarkerVisible(boolean visible) throws IllegalStateException {
    TomTomMapJNI.Route_setDepartureMarkerVisible(swigCPtr, this, visible);
  }

  public void setDestinationMarkerVisible(boolean visible) throws IllegalStateException {
    TomTomMapJNI.Route_setDestinationMarkerVisible(swigCPtr, this, visible);
  }

  public void setWaypointMarkerVisible(long waypoint_index, boolean visible) throws IllegalArgumentException {
    TomTomMapJNI.Route_setWaypointMarkerVisible(swigCPtr, this, waypoint_index, visible);
  }

  public void setMarkersVisible(boolean visible) {
    TomTomMapJNI.Route_setMarkersVisible(swigCPtr, this, visible);
  }

  public void setNextUnvisitedWaypointIndex(long current_waypoint_index) {
    TomTomMapJNI.Route_setNextUnvisitedWaypointIndex(swigCPtr, this, current_waypoint_index);
  }

  public void setAnchorLinesVisible(boolean visible) {
    TomTomMapJNI.Route_setAnchorLinesVisible(swigCPtr, this, visible);
  }

  /**
   * Both overloads return a new owning CoordinateRegion on every call; the second also passes the
   * extent as a pointer and as the object.
   */
  public CoordinateRegion getBounds() {
    return new CoordinateRegion(TomTomMapJNI.Route_getBounds__SWIG_0(swigCPtr, this), true);
  }

  public CoordinateRegion getBounds(BoundingExtent extent) {
    return new CoordinateRegion(TomTomMapJNI.Route_getBounds__SWIG_1(swigCPtr, this, BoundingExtent.getCPtr(extent), extent), true);
  }

  private void doRegisterChangeListener(RouteChangeListener changeListener) {
    TomTomMapJNI.Route_doRegisterChangeListener(swigCPtr, this, RouteChangeListener.getCPtr(changeListener), changeListener);
  }

  private void doUnregisterChangeListener(RouteChangeListener changeListener) {
    TomTomMapJNI.Route_doUnregisterChangeListener(swigCPtr, this, RouteChangeListener.getCPtr(changeListener), changeListener);
  }

  public void setClickListener(RouteClickListener clickListener) {
    // The helper runs during argument evaluation, so the reference is stored before the native
    // call gets the listener.
    TomTomMapJNI.Route_setClickListener(swigCPtr, this, getCPtrAndAddReference(clickListener), clickListener);
  }

}
