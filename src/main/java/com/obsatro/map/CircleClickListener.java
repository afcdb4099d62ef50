/*
 * Wraps a native click listener for circles. Objects made with the no-argument constructor are
 * connected as SWIG directors, so native click dispatch can reach an onCircleClick overridden in a
 * subclass. The swigCMemOwn flag decides whether delete frees the native object, and the ownership
 * methods change that flag on both sides together.
 */
package com.obsatro.map;

/** Listener class for registering onClick events on circles. */
public class CircleClickListener {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;
	
	public CircleClickListener(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	public static long getCPtr(CircleClickListener obj) {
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
				TomTomMapJNI.delete_CircleClickListener(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	/**
	 * Drops ownership first, so delete only zeroes the pointer and leaves the native object alone.
	 */
	protected void swigDirectorDisconnect() {
		swigCMemOwn = false;
		delete();
	}
	
	public void swigReleaseOwnership() {
		swigCMemOwn = false;
		TomTomMapJNI.CircleClickListener_change_ownership(this, swigCPtr, false);
	}
	
	public void swigTakeOwnership() {
		swigCMemOwn = true;
		TomTomMapJNI.CircleClickListener_change_ownership(this, swigCPtr, true);
	}
	
	public boolean onCircleClick(Circle circle, MapClickEvent clickEvent) {
		return TomTomMapJNI.CircleClickListener_onCircleClick(swigCPtr, this, Circle.getCPtr(circle), circle,
				MapClickEvent.getCPtr(clickEvent), clickEvent);
	}
	
	public CircleClickListener() {
		this(TomTomMapJNI.new_CircleClickListener(), true);
		TomTomMapJNI.CircleClickListener_director_connect(this, swigCPtr, swigCMemOwn, true);
	}
	
}
