/*
 * Sets the style of a marker label on a native label builder. Each setter forwards to the native
 * bridge and returns this for chaining. Instances come from MarkerBuilder.addLabel, and
 * TextAnchoring maps its constants to the integers sent to the native side.
 */
package com.obsatro.map;

public class MarkerLabelBuilder {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public MarkerLabelBuilder(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(MarkerLabelBuilder obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * With the ownership flag false, as addLabel passes it, this only zeroes the pointer and skips
   * the native delete.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomMapJNI.delete_MarkerLabelBuilder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public MarkerLabelBuilder setTextColor(Color color) {
    TomTomMapJNI.MarkerLabelBuilder_setTextColor(swigCPtr, this, Color.getCPtr(color), color);
    return this;
  }

  public MarkerLabelBuilder setOutlineColor(Color color) {
    TomTomMapJNI.MarkerLabelBuilder_setOutlineColor(swigCPtr, this, Color.getCPtr(color), color);
    return this;
  }

  public MarkerLabelBuilder setText(String text) {
    TomTomMapJNI.MarkerLabelBuilder_setText(swigCPtr, this, text);
    return this;
  }

  public MarkerLabelBuilder setFontUri(String font_uri) {
    TomTomMapJNI.MarkerLabelBuilder_setFontUri(swigCPtr, this, font_uri);
    return this;
  }

  public MarkerLabelBuilder setTextSize(double size) {
    TomTomMapJNI.MarkerLabelBuilder_setTextSize(swigCPtr, this, size);
    return this;
  }

  public MarkerLabelBuilder setOutlineWidth(double width) {
    TomTomMapJNI.MarkerLabelBuilder_setOutlineWidth(swigCPtr, this, width);
    return this;
  }

  public MarkerLabelBuilder setOffset(double x, double y) {
    TomTomMapJNI.MarkerLabelBuilder_setOffset(swigCPtr, this, x, y);
    return this;
  }

  /**
   * Sends the constant's integer value; a null anchoring throws NullPointerException before any
   * native call.
   */
  public MarkerLabelBuilder setTextAnchoring(MarkerLabelBuilder.TextAnchoring anchoring) {
    TomTomMapJNI.MarkerLabelBuilder_setTextAnchoring(swigCPtr, this, anchoring.swigValue());
    return this;
  }

  public enum TextAnchoring {
    kTextAnchoringLeft,
    kTextAnchoringRight,
    kTextAnchoringCenter;

    public final int swigValue() {
      return swigValue;
    }

    /**
     * Tries the array slot whose index equals the value, then scans all constants, and throws
     * IllegalArgumentException if none match; swigToEnum(2) returns kTextAnchoringCenter through
     * the first check, and swigToEnum(5) throws.
     */
    public static MarkerLabelBuilder.TextAnchoring swigToEnum(int swigValue) {
      MarkerLabelBuilder.TextAnchoring[] swigValues = MarkerLabelBuilder.TextAnchoring.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (MarkerLabelBuilder.TextAnchoring swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + MarkerLabelBuilder.TextAnchoring.class + " with value " + swigValue);
    }

    /**
     * All three constants use this constructor, so values follow declaration order from 0: Left 0,
     * Right 1, Center 2.
     */
    TextAnchoring() {
      this.swigValue = SwigNext.next++;
    }

    TextAnchoring(int swigValue) {
      this.swigValue = swigValue;
      SwigNext.next = swigValue+1;
    }

    TextAnchoring(MarkerLabelBuilder.TextAnchoring swigEnum) {
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    /**
     * Keeps the counter outside the enum because an enum constructor may not read a non-constant
     * static field of its own enum.
     */
    private static class SwigNext {
      private static int next;
    }
  }

}
