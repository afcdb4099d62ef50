package com.obsatro.map;

/**
 * View class that represents the borders of the surface.
 * <p>
 * {@link CurtainBuilder} for configuring color and size of vertical curtain.
 * </p>
 */
public class Curtain {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;
	
	/**
	 * Layer.addCurtain builds these with ownership false, so delete then only clears the pointer.
	 */
	public Curtain(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	public static long getCPtr(Curtain obj) {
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
				TomTomMapJNI.delete_Curtain(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	/**
	 * Set the size of the curtain.
	 *
	 * @param size Size of the curtain in pixels.
	 */
	public void setSize(long size) {
		// Size in pixels.
		TomTomMapJNI.Curtain_setSize(swigCPtr, this, size);
	}
	
}
