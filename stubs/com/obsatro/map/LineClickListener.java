// Stand-in for the SWIG proxy com.obsatro.map.LineClickListener of the native TomTomMap library; its natives are the TomTomMapJNI ones in the tree (the TomTomMap library is not available).
package com.obsatro.map;

public class LineClickListener {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public LineClickListener(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(LineClickListener obj) {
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
        TomTomMapJNI.delete_LineClickListener(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public LineClickListener() {
    this(TomTomMapJNI.new_LineClickListener(), true);
    TomTomMapJNI.LineClickListener_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public boolean onLineClick(Line line, MapClickEvent event) {
    return TomTomMapJNI.LineClickListener_onLineClick(swigCPtr, this, Line.getCPtr(line), line, MapClickEvent.getCPtr(event), event);
  }
}
