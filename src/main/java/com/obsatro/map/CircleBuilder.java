package com.obsatro.map;

public class CircleBuilder {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;
	
	public CircleBuilder(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	public static long getCPtr(CircleBuilder obj) {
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
				TomTomMapJNI.delete_CircleBuilder(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	public CircleBuilder() {
		// A builder created here owns and frees its native object.
		this(TomTomMapJNI.new_CircleBuilder(), true);
	}
	
	/**
	 * Set the position of the Circle.
	 * 
	 * @param coordinate The geographical position.
	 * @return A reference to the CircleBuilder object for builder pattern.
	 */
	public CircleBuilder setCoordinate(Coordinate coordinate) {
		// Every setter returns this same instance so calls can be chained; a null argument is
		// passed as pointer zero.
		TomTomMapJNI.CircleBuilder_setCoordinate(swigCPtr, this, Coordinate.getCPtr(coordinate), coordinate);
		return this;
	}
	
	/**
	 * Set the color of the Circle.
	 * 
	 * @param color The color of the Circle.
	 * @return A reference to the CircleBuilder object for builder pattern.
	 */
	public CircleBuilder setColor(Color color) {
		TomTomMapJNI.CircleBuilder_setColor(swigCPtr, this, Color.getCPtr(color), color);
		return this;
	}
	
	/**
	 * Clear radius.
	 * 
	 * @return A reference to the CircleBuilder object for builder pattern.
	 */
	public CircleBuilder clearRadius() {
		// Clears only the inner radius; outer settings need clearOuter.
		TomTomMapJNI.CircleBuilder_clearRadius(swigCPtr, this);
		return this;
	}
	
	/**
	 * Set radius.
	 * 
	 * @param radiusMeters Radius to set in meters.
	 * @throws IllegalArgumentException Thrown when input is out of domain range.
	 * @throws RuntimeException Thrown when the native call fails.
	 * @return A reference to the CircleBuilder object for builder pattern.
	 */
	public CircleBuilder setRadius(double radiusMeters) throws IllegalArgumentException, RuntimeException {
		// Range checks happen in native code: an out-of-range radius arrives as
		// IllegalArgumentException, a native failure as RuntimeException, and then no builder is
		// returned.
		TomTomMapJNI.CircleBuilder_setRadius(swigCPtr, this, radiusMeters);
		return this;
	}
	
	/**
	 * Add additional radius.
	 * 
	 * @param radiusMeters Radius to add in meters.
	 * @param amplitude A factor for determining the amplitude of the radius.
	 * @return A reference to the CircleBuilder object for builder pattern.
	 */
	public CircleBuilder addRadius(double radiusMeters, double amplitude) throws IllegalArgumentException,
			RuntimeException {
		// Errors are reported as for setRadius; amplitude is passed on unchanged.
		TomTomMapJNI.CircleBuilder_addRadius(swigCPtr, this, radiusMeters, amplitude);
		return this;
	}
	
	/**
	 * Set the outer color of the Circle.
	 * 
	 * @param color The color of outer circle.
	 * @return A reference to the CircleBuilder object for builder pattern.
	 */
	public CircleBuilder setOuterColor(Color color) {
		TomTomMapJNI.CircleBuilder_setOuterColor(swigCPtr, this, Color.getCPtr(color), color);
		return this;
	}
	
	/**
	 * Set radius for the outer circle.
	 * 
	 * @param radiusMeters Radius in meters.
	 * @throws IllegalArgumentException Thrown when input is out of domain range.
	 * @throws RuntimeException Thrown when the native call fails.
	 * @return A reference to the CircleBuilder object for builder pattern.
	 */
	public CircleBuilder setOuterRadius(double radiusMeters) throws IllegalArgumentException, RuntimeException {
		// Same error contract as setRadius, applied to the outer circle.
		TomTomMapJNI.CircleBuilder_setOuterRadius(swigCPtr, this, radiusMeters);
		return this;
	}
	
	/**
	 * Add additional radius for the outer circle.
	 * 
	 * @param radiusMeters Radius to add in meters.
	 * @param amplitude A factor for determining the amplitude of the radius.
	 * @return A reference to the CircleBuilder object for builder pattern.
	 */
	public CircleBuilder addOuterRadius(double radiusMeters, double amplitude) throws IllegalArgumentException,
			RuntimeException {
		// Errors are reported as for setOuterRadius; amplitude is passed on unchanged.
		TomTomMapJNI.CircleBuilder_addOuterRadius(swigCPtr, this, radiusMeters, amplitude);
		return this;
	}
	
	/**
	 * Clear all settings related to outer radius or color.
	 * 
	 * @return A reference to the CircleBuilder object for builder pattern.
	 */
	public CircleBuilder clearOuter() {
		// Resets everything set by setOuterColor, setOuterRadius and addOuterRadius.
		TomTomMapJNI.CircleBuilder_clearOuter(swigCPtr, this);
		return this;
	}
	
}
