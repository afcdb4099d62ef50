package com.obsatro.map;

/**
 * Logical class for grouping together map objects.
 * 
 * A layer holds a collection of markers, lines, arrows, routes, curtains and circles, but also more layers.
 */
public class Layer {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;
	
	public Layer(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}
	
	public static long getCPtr(Layer obj) {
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
				TomTomMapJNI.delete_Layer(swigCPtr);
			}
			swigCPtr = 0;
		}
	}
	
	/**
	 * Add sublayer.
	 * 
	 * @return Sublayer that is added.
	 * @see Layer
	 */
	public Layer addLayer() {
		// The sublayer wrapper does not own native memory, so delete on it only clears the pointer
		// and never frees the sublayer.
		return new Layer(TomTomMapJNI.Layer_addLayer(swigCPtr, this), false);
	}
	
	public void removeLayer(Layer layer) {
		TomTomMapJNI.Layer_removeLayer(swigCPtr, this, Layer.getCPtr(layer), layer);
	}
	
	/**
	 * Move a sublayer.
	 * 
	 * @param layer Layer to move.
	 * @param index Index relative to current index.
	 */
	public void moveLayer(Layer layer, long index) {
		// index is relative to the layer's current position, not absolute.
		TomTomMapJNI.Layer_moveLayer(swigCPtr, this, Layer.getCPtr(layer), layer, index);
	}
	
	/**
	 * Move layer to top of the layers.
	 * 
	 * @param layer Layer to move.
	 */
	public void moveLayerToTop(Layer layer) {
		TomTomMapJNI.Layer_moveLayerToTop(swigCPtr, this, Layer.getCPtr(layer), layer);
	}
	
	/**
	 * Add Marker.
	 * 
	 * @param markerBuilder Builder that defines marker to add.
	 * @throws IllegalArgumentException Thrown when Marker has invalid settings.
	 * @return Added Marker.
	 * @see Marker
	 */
	public Marker addMarker(MarkerBuilder markerBuilder) throws IllegalArgumentException {
		// Returns a non-owning wrapper; invalid builder settings are rejected by native code with
		// IllegalArgumentException.
		return new Marker(TomTomMapJNI.Layer_addMarker(swigCPtr, this, MarkerBuilder.getCPtr(markerBuilder),
				markerBuilder), false);
	}
	
	/**
	 * Remove Marker from the layer.
	 * 
	 * @param marker Marker to remove.
	 */
	public void removeMarker(Marker marker) {
		TomTomMapJNI.Layer_removeMarker(swigCPtr, this, Marker.getCPtr(marker), marker);
	}
	
	/**
	 * Add a Line.
	 * 
	 * @param lineBuilder Builder that defines Line to add.
	 * @throws IllegalArgumentException Thrown when Line has invalid settings.
	 * @return Added line.
	 * @see Line
	 */
	public Line addLine(LineBuilder lineBuilder) throws IllegalArgumentException {
		// Non-owning result, as with addMarker; a null builder is passed as pointer zero.
		return new Line(TomTomMapJNI.Layer_addLine(swigCPtr, this, LineBuilder.getCPtr(lineBuilder), lineBuilder),
				false);
	}
	
	/**
	 * Remove a line from the layer.
	 * 
	 * @param line Line to remove.
	 */
	public void removeLine(Line line) {
		TomTomMapJNI.Layer_removeLine(swigCPtr, this, Line.getCPtr(line), line);
	}
	
	/**
	 * Add an Arrow.
	 * 
	 * @param arrowBuilder Builder that defines Arrow to add.
	 * @return Added arrow.
	 * @see Arrow
	 */
	public Arrow addArrow(ArrowBuilder arrowBuilder) {
		// Non-owning result; no exception is declared here.
		return new Arrow(
				TomTomMapJNI.Layer_addArrow(swigCPtr, this, ArrowBuilder.getCPtr(arrowBuilder), arrowBuilder), false);
	}
	
	/**
	 * Remove an arrow from the layer.
	 * 
	 * @param arrow Arrow to remove.
	 */
	public void removeArrow(Arrow arrow) {
		TomTomMapJNI.Layer_removeArrow(swigCPtr, this, Arrow.getCPtr(arrow), arrow);
	}
	
	/**
	 * Add route.
	 * 
	 * @param routeBuilder Builder that defines route to add.
	 * @throws IllegalArgumentException Thrown when the route has invalid settings.
	 * @return route.
	 * @see Route
	 */
	public Route addRoute(RouteBuilder routeBuilder) throws IllegalArgumentException {
		// Non-owning result; invalid settings throw IllegalArgumentException.
		return new Route(TomTomMapJNI.Layer_addRoute(swigCPtr, this, RouteBuilder.getCPtr(routeBuilder), routeBuilder),
				false);
	}
	
	/**
	 * remove route.
	 * 
	 * @param route Route to remove.
	 */
	public void removeRoute(Route route) {
		TomTomMapJNI.Layer_removeRoute(swigCPtr, this, Route.getCPtr(route), route);
	}
	
	/**
	 * Add circle.
	 * 
	 * @param circleBuilder Builder that defines circle to add.
	 * @throws IllegalArgumentException Thrown when Circle has invalid settings.
	 * @return Added circle.
	 * @see Circle
	 */
	public Circle addCircle(CircleBuilder circleBuilder) throws IllegalArgumentException {
		// Non-owning result; invalid settings throw IllegalArgumentException.
		return new Circle(
				TomTomMapJNI.Layer_addCircle(swigCPtr, this, CircleBuilder.getCPtr(circleBuilder), circleBuilder),
				false);
	}
	
	/**
	 * Remove circle.
	 * 
	 * @param circle Circle to remove.
	 */
	public void removeCircle(Circle circle) {
		TomTomMapJNI.Layer_removeCircle(swigCPtr, this, Circle.getCPtr(circle), circle);
	}
	
	/**
	 * Add curtain.
	 * 
	 * @param curtainBuilder Builder that defines Curtain to add.
	 * @return Added curtain.
	 */
	public Curtain addCurtain(CurtainBuilder curtainBuilder) throws IllegalArgumentException {
		// Non-owning result; null builder passed as pointer zero.
		return new Curtain(
				TomTomMapJNI.Layer_addCurtain(swigCPtr, this, CurtainBuilder.getCPtr(curtainBuilder), curtainBuilder),
				false);
	}
	
	/**
	 * Remove curtain.
	 * 
	 * @param curtain Curtain to remove.
	 */
	public void removeCurtain(Curtain curtain) {
		TomTomMapJNI.Layer_removeCurtain(swigCPtr, this, Curtain.getCPtr(curtain), curtain);
	}
	
	/**
	 * Set Layer visibility.
	 * 
	 * @param visible whether to show the layer.
	 */
	public void setVisibility(boolean visible) {
		TomTomMapJNI.Layer_setVisibility(swigCPtr, this, visible);
	}
	
	/** Return layer to default visibility. */
	public void resetVisibility() {
		// Returns visibility to its default rather than forcing it on or off.
		TomTomMapJNI.Layer_resetVisibility(swigCPtr, this);
	}
	
	/**
	 * Layer visibility.
	 * 
	 * @return True if Layer is visible.
	 */
	public boolean isVisible() {
		return TomTomMapJNI.Layer_isVisible(swigCPtr, this);
	}
	
	/**
	 * Utility class for batching changes to Layer state.
	 */
	public static class Batch {
		private transient long swigCPtr;
		protected transient boolean swigCMemOwn;
		
		public Batch(long cPtr, boolean cMemoryOwn) {
			swigCMemOwn = cMemoryOwn;
			swigCPtr = cPtr;
		}
		
		public static long getCPtr(Batch obj) {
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
					TomTomMapJNI.delete_Layer_Batch(swigCPtr);
				}
				swigCPtr = 0;
			}
		}
		
		/** Commits the batch. */
		public void close() throws Exception {
			// close only commits, so calling close after commit goes through commit again and its
			// AlreadyCommitted path.
			commit();
		}
		
		public enum Mode {
			kModeNonReentrant,
			kModeReentrant;
			
			public final int swigValue() {
				return swigValue;
			}
			
			/**
			 * Fast path when a constant's position equals its value, e.g. value 1 finds
			 * kModeReentrant at index 1; otherwise linear search; unknown values throw.
			 */
			public static Mode swigToEnum(int swigValue) {
				Mode[] swigValues = Mode.class.getEnumConstants();
				if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
					return swigValues[swigValue];
				for (Mode swigEnum : swigValues)
					if (swigEnum.swigValue == swigValue)
						return swigEnum;
				throw new IllegalArgumentException("No enum " + Mode.class + " with value " + swigValue);
			}
			
			@SuppressWarnings("unused")
			private Mode() {
				// Constants without an explicit value take the next counter value:
				// kModeNonReentrant 0, kModeReentrant 1.
				this.swigValue = SwigNext.next++;
			}
			
			@SuppressWarnings("unused")
			private Mode(int swigValue) {
				this.swigValue = swigValue;
				// An explicit value resets the counter so later constants continue after it.
				SwigNext.next = swigValue + 1;
			}
			
			@SuppressWarnings("unused")
			private Mode(Mode swigEnum) {
				this.swigValue = swigEnum.swigValue;
				SwigNext.next = this.swigValue + 1;
			}
			
			private final int swigValue;
			
			private static class SwigNext {
				/**
				 * Held in a nested class because enum constructors cannot read the enum's own
				 * non-constant static fields.
				 */
				private static int next = 0;
			}
		}
		
		public static class AlreadyStarted extends Exception {
			@Override
			protected void finalize() {
				delete();
			}
			
			/**
			 * Empty because these exceptions hold no native memory; the finalizer call is
			 * harmless.
			 */
			public synchronized void delete() {
			}
			
			public AlreadyStarted(String message) {
				super(message);
			}
		}
		
		public static class AlreadyCommitted extends Exception {
			@Override
			protected void finalize() {
				delete();
			}
			
			public synchronized void delete() {
			}
			
			public AlreadyCommitted(String message) {
				super(message);
			}
		}
		
		public Batch(Layer layer, Mode mode) throws AlreadyStarted {
			// The mode crosses to native code as its integer value; the batch owns its native
			// object.
			this(TomTomMapJNI.new_Layer_Batch__SWIG_0(Layer.getCPtr(layer), layer, mode.swigValue()), true);
		}
		
		public Batch(Layer layer) throws AlreadyStarted {
			// Without a mode, the native default mode applies.
			this(TomTomMapJNI.new_Layer_Batch__SWIG_1(Layer.getCPtr(layer), layer), true);
		}
		
		/**
		 * Explicitly commit the batched changes.
		 */
		public void commit() throws AlreadyCommitted {
			TomTomMapJNI.Layer_Batch_commit(swigCPtr, this);
		}
		
	}
	
}
