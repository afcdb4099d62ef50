package com.obsatro.map;

/**
 * Curtain builder for vertical curtains.
 * <p>
 * Complements {@link Curtain} class.
 * </p>
 */
public class CurtainBuilder {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;
	
	public CurtainBuilder(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	public static long getCPtr(CurtainBuilder obj) {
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
				TomTomMapJNI.delete_CurtainBuilder(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	public CurtainBuilder() {
		// A builder created here owns and frees its native object.
		this(TomTomMapJNI.new_CurtainBuilder(), true);
	}
	
	/**
	 * Set the size of the curtain.
	 *
	 * @param size_ Size of the curtains in pixels.
	 * @return A reference to the {@link CurtainBuilder} object for builder pattern.
	 */
	public CurtainBuilder setSize(long size_) {
		// Size in pixels, as for Curtain.setSize; the same builder is returned for chaining.
		TomTomMapJNI.CurtainBuilder_setSize(swigCPtr, this, size_);
		return this;
	}
	
	/**
	 * Set the color of the curtain(s).
	 *
	 * @param color The color of the curtain.
	 * @return A reference to the {@link CurtainBuilder} object for builder pattern.
	 */
	public CurtainBuilder setColor(Color color) {
		// A null color is passed as pointer zero.
		TomTomMapJNI.CurtainBuilder_setColor(swigCPtr, this, Color.getCPtr(color), color);
		return this;
	}
	
}
