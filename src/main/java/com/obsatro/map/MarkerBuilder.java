/*
 * Describes a marker on a native builder, which the no-argument constructor makes this proxy own.
 * Each setter forwards its arguments and returns this so calls can be chained. addLabel moves on
 * to a MarkerLabelBuilder for the label and can fail with AlreadyHasLabel.
 */
package com.obsatro.map;

public class MarkerBuilder {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public MarkerBuilder(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(MarkerBuilder obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native builder once: ownership is cleared before the native delete and the pointer
   * is zeroed after, so a finalize after an explicit delete does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomMapJNI.delete_MarkerBuilder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Passes true as the ownership flag, so delete frees the native builder.
   */
  public MarkerBuilder() {
    this(TomTomMapJNI.new_MarkerBuilder(), true);
  }

  public MarkerBuilder setCoordinate(Coordinate coord) {
    TomTomMapJNI.MarkerBuilder_setCoordinate(swigCPtr, this, Coordinate.getCPtr(coord), coord);
    return this;
  }

  public MarkerBuilder setPinUri(String pin_uri) throws IllegalArgumentException {
    TomTomMapJNI.MarkerBuilder_setPinUri(swigCPtr, this, pin_uri);
    return this;
  }

  public MarkerBuilder setShieldUri(String shield_uri) throws IllegalArgumentException {
    TomTomMapJNI.MarkerBuilder_setShieldUri(swigCPtr, this, shield_uri);
    return this;
  }

  public MarkerBuilder setIconUri(String icon_uri) throws IllegalArgumentException {
    TomTomMapJNI.MarkerBuilder_setIconUri(swigCPtr, this, icon_uri);
    return this;
  }

  /**
   * Like the icon and placement anchors, x and y go to the native side as two floats in that
   * order.
   */
  public MarkerBuilder setShieldAnchor(float x, float y) {
    TomTomMapJNI.MarkerBuilder_setShieldAnchor(swigCPtr, this, x, y);
    return this;
  }

  public MarkerBuilder setIconAnchor(float x, float y) {
    TomTomMapJNI.MarkerBuilder_setIconAnchor(swigCPtr, this, x, y);
    return this;
  }

  public MarkerBuilder setPlacementAnchor(float x, float y) {
    TomTomMapJNI.MarkerBuilder_setPlacementAnchor(swigCPtr, this, x, y);
    return this;
  }

  /**
   * The label builder gets the ownership flag false, so its delete only zeroes its pointer and
   * never frees the native label builder.
   */
  public MarkerLabelBuilder addLabel() throws com.obsatro.map.MarkerBuilder.AlreadyHasLabel {
    return new MarkerLabelBuilder(TomTomMapJNI.MarkerBuilder_addLabel(swigCPtr, this), false);
  }

  public static class AlreadyHasLabel extends Exception {

    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
    }

    public AlreadyHasLabel(String msg) {
      super(msg);
    }

  }

}
