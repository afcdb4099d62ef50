// Stand-in for the SWIG proxy com.obsatro.map.EventManager of the native TomTomMap library; its natives are the TomTomMapJNI ones in the tree (the TomTomMap library is not available).
package com.obsatro.map;

public class EventManager {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public EventManager(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(EventManager obj) {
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
        TomTomMapJNI.delete_EventManager(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static class EventListener {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    public EventListener(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    public static long getCPtr(EventListener obj) {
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
          TomTomMapJNI.delete_EventManager_EventListener(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    public EventListener() {
      this(TomTomMapJNI.new_EventManager_EventListener(), true);
      TomTomMapJNI.EventManager_EventListener_director_connect(this, swigCPtr, swigCMemOwn, true);
    }

    public void onEvent(Event event) {
      TomTomMapJNI.EventManager_EventListener_onEvent(swigCPtr, this, Event.getCPtr(event), event);
    }
  }

  public static class ListenerAlreadyRegistered extends java.lang.Exception {
    public ListenerAlreadyRegistered(String msg) {
      super(msg);
    }
  }
}
