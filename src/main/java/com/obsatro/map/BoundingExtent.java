/*
 * Wraps a native boundary-check object through the pointer in swigCPtr. The no-argument
 * constructor also registers this Java object with the native side through director_connect, so
 * native calls can reach overrides in a subclass. fitsInBoundary passes the region's pointer, or 0
 * for a null region, to the native check.
 */
package com.obsatro.map;

/**
 * Interface to define the extent of an object or path.
 */
public class BoundingExtent {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;
	
	public BoundingExtent(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	public static long getCPtr(BoundingExtent obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	
	@Override
	protected void finalize() {
		delete();
	}
	
	/**
	 * Clears the pointer even when the memory isn't owned, so a second call or the finalizer does
	 * nothing further.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				TomTomMapJNI.delete_BoundingExtent(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	protected void swigDirectorDisconnect() {
		swigCMemOwn = false;
		delete();
	}
	
	public void swigReleaseOwnership() {
		swigCMemOwn = false;
		TomTomMapJNI.BoundingExtent_change_ownership(this, swigCPtr, false);
	}
	
	public void swigTakeOwnership() {
		swigCMemOwn = true;
		TomTomMapJNI.BoundingExtent_change_ownership(this, swigCPtr, true);
	}
	
	public boolean fitsInBoundary(CoordinateRegion nextRegion) {
		return TomTomMapJNI.BoundingExtent_fitsInBoundary(swigCPtr, this, CoordinateRegion.getCPtr(nextRegion),
				nextRegion);
	}
	
	public BoundingExtent() {
		this(TomTomMapJNI.new_BoundingExtent(), true);
		TomTomMapJNI.BoundingExtent_director_connect(this, swigCPtr, swigCMemOwn, true);
	}
}
