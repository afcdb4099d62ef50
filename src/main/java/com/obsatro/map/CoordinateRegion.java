package com.obsatro.map;

/**
 * Geographical region defined by south-west and north-east coordinates.
 */
public class CoordinateRegion {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;
	
	public CoordinateRegion(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	public static long getCPtr(CoordinateRegion obj) {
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
				TomTomMapJNI.delete_CoordinateRegion(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	public CoordinateRegion() {
		// This wrapper owns the default native region and frees it on delete.
		this(TomTomMapJNI.new_CoordinateRegion__SWIG_0(), true);
	}
	
	/**
	 * Constructs a CoordinateRegion from two Coordinates.
	 *
	 * @param southWest South west location.
	 * @param northEast North east location.
	 * @throws IllegalArgumentException Thrown when trying to create invalid Region.
	 */
	public CoordinateRegion(Coordinate southWest, Coordinate northEast) throws IllegalArgumentException {
		// Null corners are passed as pointer zero; invalid corners are rejected by native code
		// with IllegalArgumentException.
		this(TomTomMapJNI.new_CoordinateRegion__SWIG_1(Coordinate.getCPtr(southWest), southWest,
				Coordinate.getCPtr(northEast), northEast), true);
	}
	
	/**
	 * The point at the south-west of the region.
	 *
	 * @return Returns the coordinate at the south-west corner.
	 */
	public Coordinate getSouthWest() {
		// The returned Coordinate does not own its native memory, so delete on it only clears its
		// pointer.
		return new Coordinate(TomTomMapJNI.CoordinateRegion_getSouthWest(swigCPtr, this), false);
	}
	
	/**
	 * The point at the north-east of the region.
	 *
	 * @return Returns the coordinate at the north-east corner
	 */
	public Coordinate getNorthEast() {
		// Non-owning wrapper, as in getSouthWest.
		return new Coordinate(TomTomMapJNI.CoordinateRegion_getNorthEast(swigCPtr, this), false);
	}
	
	/**
	 * Returns true if region crosses the international date line.
	 *
	 * @return Whether it crosses the international date line.
	 */
	public boolean crossesIDL() {
		return TomTomMapJNI.CoordinateRegion_crossesIDL(swigCPtr, this);
	}
	
	/**
	 * Returns true if the region is empty.
	 *
	 * @return True if the region is empty.
	 */
	public boolean isEmpty() {
		return TomTomMapJNI.CoordinateRegion_isEmpty(swigCPtr, this);
	}
	
	/**
	 * Returns true if the region is valid.
	 *
	 * @return True if the region is valid.
	 */
	public boolean isValid() {
		return TomTomMapJNI.CoordinateRegion_isValid(swigCPtr, this);
	}
	
}
