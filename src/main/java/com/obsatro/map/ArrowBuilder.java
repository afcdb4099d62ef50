package com.obsatro.map;

/**
 * Builder for constructing arrows.
 */
public class ArrowBuilder {
	/**
	 * Native builder address, zero once delete has run; getCPtr maps a null builder to zero too.
	 */
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;
	
	public ArrowBuilder(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	public static long getCPtr(ArrowBuilder obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}
	
	@Override
	protected void finalize() {
		delete();
	}
	
	/**
	 * Safe to call repeatedly: native memory is freed only while this wrapper owns it, and the
	 * pointer is zeroed either way, so later calls and the finalizer do nothing.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				TomTomMapJNI.delete_ArrowBuilder(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	public ArrowBuilder() {
		// A builder created here owns its native object.
		this(TomTomMapJNI.new_ArrowBuilder(), true);
	}
	
	/**
	 * Reserve space for a number of coordinates.
	 * 
	 * @param count The number of reserved coordinates.
	 * @return A reference to the ArrowBuilder object for builder pattern.
	 */
	public ArrowBuilder reserveCoordinates(long count) {
		TomTomMapJNI.ArrowBuilder_reserveCoordinates(swigCPtr, this, count);
		return this;
	}
	
	/**
	 * Clear all coordinates.
	 * 
	 * @return A reference to the ArrowBuilder object for builder pattern.
	 */
	public ArrowBuilder clearCoordinates() {
		TomTomMapJNI.ArrowBuilder_clearCoordinates(swigCPtr, this);
		return this;
	}
	
	/**
	 * Add a coordinate.
	 * 
	 * @param coord
	 *            The coordinates to add.
	 * @return A reference to the ArrowBuilder object for builder pattern.
	 */
	public ArrowBuilder addCoordinate(Coordinate coord) {
		TomTomMapJNI.ArrowBuilder_addCoordinate(swigCPtr, this, Coordinate.getCPtr(coord), coord);
		return this;
	}
	
	/**
	 * Sets the basic color of the arrow.
	 * 
	 * @param color The color of the arrow.
	 * @return A reference to the ArrowBuilder object for builder pattern.
	 */
	public ArrowBuilder setBaseColor(Color color) {
		TomTomMapJNI.ArrowBuilder_setBaseColor(swigCPtr, this, Color.getCPtr(color), color);
		return this;
	}
	
	public ArrowBuilder clearBaseColor() {
		TomTomMapJNI.ArrowBuilder_clearBaseColor(swigCPtr, this);
		return this;
	}
	
}
