package com.obsatro.map;

/**
 * Structure describing different properties of the environment that cannot be concluded without platform-specific
 * knowledge.
 * <p>
 * A function to execute on the main thread of the platform may be added with
 * {@link com.obsatro.map.Environment#doCallbackOnMainThread(Callback)}
 * </p>
 */
public class Environment {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;
	
	public Environment(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	public static long getCPtr(Environment obj) {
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
				TomTomMapJNI.delete_Environment(swigCPtr);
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
		TomTomMapJNI.Environment_change_ownership(this, swigCPtr, false);
	}
	
	/**
	 * Sets the Java flag first, then tells native code.
	 */
	public void swigTakeOwnership() {
		swigCMemOwn = true;
		TomTomMapJNI.Environment_change_ownership(this, swigCPtr, true);
	}
	
	/**
	 * The amount of dots that should be rendered on one real life inch.
	 */
	public long getDpi() {
		// Dots rendered per real-life inch.
		return TomTomMapJNI.Environment_getDpi(swigCPtr, this);
	}
	
	/**
	 * The touch tolerance used when picking objects at pixel coordinates.
	 */
	public long getTouchTolerance() {
		return TomTomMapJNI.Environment_getTouchTolerance(swigCPtr, this);
	}
	
	/**
	 * Relative or absolute path of assets directory.
	 */
	public String getAssetBasePath() {
		return TomTomMapJNI.Environment_getAssetBasePath(swigCPtr, this);
	}
	
	/**
	 * Path to which assets are extracted.
	 */
	public String getAssetExtractionPath() {
		return TomTomMapJNI.Environment_getAssetExtractionPath(swigCPtr, this);
	}
	
	/**
	 * Tells the map how many CPU cores are at its disposal.
	 */
	public long getCpuCoreCount() {
		return TomTomMapJNI.Environment_getCpuCoreCount(swigCPtr, this);
	}
	
	/**
	 * Get DpiMapping for desired behavior.
	 */
	public DpiMapping getDpiMapping() {
		// Unlike the non-owning wrappers returned elsewhere, this DpiMapping owns its native
		// memory and frees it on delete.
		return new DpiMapping(TomTomMapJNI.Environment_getDpiMapping(swigCPtr, this), true);
	}
	
	/**
	 * Perform a callback on the main thread of the platform.
	 */
	public void doCallbackOnMainThread(Callback callback) {
		// No Java reference to the callback is kept here, unlike Circle.setClickListener; null is
		// passed as pointer zero.
		TomTomMapJNI.Environment_doCallbackOnMainThread(swigCPtr, this, Callback.getCPtr(callback), callback);
	}
	
	public Environment() {
		this(TomTomMapJNI.new_Environment(), true);
		// Must follow this(...), since linking needs the pointer and ownership flag set there.
		TomTomMapJNI.Environment_director_connect(this, swigCPtr, swigCMemOwn, true);
	}
	
}
