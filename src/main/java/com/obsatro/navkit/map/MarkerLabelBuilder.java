/*
 * Wraps a native marker label builder held by a raw pointer, sending each setter to the native
 * bridge and returning this so calls can be chained. swigCPtr and swigCMemOwn together control
 * lifetime: delete, whether called directly or from finalize, frees the native object only when
 * this wrapper owns it. TextAnchoring maps its Java constants to the integer codes passed across
 * the bridge. No public constructor creates a native object here; instances come from an existing
 * pointer.
 */
package com.obsatro.navkit.map;

public class MarkerLabelBuilder {  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public MarkerLabelBuilder(long cPtr, boolean cMemoryOwn) {
swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

    public static long getCPtr(MarkerLabelBuilder obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
    protected void finalize() {
    delete();
  }

  /**
   * Clears the ownership flag before the native delete and zeroes the pointer afterwards. A second
   * call, including the one from finalize, therefore does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TomTomNavKitMapJNI.delete_MarkerLabelBuilder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  
public MarkerLabelBuilder setTextColor(Color c) {
    TomTomNavKitMapJNI.MarkerLabelBuilder_setTextColor(swigCPtr, this, Color.getCPtr(c), c);
    return this;  }

  
public MarkerLabelBuilder setOutlineColor(Color c) {
    TomTomNavKitMapJNI.MarkerLabelBuilder_setOutlineColor(swigCPtr, this, Color.getCPtr(c), c);
    return this;  }

  
public MarkerLabelBuilder setText(String text) {
    TomTomNavKitMapJNI.MarkerLabelBuilder_setText(swigCPtr, this, text);
    return this;  }

  
public MarkerLabelBuilder setFontUri(String uri) {
    TomTomNavKitMapJNI.MarkerLabelBuilder_setFontUri(swigCPtr, this, uri);
    return this;  }

  
public MarkerLabelBuilder setTextSize(double size) {
    TomTomNavKitMapJNI.MarkerLabelBuilder_setTextSize(swigCPtr, this, size);
    return this;  }

  
public MarkerLabelBuilder setOutlineWidth(double width) {
    TomTomNavKitMapJNI.MarkerLabelBuilder_setOutlineWidth(swigCPtr, this, width);
    return this;  }

  
public MarkerLabelBuilder setOffset(double x, double y) {
    TomTomNavKitMapJNI.MarkerLabelBuilder_setOffset(swigCPtr, this, x, y);
    return this;  }

  
/**
 * swigValue() is read in Java, so a null anchoring throws NullPointerException before the native
 * call is reached.
 */
public MarkerLabelBuilder setTextAnchoring(MarkerLabelBuilder.TextAnchoring anchoring) {
    TomTomNavKitMapJNI.MarkerLabelBuilder_setTextAnchoring(swigCPtr, this, anchoring.swigValue());
    return this;  }

  





public enum TextAnchoring {
kLeft,
kRight,
kCenter;

/**
 * This is the integer code sent to native code. With the no-argument constructor, kLeft is 0,
 * kRight is 1 and kCenter is 2.
 */
public final int swigValue() {
return swigValue;
}

/**
 * Tries the code as an array index first, then scans all constants. For example, 1 finds kRight
 * directly, while 5 fails both steps and throws.
 */
public static TextAnchoring swigToEnum(int swigValue) {
TextAnchoring[] swigValues = TextAnchoring.class.getEnumConstants();
if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
return swigValues[swigValue];
for (TextAnchoring swigEnum : swigValues)
if (swigEnum.swigValue == swigValue)
return swigEnum;
throw new IllegalArgumentException("No enum " + TextAnchoring.class + " with value " + swigValue);
}

@SuppressWarnings("unused")
private TextAnchoring() {
// The counter lives in a nested holder class because an enum constructor cannot read the enum's
// own non-constant static fields.
this.swigValue = SwigNext.next++;
}

@SuppressWarnings("unused")
private TextAnchoring(int swigValue) {
this.swigValue = swigValue;
// Any later no-argument constants continue numbering from one past this explicit code.
SwigNext.next = swigValue+1;
}

@SuppressWarnings("unused")
private TextAnchoring(TextAnchoring swigEnum) {
this.swigValue = swigEnum.swigValue;
SwigNext.next = this.swigValue+1;
}

private final int swigValue;

private static class SwigNext {
private static int next = 0;
}
}
}
