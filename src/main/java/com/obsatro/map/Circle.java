package com.obsatro.map;

/**
 * View Circle represents a circle at a location on the earth.
 */
public class Circle {
	
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;
	
	public Circle(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	public static long getCPtr(Circle obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	
	@Override
	protected void finalize() {
		delete();
	}
	
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				TomTomMapJNI.delete_Circle(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	private CircleClickListener mCircleClickListener;
	
	// This function makes the SWIG cpointer for the object and adds a reference to it
	// to keep the java object from being garbage collected by Java but still
	// letting it be disposed by the manual ownership regime.
	private long getCPtrAndAddReference(CircleClickListener listener) {
		// Storing the listener keeps it reachable while this Circle lives; a new call replaces the
		// old one and null clears it.
		mCircleClickListener = listener;
		return CircleClickListener.getCPtr(listener);
	}
	
	public void setClickListener(CircleClickListener listener) {
		// A null listener goes to native code as pointer zero.
		TomTomMapJNI.Circle_setClickListener(swigCPtr, this, getCPtrAndAddReference(listener), listener);
	}
	
}
