/*
 * Binds Java code to a native map library through one static class. Most members are native entry
 * points that take a native object's address as a long, usually followed by the Java proxy that
 * holds it. They return native objects as long addresses. The new_ methods allocate native objects
 * and the delete_ methods free them. The SwigDirector_ methods run the other way: they take a Java
 * listener or provider plus raw addresses, wrap the addresses in proxies, call the Java method and
 * hand its result back to native code. Everything depends on the static initializer loading the
 * library and running swig_module_init before any native method runs.
 */
package com.obsatro.map;

import com.obsatro.map.extension.positioning.DrivingContextChangeListener;
import com.obsatro.map.extension.positioning.DrivingContextProvider;

import java.math.BigInteger;

/**
 * Holds every binding as a static member. As a result, the first access to any member triggers
 * this class's static initializer, which loads the native library before any native method can
 * run.
 */
public class TomTomMapJNI {
	/**
	 * Asks the native side for the processor core count without needing a native object address.
	 * It returns int, whereas the director path SwigDirector_Environment_getCpuCoreCount returns
	 * whatever the Java Environment reports, as a long.
	 */
	public final static native int nativeGetCpuCoreCount();
	/**
	 * The asset manager is typed as plain Object, so the Java compiler checks nothing about it.
	 * The native side must be given the exact kind of object it expects.
	 */
	public final static native void nativeSetAssetManager(Object jarg1);

    static {
    		// The JVM runs this block once, on first use of the class. Under the JVM's
    		// class-initialization lock, other threads that touch the class meanwhile wait until
    		// it finishes.
    		try {
    		    // The short name is mapped to the platform's file name for the library, such as a
    		    // lib prefix and .so suffix on Linux and Android. The file is searched for on the
    		    // library path.
    		    System.loadLibrary("TomTomMap");
    		} catch (UnsatisfiedLinkError e) {
    		    // A missing or incompatible library is reported on standard error together with
    		    // the error's text. The whole process is then ended with status 1 instead of
    		    // rethrowing the error.
    		    System.err.println("Native code library failed to load.\n" + e);
    		    System.exit(1);
    		}

    		// This call must come after loadLibrary because it is itself native. It is reached
    		// only when loading succeeded, since the failure branch exits first.
    		swig_module_init();
    	}

    /**
     * Forwards a native query to the Java Environment object. The SwigDirector_ statics are how
     * SWIG director code reaches Java overrides. Each one only wraps or unwraps arguments and
     * returns the Java result unchanged.
     */
    public static long SwigDirector_Environment_getDpi(Environment self) {
        return self.getDpi();
    }

    /**
     * Pure pass-through for the touch tolerance. No scaling, clamping or validation happens here,
     * so the value the Java implementation returns is exactly what native code receives.
     */
    public static long SwigDirector_Environment_getTouchTolerance(Environment self) {
        return self.getTouchTolerance();
    }

    /**
     * Returns the Java String unchanged, with no default substituted. If the Java implementation
     * returns null, that null is what the native side gets.
     */
    public static String SwigDirector_Environment_getAssetBasePath(Environment self) {
        return self.getAssetBasePath();
    }

    /**
     * Read from the same Environment object as the base path. Neither path is checked, joined or
     * normalised on its way to native code.
     */
    public static String SwigDirector_Environment_getAssetExtractionPath(Environment self) {
        return self.getAssetExtractionPath();
    }

    /**
     * Director path for the core count, distinct from the static nativeGetCpuCoreCount. This one
     * asks the Java Environment, which may report any number it chooses, not necessarily the
     * hardware count.
     */
    public static long SwigDirector_Environment_getCpuCoreCount(Environment self) {
		return self.getCpuCoreCount();
	}

	/**
	 * Native code expects an address, not a Java object, so getCPtr turns the DpiMapping proxy
	 * returned by Java back into its native pointer. Native code then reads the same vector of
	 * DpiBucket entries the proxy wraps. If the proxy owns that memory, it must stay reachable
	 * while native code uses the address.
	 */
	public static long SwigDirector_Environment_getDpiMapping(Environment self) {
		return DpiMapping.getCPtr(self.getDpiMapping());
	}

	/**
	 * A zero address becomes null rather than a wrapper, so the Java implementation must cope with
	 * a null Callback. For a nonzero address the wrapper gets true as its second argument. By
	 * SWIG's proxy convention that flag hands ownership of the native callback to the Java object.
	 * This forwarder is the only one here that passes true.
	 */
	public static void SwigDirector_Environment_doCallbackOnMainThread(Environment self, long callback) {
        // Example: native code passing 0 makes the Java method see null. Passing any other address
        // yields a new Callback that owns that address.
        self.doCallbackOnMainThread(callback == 0 ? null : new Callback(callback, true));
    }
		
	/**
	 * Each route notification wraps the address in a new Route proxy with false as the ownership
	 * flag, so the Java wrapper does not free the native route. Two notifications about the same
	 * route produce two distinct Route objects, so comparing them with == never matches.
	 */
	public static void SwigDirector_RouteChangeListener_onRouteProgressChanged(RouteChangeListener self, long route) {
        self.onRouteProgressChanged(new Route(route, false));
    }

    /**
     * Same wrapping as the progress notification. The listener receives a fresh non-owning Route
     * proxy around the address native code passes.
     */
    public static void SwigDirector_RouteChangeListener_onRouteRemoved(RouteChangeListener self, long route) {
        self.onRouteRemoved(new Route(route, false));
    }

    public static void SwigDirector_RouteChangeListener_onFollowableStatusChanged(RouteChangeListener self, long route) {
        self.onFollowableStatusChanged(new Route(route, false));
    }
    
    /**
     * Carries no arguments from native code. It only invokes the Java delegate's requestDraw, and
     * the delegate decides what to do and on which thread.
     */
    public static void SwigDirector_SurfaceAdapter_SurfaceAdapterDelegate_requestDraw(SurfaceAdapter.SurfaceAdapterDelegate self) {
        self.requestDraw();
    }
    
    /**
     * The Event proxy is built with false, so the listener reads the native event in place. Its
     * type is fetched through Event_type_get on that same address.
     */
    public static void SwigDirector_EventManager_EventListener_onEvent(EventManager.EventListener self, long event) {
        self.onEvent(new Event(event, false));
    }
    
    /**
     * The map click, long-click and release forwarders share one shape. Each wraps a single event
     * address as a non-owning proxy and returns void, so nothing the listener does is reported
     * back to native code.
     */
    public static void SwigDirector_MapClickListener_onMapClick(MapClickListener self, long event) {
		self.onMapClick(new MapClickEvent(event, false));
	}

	public static void SwigDirector_MapLongClickListener_onMapLongClick(MapLongClickListener self, long event) {
		self.onMapLongClick(new MapLongClickEvent(event, false));
	}
	
	public static void SwigDirector_MapLongClickReleaseListener_onMapLongClickRelease(MapLongClickReleaseListener self, long event) {
		self.onMapLongClickRelease(new MapLongClickReleaseEvent(event, false));
	}

	/**
	 * Unlike map clicks, object clicks wrap both the clicked object and the event. The listener's
	 * boolean result is returned to the native caller unchanged.
	 */
	public static boolean SwigDirector_LineClickListener_onLineClick(LineClickListener self, long line, long event) {
		return self.onLineClick(new Line(line, false), new MapClickEvent(event, false));
	}	
	
	public static boolean SwigDirector_MarkerClickListener_onMarkerClick(MarkerClickListener self, long marker, long event) {
		return self.onMarkerClick(new Marker(marker, false), new MapClickEvent(event, false));
	}	
	
	/**
	 * Only the event is wrapped. No marker object is passed, unlike the marker, line, circle and
	 * route variants, which each pass the clicked object first.
	 */
	public static boolean SwigDirector_PositionMarkerClickListener_onPositionMarkerClick(PositionMarkerClickListener self, long event) {
		return self.onPositionMarkerClick(new MapClickEvent(event, false));
	}	
	
	/**
	 * Passes a RouteClickEvent instead of a MapClickEvent, so the listener can read objectClicked
	 * and waypointIndex through the getters declared further down.
	 */
	public static boolean SwigDirector_RouteClickListener_onRouteClick(RouteClickListener self, long route, long event) {
		return self.onRouteClick(new Route(route, false), new RouteClickEvent(event, false));
	}	
	
	public static boolean SwigDirector_CircleClickListener_onCircleClick(CircleClickListener self, long circle, long event) {
		return self.onCircleClick(new Circle(circle, false), new MapClickEvent(event, false));
	}	
	
	/**
	 * self is the existing Java Callback, not a new wrapper, so any state the Java object holds is
	 * visible to doCallback.
	 */
	public static void SwigDirector_Callback_doCallback(Callback self) {
		self.doCallback();
	}
	
	/**
	 * Lets a Java BoundingExtent decide whether a region fits. Route_getBounds__SWIG_1 accepts a
	 * BoundingExtent, which is one way a Java subclass can be consulted from native code through
	 * this forwarder. The region arrives as a non-owning proxy.
	 */
	public static boolean SwigDirector_BoundingExtent_fitsInBoundary(BoundingExtent self, long region) {
		return self.fitsInBoundary(new CoordinateRegion(region, false));
	}	
  
	/**
	 * Native calls share a calling shape: a long address followed by the Java proxy it came from.
	 * SWIG passes the proxy so the object stays reachable during the call. Builder methods like
	 * these return a long address rather than void.
	 */
	public final static native long ArrowBuilder_addCoordinate(long jarg1, ArrowBuilder jarg1_, long jarg2, Coordinate jarg2_);
	public final static native long ArrowBuilder_clearBaseColor(long jarg1, ArrowBuilder jarg1_);
	public final static native long ArrowBuilder_clearCoordinates(long jarg1, ArrowBuilder jarg1_);
	public final static native long ArrowBuilder_reserveCoordinates(long jarg1, ArrowBuilder jarg1_, long jarg2);
	public final static native long ArrowBuilder_setBaseColor(long jarg1, ArrowBuilder jarg1_, long jarg2, Color jarg2_);
	/**
	 * change_ownership and director_connect appear only for types whose methods Java can override.
	 * By SWIG's director convention, director_connect binds a Java object to its native director,
	 * and change_ownership switches whether the native side holds that Java object strongly or
	 * weakly.
	 */
	public final static native void BoundingExtent_change_ownership(BoundingExtent jarg1, long jarg1_, boolean jarg2);
	/**
	 * The two trailing booleans are SWIG's memory-ownership flag and its weak-global-reference
	 * flag for the connection.
	 */
	public final static native void BoundingExtent_director_connect(BoundingExtent jarg1, long jarg1_, boolean jarg2, boolean jarg3);
	public final static native boolean BoundingExtent_fitsInBoundary(long jarg1, BoundingExtent jarg1_, long jarg2, CoordinateRegion jarg2_);
	public final static native void Callback_change_ownership(Callback jarg1, long jarg1_, boolean jarg2);
	public final static native void Callback_director_connect(Callback jarg1, long jarg1_, boolean jarg2, boolean jarg3);
	public final static native void Callback_doCallback(long jarg1, Callback jarg1_);
	/**
	 * Radius setters are declared to raise IllegalArgumentException and RuntimeException, so
	 * native failures in them surface as Java exceptions. The colour, coordinate and clear methods
	 * declare none.
	 */
	public final static native long CircleBuilder_addOuterRadius(long jarg1, CircleBuilder jarg1_, double jarg2, double jarg3) throws IllegalArgumentException, RuntimeException;
	/**
	 * The add variants take two doubles each, whereas setRadius and setOuterRadius take a single
	 * double.
	 */
	public final static native long CircleBuilder_addRadius(long jarg1, CircleBuilder jarg1_, double jarg2, double jarg3) throws IllegalArgumentException, RuntimeException;
	public final static native long CircleBuilder_clearOuter(long jarg1, CircleBuilder jarg1_);
	public final static native long CircleBuilder_clearRadius(long jarg1, CircleBuilder jarg1_);
	public final static native long CircleBuilder_setColor(long jarg1, CircleBuilder jarg1_, long jarg2, Color jarg2_);
	public final static native long CircleBuilder_setCoordinate(long jarg1, CircleBuilder jarg1_, long jarg2, Coordinate jarg2_);
	public final static native long CircleBuilder_setOuterColor(long jarg1, CircleBuilder jarg1_, long jarg2, Color jarg2_);
	public final static native long CircleBuilder_setOuterRadius(long jarg1, CircleBuilder jarg1_, double jarg2) throws IllegalArgumentException, RuntimeException;
	public final static native long CircleBuilder_setRadius(long jarg1, CircleBuilder jarg1_, double jarg2) throws IllegalArgumentException, RuntimeException;
	public final static native void CircleClickListener_change_ownership(CircleClickListener jarg1, long jarg1_, boolean jarg2);
	public final static native void CircleClickListener_director_connect(CircleClickListener jarg1, long jarg1_, boolean jarg2, boolean jarg3);
	public final static native boolean CircleClickListener_onCircleClick(long jarg1, CircleClickListener jarg1_, long jarg2, Circle jarg2_, long jarg3, MapClickEvent jarg3_);
	public final static native void Circle_setClickListener(long jarg1, Circle jarg1_, long jarg2, CircleClickListener jarg2_);
	/**
	 * Colour channels are floats, read and written one field at a time in the native struct. Each
	 * get or set is its own native call, so reading all four channels crosses into native code
	 * four times.
	 */
	public final static native float Color_alpha_get(long jarg1, Color jarg1_);
	public final static native void Color_alpha_set(long jarg1, Color jarg1_, float jarg2);
	public final static native float Color_blue_get(long jarg1, Color jarg1_);
	public final static native void Color_blue_set(long jarg1, Color jarg1_, float jarg2);
	public final static native float Color_green_get(long jarg1, Color jarg1_);
	public final static native void Color_green_set(long jarg1, Color jarg1_, float jarg2);
	public final static native float Color_red_get(long jarg1, Color jarg1_);
	public final static native void Color_red_set(long jarg1, Color jarg1_, float jarg2);
	/**
	 * crossesIDL, isEmpty and isValid are separate boolean queries. The corner getters return
	 * addresses of native Coordinate values, not latitude and longitude doubles.
	 */
	public final static native boolean CoordinateRegion_crossesIDL(long jarg1, CoordinateRegion jarg1_);
	public final static native long CoordinateRegion_getNorthEast(long jarg1, CoordinateRegion jarg1_);
	public final static native long CoordinateRegion_getSouthWest(long jarg1, CoordinateRegion jarg1_);
	public final static native boolean CoordinateRegion_isEmpty(long jarg1, CoordinateRegion jarg1_);
	public final static native boolean CoordinateRegion_isValid(long jarg1, CoordinateRegion jarg1_);
	/**
	 * Equality and hash code are computed on the native side from the addresses passed in, not
	 * from Java object identity.
	 */
	public final static native boolean CoordinateVector__equals(long jarg1, CoordinateVector jarg1_, long jarg2, CoordinateVector jarg2_);
	public final static native void CoordinateVector_add(long jarg1, CoordinateVector jarg1_, long jarg2, Coordinate jarg2_);
	/**
	 * size and capacity come back as long, but set takes an int index, so only positions up to
	 * Integer.MAX_VALUE can be addressed through set.
	 */
	public final static native long CoordinateVector_capacity(long jarg1, CoordinateVector jarg1_);
	public final static native void CoordinateVector_clear(long jarg1, CoordinateVector jarg1_);
	public final static native int CoordinateVector_hashCode(long jarg1, CoordinateVector jarg1_);
	public final static native boolean CoordinateVector_isEmpty(long jarg1, CoordinateVector jarg1_);
	public final static native void CoordinateVector_reserve(long jarg1, CoordinateVector jarg1_, long jarg2);
	public final static native void CoordinateVector_set(long jarg1, CoordinateVector jarg1_, int jarg2, long jarg3, Coordinate jarg3_);
	public final static native long CoordinateVector_size(long jarg1, CoordinateVector jarg1_);
	public final static native double Coordinate_getLatitude(long jarg1, Coordinate jarg1_);
	public final static native double Coordinate_getLongitude(long jarg1, Coordinate jarg1_);
	public final static native boolean Coordinate_isValid(long jarg1, Coordinate jarg1_);
	public final static native long CurtainBuilder_setColor(long jarg1, CurtainBuilder jarg1_, long jarg2, Color jarg2_);
	public final static native long CurtainBuilder_setSize(long jarg1, CurtainBuilder jarg1_, long jarg2);
	public final static native void Curtain_setSize(long jarg1, Curtain jarg1_, long jarg2);
	/**
	 * DpiBucket is a pair: first holds a long and second a String, each with its own native getter
	 * and setter.
	 */
	public final static native long DpiBucket_first_get(long jarg1, DpiBucket jarg1_);
	public final static native void DpiBucket_first_set(long jarg1, DpiBucket jarg1_, long jarg2);
	public final static native String DpiBucket_second_get(long jarg1, DpiBucket jarg1_);
	public final static native void DpiBucket_second_set(long jarg1, DpiBucket jarg1_, String jarg2);
	public final static native void DpiMapping_add(long jarg1, DpiMapping jarg1_, long jarg2, DpiBucket jarg2_);
	public final static native long DpiMapping_capacity(long jarg1, DpiMapping jarg1_);
	public final static native void DpiMapping_clear(long jarg1, DpiMapping jarg1_);
	/**
	 * get takes an int index and returns the address of the bucket inside the native vector. The
	 * vector's size is reported as long.
	 */
	public final static native long DpiMapping_get(long jarg1, DpiMapping jarg1_, int jarg2);
	public final static native boolean DpiMapping_isEmpty(long jarg1, DpiMapping jarg1_);
	public final static native void DpiMapping_reserve(long jarg1, DpiMapping jarg1_, long jarg2);
	public final static native void DpiMapping_set(long jarg1, DpiMapping jarg1_, int jarg2, long jarg3, DpiBucket jarg3_);
	public final static native long DpiMapping_size(long jarg1, DpiMapping jarg1_);
	public final static native void Environment_change_ownership(Environment jarg1, long jarg1_, boolean jarg2);
	public final static native void Environment_director_connect(Environment jarg1, long jarg1_, boolean jarg2, boolean jarg3);
	/**
	 * The Java-to-native direction for main-thread callbacks.
	 * SwigDirector_Environment_doCallbackOnMainThread is the native-to-Java direction for the same
	 * operation, so both pass Callback objects across the boundary.
	 */
	public final static native void Environment_doCallbackOnMainThread(long jarg1, Environment jarg1_, long jarg2, Callback jarg2_);
	public final static native String Environment_getAssetBasePath(long jarg1, Environment jarg1_);
	public final static native String Environment_getAssetExtractionPath(long jarg1, Environment jarg1_);
	public final static native long Environment_getCpuCoreCount(long jarg1, Environment jarg1_);
	public final static native long Environment_getDpi(long jarg1, Environment jarg1_);
	public final static native long Environment_getDpiMapping(long jarg1, Environment jarg1_);
	public final static native long Environment_getTouchTolerance(long jarg1, Environment jarg1_);
	public final static native void EventManager_EventListener_change_ownership(EventManager.EventListener jarg1, long jarg1_, boolean jarg2);
	public final static native void EventManager_EventListener_director_connect(EventManager.EventListener jarg1, long jarg1_, boolean jarg2, boolean jarg3);
	public final static native void EventManager_EventListener_onEvent(long jarg1, EventManager.EventListener jarg1_, long jarg2, Event jarg2_);
	/**
	 * Declared to raise ListenerAlreadyRegistered, so registering a listener the manager already
	 * holds comes back as a checked exception. unregisterListener declares no exception.
	 */
	public final static native void EventManager_registerListener(long jarg1, EventManager jarg1_, long jarg2, EventManager.EventListener jarg2_) throws EventManager.ListenerAlreadyRegistered;
	public final static native void EventManager_unregisterListener(long jarg1, EventManager jarg1_, long jarg2, EventManager.EventListener jarg2_);
	/**
	 * The event type is carried as a plain int. Other enumerated values in this class, such as
	 * cap, join, pattern and segment types, are passed the same way.
	 */
	public final static native int Event_type_get(long jarg1, Event jarg1_);
	public final static native void Event_type_set(long jarg1, Event jarg1_, int jarg2);
	/**
	 * Exposes getDpi, main-thread callbacks and busy and idle notifications. It has no
	 * director_connect or SwigDirector_ forwarder, so Java cannot override these methods through
	 * this class.
	 */
	public final static native void ExtensionsEnvironment_doCallbackOnMainThread(long jarg1, ExtensionsEnvironment jarg1_, long jarg2, Callback jarg2_);
	public final static native long ExtensionsEnvironment_getDpi(long jarg1, ExtensionsEnvironment jarg1_);
	public final static native void ExtensionsEnvironment_notifyOnExtensionBusy(long jarg1, ExtensionsEnvironment jarg1_);
	/**
	 * Only the idle notification declares an exception, TooManyExtensionIdleEvents.
	 * notifyOnExtensionBusy declares none, so a checked failure can come from the idle side only.
	 */
	public final static native void ExtensionsEnvironment_notifyOnExtensionIdle(long jarg1, ExtensionsEnvironment jarg1_) throws ExtensionsEnvironment.TooManyExtensionIdleEvents;
	/**
	 * Same vector surface as CoordinateVector, with natively computed equality and hash, an int
	 * index for set and long sizes.
	 */
	public final static native boolean InstructionVector__equals(long jarg1, InstructionVector jarg1_, long jarg2, InstructionVector jarg2_);
	public final static native void InstructionVector_add(long jarg1, InstructionVector jarg1_, long jarg2, Instruction jarg2_);
	public final static native long InstructionVector_capacity(long jarg1, InstructionVector jarg1_);
	public final static native void InstructionVector_clear(long jarg1, InstructionVector jarg1_);
	public final static native int InstructionVector_hashCode(long jarg1, InstructionVector jarg1_);
	public final static native boolean InstructionVector_isEmpty(long jarg1, InstructionVector jarg1_);
	public final static native void InstructionVector_reserve(long jarg1, InstructionVector jarg1_, long jarg2);
	public final static native void InstructionVector_set(long jarg1, InstructionVector jarg1_, int jarg2, long jarg3, Instruction jarg3_);
	public final static native long InstructionVector_size(long jarg1, InstructionVector jarg1_);
	/**
	 * Instruction fields are native struct members. length and routeOffset are longs, and polyline
	 * is a CoordinateVector reached by address, so its getter returns an address rather than a
	 * copy held in Java.
	 */
	public final static native long Instruction_length_get(long jarg1, Instruction jarg1_);
	public final static native void Instruction_length_set(long jarg1, Instruction jarg1_, long jarg2);
	public final static native long Instruction_polyline_get(long jarg1, Instruction jarg1_);
	public final static native void Instruction_polyline_set(long jarg1, Instruction jarg1_, long jarg2, CoordinateVector jarg2_);
	public final static native long Instruction_routeOffset_get(long jarg1, Instruction jarg1_);
	public final static native void Instruction_routeOffset_set(long jarg1, Instruction jarg1_, long jarg2);
	/**
	 * Gesture input arrives as separate calls, and each screen position is a Point passed as
	 * address plus proxy.
	 */
	public final static native void Interaction_doubleTap(long jarg1, Interaction jarg1_, long jarg2, Point jarg2_);
	public final static native void Interaction_longPress(long jarg1, Interaction jarg1_, long jarg2, Point jarg2_);
	public final static native void Interaction_longPressRelease(long jarg1, Interaction jarg1_, long jarg2, Point jarg2_);
	public final static native void Interaction_panBegin(long jarg1, Interaction jarg1_, long jarg2, Point jarg2_);
	public final static native void Interaction_panEnd(long jarg1, Interaction jarg1_, long jarg2, Point jarg2_);
	public final static native void Interaction_panUpdate(long jarg1, Interaction jarg1_, long jarg2, Point jarg2_);
	/**
	 * Pinch and rotate run as Begin, Update and End calls. Update adds a float to the point, and
	 * End takes only a float, with no point.
	 */
	public final static native void Interaction_pinchBegin(long jarg1, Interaction jarg1_, long jarg2, Point jarg2_);
	public final static native void Interaction_pinchEnd(long jarg1, Interaction jarg1_, float jarg2);
	public final static native void Interaction_pinchUpdate(long jarg1, Interaction jarg1_, long jarg2, Point jarg2_, float jarg3);
	public final static native void Interaction_rotateBegin(long jarg1, Interaction jarg1_, long jarg2, Point jarg2_);
	public final static native void Interaction_rotateEnd(long jarg1, Interaction jarg1_, float jarg2);
	public final static native void Interaction_rotateUpdate(long jarg1, Interaction jarg1_, long jarg2, Point jarg2_, float jarg3);
	public final static native void Interaction_tap(long jarg1, Interaction jarg1_, long jarg2, Point jarg2_);
	public final static native void Interaction_tiltBegin(long jarg1, Interaction jarg1_, long jarg2, Point jarg2_);
	/**
	 * Tilt differs from pinch and rotate: tiltEnd and tiltUpdate take an int and no Point, and
	 * tiltBegin is the only tilt call given a position.
	 */
	public final static native void Interaction_tiltEnd(long jarg1, Interaction jarg1_, int jarg2);
	public final static native void Interaction_tiltUpdate(long jarg1, Interaction jarg1_, int jarg2);
	public final static native void Interaction_twoFingerTap(long jarg1, Interaction jarg1_, long jarg2, Point jarg2_);
	/**
	 * Declared to raise AlreadyCommitted, so committing a batch more than once comes back as a
	 * checked exception. Creating a batch may raise AlreadyStarted, as declared on
	 * new_Layer_Batch.
	 */
	public final static native void Layer_Batch_commit(long jarg1, Layer.Batch jarg1_) throws Layer.Batch.AlreadyCommitted;
	/**
	 * Each add method takes a builder's address and returns a long address. The matching remove
	 * methods take the object proxies Arrow, Circle, Curtain, Line, Marker and Route. addArrow is
	 * the only add that declares no IllegalArgumentException.
	 */
	public final static native long Layer_addArrow(long jarg1, Layer jarg1_, long jarg2, ArrowBuilder jarg2_);
	public final static native long Layer_addCircle(long jarg1, Layer jarg1_, long jarg2, CircleBuilder jarg2_) throws IllegalArgumentException;
	public final static native long Layer_addCurtain(long jarg1, Layer jarg1_, long jarg2, CurtainBuilder jarg2_) throws IllegalArgumentException;
	public final static native long Layer_addLayer(long jarg1, Layer jarg1_);
	public final static native long Layer_addLine(long jarg1, Layer jarg1_, long jarg2, LineBuilder jarg2_) throws IllegalArgumentException;
	public final static native long Layer_addMarker(long jarg1, Layer jarg1_, long jarg2, MarkerBuilder jarg2_) throws IllegalArgumentException;
	public final static native long Layer_addRoute(long jarg1, Layer jarg1_, long jarg2, RouteBuilder jarg2_) throws IllegalArgumentException;
	public final static native boolean Layer_isVisible(long jarg1, Layer jarg1_);
	/**
	 * moveLayer takes a further long after the layer to move, while moveLayerToTop needs only the
	 * layer.
	 */
	public final static native void Layer_moveLayer(long jarg1, Layer jarg1_, long jarg2, Layer jarg2_, long jarg3);
	public final static native void Layer_moveLayerToTop(long jarg1, Layer jarg1_, long jarg2, Layer jarg2_);
	public final static native void Layer_removeArrow(long jarg1, Layer jarg1_, long jarg2, Arrow jarg2_);
	public final static native void Layer_removeCircle(long jarg1, Layer jarg1_, long jarg2, Circle jarg2_);
	public final static native void Layer_removeCurtain(long jarg1, Layer jarg1_, long jarg2, Curtain jarg2_);
	public final static native void Layer_removeLayer(long jarg1, Layer jarg1_, long jarg2, Layer jarg2_);
	public final static native void Layer_removeLine(long jarg1, Layer jarg1_, long jarg2, Line jarg2_);
	public final static native void Layer_removeMarker(long jarg1, Layer jarg1_, long jarg2, Marker jarg2_);
	public final static native void Layer_removeRoute(long jarg1, Layer jarg1_, long jarg2, Route jarg2_);
	public final static native void Layer_resetVisibility(long jarg1, Layer jarg1_);
	public final static native void Layer_setVisibility(long jarg1, Layer jarg1_, boolean jarg2);
	/**
	 * Overloaded C++ methods get numbered native names, __SWIG_0, __SWIG_1 and so on, because each
	 * parameter list needs its own JNI symbol. Here _1 adds a double after the coordinate, and
	 * both forms may raise RuntimeException.
	 */
	public final static native long LineBuilder_addCoordinate__SWIG_0(long jarg1, LineBuilder jarg1_, long jarg2, Coordinate jarg2_) throws RuntimeException;
	public final static native long LineBuilder_addCoordinate__SWIG_1(long jarg1, LineBuilder jarg1_, long jarg2, Coordinate jarg2_, double jarg3) throws RuntimeException;
	/**
	 * The add methods for width, offset, outline width, dash and pattern length each take two
	 * doubles. Each declares IllegalArgumentException, so a native rejection arrives as that Java
	 * exception.
	 */
	public final static native long LineBuilder_addDashLength(long jarg1, LineBuilder jarg1_, double jarg2, double jarg3) throws IllegalArgumentException;
	public final static native long LineBuilder_addOffset(long jarg1, LineBuilder jarg1_, double jarg2, double jarg3) throws IllegalArgumentException, RuntimeException;
	public final static native long LineBuilder_addOutlineWidth(long jarg1, LineBuilder jarg1_, double jarg2, double jarg3) throws IllegalArgumentException, RuntimeException;
	public final static native long LineBuilder_addPatternLength(long jarg1, LineBuilder jarg1_, double jarg2, double jarg3) throws IllegalArgumentException;
	public final static native long LineBuilder_addWidth(long jarg1, LineBuilder jarg1_, double jarg2, double jarg3) throws IllegalArgumentException, RuntimeException;
	public final static native long LineBuilder_clearCoordinates(long jarg1, LineBuilder jarg1_);
	public final static native long LineBuilder_clearDashLength(long jarg1, LineBuilder jarg1_);
	public final static native long LineBuilder_clearGapColor(long jarg1, LineBuilder jarg1_);
	public final static native long LineBuilder_clearOffset(long jarg1, LineBuilder jarg1_);
	public final static native long LineBuilder_clearOutline(long jarg1, LineBuilder jarg1_);
	public final static native long LineBuilder_clearOutlineGapColor(long jarg1, LineBuilder jarg1_);
	public final static native long LineBuilder_clearOutlineStyle(long jarg1, LineBuilder jarg1_);
	public final static native long LineBuilder_clearPattern(long jarg1, LineBuilder jarg1_);
	public final static native long LineBuilder_clearPatternLength(long jarg1, LineBuilder jarg1_);
	public final static native long LineBuilder_clearWidth(long jarg1, LineBuilder jarg1_);
	/**
	 * The default offset and widths are read from native constants on every call, not cached in
	 * Java fields.
	 */
	public final static native double LineBuilder_kDefaultOffset_get();
	public final static native double LineBuilder_kDefaultOutlineWidth_get();
	public final static native double LineBuilder_kDefaultWidth_get();
	/**
	 * reserveCoordinates has two forms. _0 takes a boolean after the count and _1 takes only the
	 * count.
	 */
	public final static native long LineBuilder_reserveCoordinates__SWIG_0(long jarg1, LineBuilder jarg1_, long jarg2, boolean jarg3);
	public final static native long LineBuilder_reserveCoordinates__SWIG_1(long jarg1, LineBuilder jarg1_, long jarg2);
	public final static native long LineBuilder_setCapType(long jarg1, LineBuilder jarg1_, int jarg2);
	public final static native long LineBuilder_setColor(long jarg1, LineBuilder jarg1_, long jarg2, Color jarg2_);
	public final static native long LineBuilder_setDashLength(long jarg1, LineBuilder jarg1_, double jarg2) throws IllegalArgumentException, RuntimeException;
	public final static native long LineBuilder_setEndCapType(long jarg1, LineBuilder jarg1_, int jarg2);
	public final static native long LineBuilder_setGapColor(long jarg1, LineBuilder jarg1_, long jarg2, Color jarg2_);
	public final static native long LineBuilder_setJoinType(long jarg1, LineBuilder jarg1_, int jarg2);
	public final static native long LineBuilder_setOffset(long jarg1, LineBuilder jarg1_, double jarg2) throws RuntimeException;
	public final static native long LineBuilder_setOutlineCapType(long jarg1, LineBuilder jarg1_, int jarg2);
	public final static native long LineBuilder_setOutlineColor(long jarg1, LineBuilder jarg1_, long jarg2, Color jarg2_);
	public final static native long LineBuilder_setOutlineEndCapType(long jarg1, LineBuilder jarg1_, int jarg2);
	public final static native long LineBuilder_setOutlineGapColor(long jarg1, LineBuilder jarg1_, long jarg2, Color jarg2_);
	public final static native long LineBuilder_setOutlinePassedColor(long jarg1, LineBuilder jarg1_, long jarg2, Color jarg2_);
	public final static native long LineBuilder_setOutlineStartCapType(long jarg1, LineBuilder jarg1_, int jarg2);
	public final static native long LineBuilder_setOutlineStyle(long jarg1, LineBuilder jarg1_, int jarg2);
	public final static native long LineBuilder_setOutlineWidth(long jarg1, LineBuilder jarg1_, double jarg2) throws IllegalArgumentException, RuntimeException;
	public final static native long LineBuilder_setPassedColor(long jarg1, LineBuilder jarg1_, long jarg2, Color jarg2_);
	public final static native long LineBuilder_setPatternLength(long jarg1, LineBuilder jarg1_, double jarg2) throws IllegalArgumentException, RuntimeException;
	/**
	 * setPattern comes in three forms taking three, two or one int, each selected by its own
	 * native name.
	 */
	public final static native long LineBuilder_setPattern__SWIG_0(long jarg1, LineBuilder jarg1_, int jarg2, int jarg3, int jarg4);
	public final static native long LineBuilder_setPattern__SWIG_1(long jarg1, LineBuilder jarg1_, int jarg2, int jarg3);
	public final static native long LineBuilder_setPattern__SWIG_2(long jarg1, LineBuilder jarg1_, int jarg2);
	public final static native long LineBuilder_setStartCapType(long jarg1, LineBuilder jarg1_, int jarg2);
	public final static native long LineBuilder_setThinningEnabled(long jarg1, LineBuilder jarg1_, boolean jarg2);
	public final static native long LineBuilder_setWidth(long jarg1, LineBuilder jarg1_, double jarg2) throws IllegalArgumentException, RuntimeException;
	public final static native void LineClickListener_change_ownership(LineClickListener jarg1, long jarg1_, boolean jarg2);
	public final static native void LineClickListener_director_connect(LineClickListener jarg1, long jarg1_, boolean jarg2, boolean jarg3);
	public final static native boolean LineClickListener_onLineClick(long jarg1, LineClickListener jarg1_, long jarg2, Line jarg2_, long jarg3, MapClickEvent jarg3_);
	public final static native void Line_setClickListener(long jarg1, Line jarg1_, long jarg2, LineClickListener jarg2_);
	/**
	 * Event fields are exposed as get and set pairs. The coordinate and viewportPoint getters
	 * return addresses of values inside the event, and id comes back as a BigInteger.
	 */
	public final static native long MapClickEvent_coordinate_get(long jarg1, MapClickEvent jarg1_);
	public final static native void MapClickEvent_coordinate_set(long jarg1, MapClickEvent jarg1_, long jarg2, Coordinate jarg2_);
	/**
	 * BigInteger is how this binding passes values that may not fit a signed long. Id comparisons
	 * therefore need equals, not ==.
	 */
	public final static native BigInteger MapClickEvent_id_get(long jarg1, MapClickEvent jarg1_);
	public final static native void MapClickEvent_id_set(long jarg1, MapClickEvent jarg1_, BigInteger jarg2);
	public final static native long MapClickEvent_viewportPoint_get(long jarg1, MapClickEvent jarg1_);
	public final static native void MapClickEvent_viewportPoint_set(long jarg1, MapClickEvent jarg1_, long jarg2, Point jarg2_);
	public final static native void MapClickListener_change_ownership(MapClickListener jarg1, long jarg1_, boolean jarg2);
	public final static native void MapClickListener_director_connect(MapClickListener jarg1, long jarg1_, boolean jarg2, boolean jarg3);
	public final static native void MapClickListener_onMapClick(long jarg1, MapClickListener jarg1_, long jarg2, MapClickEvent jarg2_);
	/**
	 * Reads the native exception's message string through its address.
	 */
	public final static native String MapHolder_MapHolderEmpty_what(long jarg1, MapHolder.MapHolderEmpty jarg1_);
	/**
	 * Adding a map under an id may raise DuplicateMapId, or TransactionInProgress while a
	 * transaction is open, as declared. removeMap declares the same transaction exception plus
	 * InvalidMapId.
	 */
	public final static native long MapHolder_addMap(long jarg1, MapHolder jarg1_, String jarg2) throws MapHolder.DuplicateMapId, Transaction.TransactionInProgress;
	/**
	 * Takes an Environment address and returns the holder's address. It is declared to raise
	 * MapHolderAlreadyCreated and InvalidEnvironment. Because Environment is a director type,
	 * native code can query the Java Environment through the SwigDirector_Environment_ forwarders
	 * above.
	 */
	public final static native long MapHolder_createInstance(long jarg1, Environment jarg1_) throws MapHolder.MapHolderAlreadyCreated, InvalidEnvironment;
	public final static native long MapHolder_getDrivingContext(long jarg1, MapHolder jarg1_);
	public final static native long MapHolder_getEventManager(long jarg1, MapHolder jarg1_);
	public final static native long MapHolder_getExtensionsEnvironment(long jarg1, MapHolder jarg1_) throws MapHolder.InvalidMapId;
	public final static native long MapHolder_getInteraction(long jarg1, MapHolder jarg1_);
	/**
	 * getMap has two forms. Looking up by String id may raise InvalidMapId, while the form with no
	 * id declares no exception.
	 */
	public final static native long MapHolder_getMap__SWIG_0(long jarg1, MapHolder jarg1_, String jarg2) throws MapHolder.InvalidMapId;
	public final static native long MapHolder_getMap__SWIG_1(long jarg1, MapHolder jarg1_);
	public final static native long MapHolder_getSurfaceAdapter(long jarg1, MapHolder jarg1_);
	/**
	 * pause and resume take only the holder and declare no exceptions.
	 */
	public final static native void MapHolder_pause(long jarg1, MapHolder jarg1_);
	/**
	 * Driving context listeners and the provider come from the positioning extension package. They
	 * are passed as address plus proxy, like every other object argument.
	 */
	public final static native void MapHolder_registerDrivingContextChangeListener(long jarg1, MapHolder jarg1_, long jarg2, DrivingContextChangeListener jarg2_);
	public final static native void MapHolder_removeMap(long jarg1, MapHolder jarg1_, String jarg2) throws MapHolder.InvalidMapId, Transaction.TransactionInProgress;
	public final static native void MapHolder_resume(long jarg1, MapHolder jarg1_);
	public final static native void MapHolder_setDrivingContextProvider(long jarg1, MapHolder jarg1_, long jarg2, DrivingContextProvider jarg2_);
	public final static native void MapHolder_unregisterDrivingContextChangeListener(long jarg1, MapHolder jarg1_, long jarg2, DrivingContextChangeListener jarg2_);
	public final static native long MapLongClickEvent_coordinate_get(long jarg1, MapLongClickEvent jarg1_);
	public final static native void MapLongClickEvent_coordinate_set(long jarg1, MapLongClickEvent jarg1_, long jarg2, Coordinate jarg2_);
	public final static native BigInteger MapLongClickEvent_id_get(long jarg1, MapLongClickEvent jarg1_);
	public final static native void MapLongClickEvent_id_set(long jarg1, MapLongClickEvent jarg1_, BigInteger jarg2);
	public final static native long MapLongClickEvent_viewportPoint_get(long jarg1, MapLongClickEvent jarg1_);
	public final static native void MapLongClickEvent_viewportPoint_set(long jarg1, MapLongClickEvent jarg1_, long jarg2, Point jarg2_);
	public final static native void MapLongClickListener_change_ownership(MapLongClickListener jarg1, long jarg1_, boolean jarg2);
	public final static native void MapLongClickListener_director_connect(MapLongClickListener jarg1, long jarg1_, boolean jarg2, boolean jarg3);
	public final static native void MapLongClickListener_onMapLongClick(long jarg1, MapLongClickListener jarg1_, long jarg2, MapLongClickEvent jarg2_);
	public final static native long MapLongClickReleaseEvent_coordinate_get(long jarg1, MapLongClickReleaseEvent jarg1_);
	public final static native void MapLongClickReleaseEvent_coordinate_set(long jarg1, MapLongClickReleaseEvent jarg1_, long jarg2, Coordinate jarg2_);
	public final static native BigInteger MapLongClickReleaseEvent_id_get(long jarg1, MapLongClickReleaseEvent jarg1_);
	public final static native void MapLongClickReleaseEvent_id_set(long jarg1, MapLongClickReleaseEvent jarg1_, BigInteger jarg2);
	public final static native long MapLongClickReleaseEvent_viewportPoint_get(long jarg1, MapLongClickReleaseEvent jarg1_);
	public final static native void MapLongClickReleaseEvent_viewportPoint_set(long jarg1, MapLongClickReleaseEvent jarg1_, long jarg2, Point jarg2_);
	public final static native void MapLongClickReleaseListener_change_ownership(MapLongClickReleaseListener jarg1, long jarg1_, boolean jarg2);
	public final static native void MapLongClickReleaseListener_director_connect(MapLongClickReleaseListener jarg1, long jarg1_, boolean jarg2, boolean jarg3);
	public final static native void MapLongClickReleaseListener_onMapLongClickRelease(long jarg1, MapLongClickReleaseListener jarg1_, long jarg2, MapLongClickReleaseEvent jarg2_);
	/**
	 * addLayer has two forms. The one without an id declares nothing, while the one with a String
	 * id may raise DuplicateLayerId or LayerNotFound.
	 */
	public final static native long Map_addLayer__SWIG_0(long jarg1, Map jarg1_);
	public final static native long Map_addLayer__SWIG_1(long jarg1, Map jarg1_, String jarg2) throws Map.DuplicateLayerId, Map.LayerNotFound;
	public final static native long Map_doGetCameraOperatorStack(long jarg1, Map jarg1_);
	/**
	 * Takes a vector of coordinates and a long, returns a long address, and may raise
	 * IllegalArgumentException.
	 */
	public final static native long Map_fitCoordinatesToSafeArea(long jarg1, Map jarg1_, long jarg2, CoordinateVector jarg2_, long jarg3) throws IllegalArgumentException;
	/**
	 * Takes a region, a double and a long, and returns a boolean without raising any declared
	 * exception.
	 */
	public final static native boolean Map_fitsInSafeArea(long jarg1, Map jarg1_, long jarg2, CoordinateRegion jarg2_, double jarg3, long jarg4);
	public final static native long Map_getBounds(long jarg1, Map jarg1_);
	public final static native long Map_getCamera(long jarg1, Map jarg1_);
	public final static native long Map_getCameraForOperators(long jarg1, Map jarg1_);
	public final static native long Map_getExtensionsEnvironment(long jarg1, Map jarg1_);
	public final static native String Map_getId(long jarg1, Map jarg1_);
	public final static native long Map_getInteraction(long jarg1, Map jarg1_);
	public final static native long Map_getSafeArea(long jarg1, Map jarg1_);
	public final static native long Map_getSignificantChangeBounds(long jarg1, Map jarg1_);
	/**
	 * Looks up a style layer by name and raises LayerNotFound if none matches. StyleLayer then
	 * offers isVisible, setVisibility and resetVisibility.
	 */
	public final static native long Map_getStyleLayer(long jarg1, Map jarg1_, String jarg2) throws Map.LayerNotFound;
	public final static native long Map_getViewport(long jarg1, Map jarg1_);
	public final static native void Map_removeLayer(long jarg1, Map jarg1_, long jarg2, Layer jarg2_);
	/**
	 * Style constant overrides may raise InvalidConstant, InvalidStyleDefinition or
	 * NoStyleAvailable. removeStyleConstantOverrides takes no name and declares no
	 * InvalidConstant.
	 */
	public final static native long Map_removeStyleConstantOverride(long jarg1, Map jarg1_, String jarg2) throws Map.InvalidConstant, Map.InvalidStyleDefinition, Map.NoStyleAvailable;
	public final static native long Map_removeStyleConstantOverrides(long jarg1, Map jarg1_) throws Map.InvalidStyleDefinition, Map.NoStyleAvailable;
	public final static native long Map_resetPreferredLanguage(long jarg1, Map jarg1_);
	/**
	 * screenPoint converts a Coordinate to a screen point, and worldCoordinate converts a Point
	 * back to a coordinate. Both return addresses.
	 */
	public final static native long Map_screenPoint(long jarg1, Map jarg1_, long jarg2, Coordinate jarg2_);
	public final static native void Map_setMapClickListener(long jarg1, Map jarg1_, long jarg2, MapClickListener jarg2_);
	public final static native void Map_setMapLongClickListener(long jarg1, Map jarg1_, long jarg2, MapLongClickListener jarg2_);
	public final static native void Map_setMapLongClickReleaseListener(long jarg1, Map jarg1_, long jarg2, MapLongClickReleaseListener jarg2_);
	public final static native void Map_setPositionMarkerClickListener(long jarg1, Map jarg1_, long jarg2, PositionMarkerClickListener jarg2_);
	public final static native long Map_setPreferredLanguage(long jarg1, Map jarg1_, String jarg2);
	/**
	 * The safe area and the viewport are both given as a Rectangle. They may raise InvalidSafeArea
	 * and InvalidSetViewport respectively.
	 */
	public final static native long Map_setSafeArea(long jarg1, Map jarg1_, long jarg2, Rectangle jarg2_) throws Map.InvalidSafeArea;
	public final static native long Map_setStyle(long jarg1, Map jarg1_, String jarg2) throws Map.InvalidStyleDefinition, Map.NoStyleAvailable;
	/**
	 * Five overloads take the value as boolean, long, BigInteger, double or String. Java picks the
	 * form from the argument's static type, so for example an int literal widens to long and
	 * selects _1, not the double form.
	 */
	public final static native long Map_setStyleConstantOverride__SWIG_0(long jarg1, Map jarg1_, String jarg2, boolean jarg3) throws Map.InvalidConstant, Map.InvalidStyleDefinition, Map.NoStyleAvailable;
	public final static native long Map_setStyleConstantOverride__SWIG_1(long jarg1, Map jarg1_, String jarg2, long jarg3) throws Map.InvalidConstant, Map.InvalidStyleDefinition, Map.NoStyleAvailable;
	public final static native long Map_setStyleConstantOverride__SWIG_2(long jarg1, Map jarg1_, String jarg2, BigInteger jarg3) throws Map.InvalidConstant, Map.InvalidStyleDefinition, Map.NoStyleAvailable;
	public final static native long Map_setStyleConstantOverride__SWIG_3(long jarg1, Map jarg1_, String jarg2, double jarg3) throws Map.InvalidConstant, Map.InvalidStyleDefinition, Map.NoStyleAvailable;
	public final static native long Map_setStyleConstantOverride__SWIG_4(long jarg1, Map jarg1_, String jarg2, String jarg3) throws Map.InvalidConstant, Map.InvalidStyleDefinition, Map.NoStyleAvailable;
	public final static native long Map_setViewport(long jarg1, Map jarg1_, long jarg2, Rectangle jarg2_) throws Map.InvalidSetViewport;
	public final static native long Map_setVisibility(long jarg1, Map jarg1_, boolean jarg2);
	public final static native long Map_worldCoordinate(long jarg1, Map jarg1_, long jarg2, Point jarg2_);
	/**
	 * Declared to raise AlreadyHasLabel, so a builder accepts one label. The returned address is
	 * then configured through the MarkerLabelBuilder methods below.
	 */
	public final static native long MarkerBuilder_addLabel(long jarg1, MarkerBuilder jarg1_) throws MarkerBuilder.AlreadyHasLabel;
	public final static native long MarkerBuilder_setCoordinate(long jarg1, MarkerBuilder jarg1_, long jarg2, Coordinate jarg2_);
	public final static native long MarkerBuilder_setIconAnchor(long jarg1, MarkerBuilder jarg1_, float jarg2, float jarg3);
	/**
	 * The URI setters for icon, pin and shield may raise IllegalArgumentException. The anchor
	 * setters each take two floats and declare nothing.
	 */
	public final static native long MarkerBuilder_setIconUri(long jarg1, MarkerBuilder jarg1_, String jarg2) throws IllegalArgumentException;
	public final static native long MarkerBuilder_setPinUri(long jarg1, MarkerBuilder jarg1_, String jarg2) throws IllegalArgumentException;
	public final static native long MarkerBuilder_setPlacementAnchor(long jarg1, MarkerBuilder jarg1_, float jarg2, float jarg3);
	public final static native long MarkerBuilder_setShieldAnchor(long jarg1, MarkerBuilder jarg1_, float jarg2, float jarg3);
	public final static native long MarkerBuilder_setShieldUri(long jarg1, MarkerBuilder jarg1_, String jarg2) throws IllegalArgumentException;
	public final static native void MarkerClickListener_change_ownership(MarkerClickListener jarg1, long jarg1_, boolean jarg2);
	public final static native void MarkerClickListener_director_connect(MarkerClickListener jarg1, long jarg1_, boolean jarg2, boolean jarg3);
	public final static native boolean MarkerClickListener_onMarkerClick(long jarg1, MarkerClickListener jarg1_, long jarg2, Marker jarg2_, long jarg3, MapClickEvent jarg3_);
	/**
	 * No label setter declares an exception. Text anchoring is an int, and offset takes two
	 * doubles.
	 */
	public final static native long MarkerLabelBuilder_setFontUri(long jarg1, MarkerLabelBuilder jarg1_, String jarg2);
	public final static native long MarkerLabelBuilder_setOffset(long jarg1, MarkerLabelBuilder jarg1_, double jarg2, double jarg3);
	public final static native long MarkerLabelBuilder_setOutlineColor(long jarg1, MarkerLabelBuilder jarg1_, long jarg2, Color jarg2_);
	public final static native long MarkerLabelBuilder_setOutlineWidth(long jarg1, MarkerLabelBuilder jarg1_, double jarg2);
	public final static native long MarkerLabelBuilder_setText(long jarg1, MarkerLabelBuilder jarg1_, String jarg2);
	public final static native long MarkerLabelBuilder_setTextAnchoring(long jarg1, MarkerLabelBuilder jarg1_, int jarg2);
	public final static native long MarkerLabelBuilder_setTextColor(long jarg1, MarkerLabelBuilder jarg1_, long jarg2, Color jarg2_);
	public final static native long MarkerLabelBuilder_setTextSize(long jarg1, MarkerLabelBuilder jarg1_, double jarg2);
	public final static native void Marker_setClickListener(long jarg1, Marker jarg1_, long jarg2, MarkerClickListener jarg2_);
	/**
	 * Point coordinates are ints read natively, while Rectangle width and height come back as
	 * long.
	 */
	public final static native int Point_getX(long jarg1, Point jarg1_);
	public final static native int Point_getY(long jarg1, Point jarg1_);
	public final static native boolean Point_isValid(long jarg1, Point jarg1_);
	public final static native void PositionMarkerClickListener_change_ownership(PositionMarkerClickListener jarg1, long jarg1_, boolean jarg2);
	public final static native void PositionMarkerClickListener_director_connect(PositionMarkerClickListener jarg1, long jarg1_, boolean jarg2, boolean jarg3);
	public final static native boolean PositionMarkerClickListener_onPositionMarkerClick(long jarg1, PositionMarkerClickListener jarg1_, long jarg2, MapClickEvent jarg2_);
	public final static native long Rectangle_getBottomRight(long jarg1, Rectangle jarg1_);
	public final static native long Rectangle_getHeight(long jarg1, Rectangle jarg1_);
	public final static native long Rectangle_getTopLeft(long jarg1, Rectangle jarg1_);
	public final static native long Rectangle_getWidth(long jarg1, Rectangle jarg1_);
	/**
	 * Takes only the builder and returns an address. RouteSegmentBuilder is the type whose methods
	 * add coordinates with a double, reserve space and set a segment type.
	 */
	public final static native long RouteBuilder_addSegment(long jarg1, RouteBuilder jarg1_);
	/**
	 * Waypoints, departure and destination each have a one-coordinate form and a two-coordinate
	 * form.
	 */
	public final static native long RouteBuilder_addWaypoint__SWIG_0(long jarg1, RouteBuilder jarg1_, long jarg2, Coordinate jarg2_);
	public final static native long RouteBuilder_addWaypoint__SWIG_1(long jarg1, RouteBuilder jarg1_, long jarg2, Coordinate jarg2_, long jarg3, Coordinate jarg3_);
	public final static native long RouteBuilder_clearWaypoints(long jarg1, RouteBuilder jarg1_);
	public final static native long RouteBuilder_setAnchorLinesVisible(long jarg1, RouteBuilder jarg1_, boolean jarg2);
	public final static native long RouteBuilder_setColor(long jarg1, RouteBuilder jarg1_, long jarg2, Color jarg2_);
	/**
	 * Departure and destination marker visibility may raise IllegalStateException, here and on
	 * Route.
	 */
	public final static native long RouteBuilder_setDepartureMarkerVisible(long jarg1, RouteBuilder jarg1_, boolean jarg2) throws IllegalStateException;
	public final static native long RouteBuilder_setDeparture__SWIG_0(long jarg1, RouteBuilder jarg1_, long jarg2, Coordinate jarg2_);
	public final static native long RouteBuilder_setDeparture__SWIG_1(long jarg1, RouteBuilder jarg1_, long jarg2, Coordinate jarg2_, long jarg3, Coordinate jarg3_);
	public final static native long RouteBuilder_setDestinationMarkerVisible(long jarg1, RouteBuilder jarg1_, boolean jarg2) throws IllegalStateException;
	public final static native long RouteBuilder_setDestination__SWIG_0(long jarg1, RouteBuilder jarg1_, long jarg2, Coordinate jarg2_);
	public final static native long RouteBuilder_setDestination__SWIG_1(long jarg1, RouteBuilder jarg1_, long jarg2, Coordinate jarg2_, long jarg3, Coordinate jarg3_);
	public final static native long RouteBuilder_setFollowable(long jarg1, RouteBuilder jarg1_, boolean jarg2);
	public final static native long RouteBuilder_setInstructions(long jarg1, RouteBuilder jarg1_, long jarg2, InstructionVector jarg2_);
	public final static native long RouteBuilder_setInstructionsVisible(long jarg1, RouteBuilder jarg1_, boolean jarg2);
	public final static native long RouteBuilder_setMarkersVisible(long jarg1, RouteBuilder jarg1_, boolean jarg2);
	public final static native long RouteBuilder_setNextUnvisitedWaypointIndex(long jarg1, RouteBuilder jarg1_, long jarg2);
	/**
	 * Progress is passed as a BigInteger, the same type used for event ids.
	 */
	public final static native long RouteBuilder_setProgress(long jarg1, RouteBuilder jarg1_, BigInteger jarg2);
	public final static native long RouteBuilder_setVisible(long jarg1, RouteBuilder jarg1_, boolean jarg2);
	/**
	 * Takes a long waypoint index and a boolean, and may raise IllegalArgumentException.
	 */
	public final static native long RouteBuilder_setWaypointMarkerVisible(long jarg1, RouteBuilder jarg1_, long jarg2, boolean jarg3) throws IllegalArgumentException;
	public final static native void RouteChangeListener_change_ownership(RouteChangeListener jarg1, long jarg1_, boolean jarg2);
	public final static native void RouteChangeListener_director_connect(RouteChangeListener jarg1, long jarg1_, boolean jarg2, boolean jarg3);
	public final static native void RouteChangeListener_onFollowableStatusChanged(long jarg1, RouteChangeListener jarg1_, long jarg2, Route jarg2_);
	public final static native void RouteChangeListener_onRouteProgressChanged(long jarg1, RouteChangeListener jarg1_, long jarg2, Route jarg2_);
	public final static native void RouteChangeListener_onRouteRemoved(long jarg1, RouteChangeListener jarg1_, long jarg2, Route jarg2_);
	/**
	 * Static factories that build a RouteClickEvent from a point, a coordinate and a BigInteger
	 * id.
	 */
	public final static native long RouteClickEvent_constructAsDepartureClick(long jarg1, Point jarg1_, long jarg2, Coordinate jarg2_, BigInteger jarg3);
	public final static native long RouteClickEvent_constructAsDestinationClick(long jarg1, Point jarg1_, long jarg2, Coordinate jarg2_, BigInteger jarg3);
	public final static native long RouteClickEvent_constructAsRouteTubeClick(long jarg1, Point jarg1_, long jarg2, Coordinate jarg2_, BigInteger jarg3);
	/**
	 * The waypoint variant adds a long between the coordinate and the id, which waypointIndex_get
	 * later reads back.
	 */
	public final static native long RouteClickEvent_constructAsWaypointClick(long jarg1, Point jarg1_, long jarg2, Coordinate jarg2_, long jarg3, BigInteger jarg4);
	public final static native long RouteClickEvent_coordinate_get(long jarg1, RouteClickEvent jarg1_);
	public final static native BigInteger RouteClickEvent_eventId_get(long jarg1, RouteClickEvent jarg1_);
	/**
	 * objectClicked is an int telling which of the factory kinds produced the event.
	 */
	public final static native int RouteClickEvent_objectClicked_get(long jarg1, RouteClickEvent jarg1_);
	public final static native long RouteClickEvent_viewportPoint_get(long jarg1, RouteClickEvent jarg1_);
	public final static native long RouteClickEvent_waypointIndex_get(long jarg1, RouteClickEvent jarg1_);
	public final static native void RouteClickListener_change_ownership(RouteClickListener jarg1, long jarg1_, boolean jarg2);
	public final static native void RouteClickListener_director_connect(RouteClickListener jarg1, long jarg1_, boolean jarg2, boolean jarg3);
	public final static native boolean RouteClickListener_onRouteClick(long jarg1, RouteClickListener jarg1_, long jarg2, Route jarg2_, long jarg3, RouteClickEvent jarg3_);
	/**
	 * Each coordinate is added with a double, and the segment type is an int.
	 */
	public final static native long RouteSegmentBuilder_addCoordinate(long jarg1, RouteSegmentBuilder jarg1_, long jarg2, Coordinate jarg2_, double jarg3);
	public final static native long RouteSegmentBuilder_reserveCoordinates(long jarg1, RouteSegmentBuilder jarg1_, long jarg2);
	public final static native long RouteSegmentBuilder_setSegmentType(long jarg1, RouteSegmentBuilder jarg1_, int jarg2);
	/**
	 * Same vector surface as DpiMapping: an int index for get and set, and long sizes.
	 */
	public final static native void RouteVector_add(long jarg1, RouteVector jarg1_, long jarg2, Route jarg2_);
	public final static native long RouteVector_capacity(long jarg1, RouteVector jarg1_);
	public final static native void RouteVector_clear(long jarg1, RouteVector jarg1_);
	public final static native long RouteVector_get(long jarg1, RouteVector jarg1_, int jarg2);
	public final static native boolean RouteVector_isEmpty(long jarg1, RouteVector jarg1_);
	public final static native void RouteVector_reserve(long jarg1, RouteVector jarg1_, long jarg2);
	public final static native void RouteVector_set(long jarg1, RouteVector jarg1_, int jarg2, long jarg3, Route jarg3_);
	public final static native long RouteVector_size(long jarg1, RouteVector jarg1_);
	public final static native void Route_clearInstructions(long jarg1, Route jarg1_);
	/**
	 * Registers a RouteChangeListener. Notifications then reach its Java methods through the
	 * SwigDirector_RouteChangeListener_ forwarders above.
	 */
	public final static native void Route_doRegisterChangeListener(long jarg1, Route jarg1_, long jarg2, RouteChangeListener jarg2_);
	public final static native void Route_doUnregisterChangeListener(long jarg1, Route jarg1_, long jarg2, RouteChangeListener jarg2_);
	public final static native long Route_getBounds__SWIG_0(long jarg1, Route jarg1_);
	/**
	 * getBounds has two forms. _1 takes a BoundingExtent, whose fitsInBoundary may be a Java
	 * override reached through its director forwarder.
	 */
	public final static native long Route_getBounds__SWIG_1(long jarg1, Route jarg1_, long jarg2, BoundingExtent jarg2_);
	public final static native boolean Route_isFollowable(long jarg1, Route jarg1_);
	public final static native boolean Route_isVisible(long jarg1, Route jarg1_);
	public final static native void Route_setAnchorLinesVisible(long jarg1, Route jarg1_, boolean jarg2);
	public final static native void Route_setClickListener(long jarg1, Route jarg1_, long jarg2, RouteClickListener jarg2_);
	public final static native void Route_setColor(long jarg1, Route jarg1_, long jarg2, Color jarg2_);
	/**
	 * Route setters mirror the RouteBuilder ones but return void, and the marker visibility
	 * setters keep the same declared IllegalStateException.
	 */
	public final static native void Route_setDepartureMarkerVisible(long jarg1, Route jarg1_, boolean jarg2) throws IllegalStateException;
	public final static native void Route_setDestinationMarkerVisible(long jarg1, Route jarg1_, boolean jarg2) throws IllegalStateException;
	public final static native void Route_setFollowable(long jarg1, Route jarg1_, boolean jarg2);
	public final static native void Route_setInstructions(long jarg1, Route jarg1_, long jarg2, InstructionVector jarg2_);
	public final static native void Route_setInstructionsVisible(long jarg1, Route jarg1_, boolean jarg2);
	public final static native void Route_setMarkersVisible(long jarg1, Route jarg1_, boolean jarg2);
	public final static native void Route_setNextUnvisitedWaypointIndex(long jarg1, Route jarg1_, long jarg2);
	public final static native void Route_setProgress(long jarg1, Route jarg1_, BigInteger jarg2);
	public final static native void Route_setVisible(long jarg1, Route jarg1_, boolean jarg2);
	public final static native void Route_setWaypointMarkerVisible(long jarg1, Route jarg1_, long jarg2, boolean jarg3) throws IllegalArgumentException;
	public final static native boolean StyleLayer_isVisible(long jarg1, StyleLayer jarg1_);
	public final static native void StyleLayer_resetVisibility(long jarg1, StyleLayer jarg1_);
	public final static native void StyleLayer_setVisibility(long jarg1, StyleLayer jarg1_, boolean jarg2);
	/**
	 * The delegate is a director type. setDelegate gives its address to the adapter, and
	 * requestDraw calls then come back through
	 * SwigDirector_SurfaceAdapter_SurfaceAdapterDelegate_requestDraw.
	 */
	public final static native void SurfaceAdapter_SurfaceAdapterDelegate_change_ownership(SurfaceAdapter.SurfaceAdapterDelegate jarg1, long jarg1_, boolean jarg2);
	public final static native void SurfaceAdapter_SurfaceAdapterDelegate_director_connect(SurfaceAdapter.SurfaceAdapterDelegate jarg1, long jarg1_, boolean jarg2, boolean jarg3);
	public final static native void SurfaceAdapter_SurfaceAdapterDelegate_requestDraw(long jarg1, SurfaceAdapter.SurfaceAdapterDelegate jarg1_);
	/**
	 * Drawing and surface changes may raise InvalidThreadAccess or NotYetInitialized.
	 * onSurfaceCreated declares neither.
	 */
	public final static native void SurfaceAdapter_onDrawFrame(long jarg1, SurfaceAdapter jarg1_) throws SurfaceAdapter.InvalidThreadAccess, SurfaceAdapter.NotYetInitialized;
	/**
	 * The new surface size is passed as two longs.
	 */
	public final static native void SurfaceAdapter_onSurfaceChanged(long jarg1, SurfaceAdapter jarg1_, long jarg2, long jarg3) throws SurfaceAdapter.InvalidThreadAccess, SurfaceAdapter.NotYetInitialized;
	public final static native void SurfaceAdapter_onSurfaceCreated(long jarg1, SurfaceAdapter jarg1_);
	public final static native void SurfaceAdapter_setDelegate(long jarg1, SurfaceAdapter jarg1_, long jarg2, SurfaceAdapter.SurfaceAdapterDelegate jarg2_);
	/**
	 * Declared to raise AlreadyCommitted, so committing a transaction more than once comes back as
	 * a checked exception.
	 */
	public final static native void Transaction_commit(long jarg1, Transaction jarg1_) throws Transaction.AlreadyCommitted;
	/**
	 * Each delete_ takes only the raw address. The caller must pass a live address and free it
	 * once, and the address must not be used afterwards.
	 */
	public final static native void delete_Arrow(long jarg1);
	public final static native void delete_ArrowBuilder(long jarg1);
	public final static native void delete_BoundingExtent(long jarg1);
	public final static native void delete_Callback(long jarg1);
	public final static native void delete_Circle(long jarg1);
	public final static native void delete_CircleBuilder(long jarg1);
	public final static native void delete_CircleClickListener(long jarg1);
	public final static native void delete_Color(long jarg1);
	public final static native void delete_Coordinate(long jarg1);
	public final static native void delete_CoordinateRegion(long jarg1);
	public final static native void delete_CoordinateVector(long jarg1);
	public final static native void delete_Curtain(long jarg1);
	public final static native void delete_CurtainBuilder(long jarg1);
	public final static native void delete_DpiBucket(long jarg1);
	public final static native void delete_DpiMapping(long jarg1);
	public final static native void delete_Environment(long jarg1);
	public final static native void delete_Event(long jarg1);
	public final static native void delete_EventManager(long jarg1);
	public final static native void delete_EventManager_EventListener(long jarg1);
	/**
	 * Exception types have native counterparts too, freed through their own delete_ entries.
	 */
	public final static native void delete_EventManager_ListenerAlreadyRegistered(long jarg1);
	public final static native void delete_ExtensionsEnvironment(long jarg1);
	public final static native void delete_ExtensionsEnvironment_TooManyExtensionIdleEvents(long jarg1);
	public final static native void delete_Instruction(long jarg1);
	public final static native void delete_InstructionVector(long jarg1);
	public final static native void delete_Interaction(long jarg1);
	public final static native void delete_InvalidEnvironment(long jarg1);
	public final static native void delete_InvalidExtensionId(long jarg1);
	public final static native void delete_Layer(long jarg1);
	public final static native void delete_Layer_Batch(long jarg1);
	public final static native void delete_Layer_Batch_AlreadyCommitted(long jarg1);
	public final static native void delete_Layer_Batch_AlreadyStarted(long jarg1);
	public final static native void delete_Line(long jarg1);
	public final static native void delete_LineBuilder(long jarg1);
	public final static native void delete_LineClickListener(long jarg1);
	public final static native void delete_Map(long jarg1);
	public final static native void delete_MapClickEvent(long jarg1);
	public final static native void delete_MapClickListener(long jarg1);
	public final static native void delete_MapHolder(long jarg1);
	public final static native void delete_MapHolder_DuplicateMapId(long jarg1);
	public final static native void delete_MapHolder_InvalidMapId(long jarg1);
	public final static native void delete_MapHolder_MapHolderAlreadyCreated(long jarg1);
	public final static native void delete_MapHolder_MapHolderEmpty(long jarg1);
	public final static native void delete_MapLongClickEvent(long jarg1);
	public final static native void delete_MapLongClickListener(long jarg1);
	public final static native void delete_MapLongClickReleaseEvent(long jarg1);
	public final static native void delete_MapLongClickReleaseListener(long jarg1);
	public final static native void delete_Map_DuplicateLayerId(long jarg1);
	public final static native void delete_Map_InvalidConstant(long jarg1);
	public final static native void delete_Map_InvalidSafeArea(long jarg1);
	public final static native void delete_Map_InvalidSetViewport(long jarg1);
	public final static native void delete_Map_InvalidStyleDefinition(long jarg1);
	public final static native void delete_Map_LayerNotFound(long jarg1);
	public final static native void delete_Map_NoStyleAvailable(long jarg1);
	public final static native void delete_Marker(long jarg1);
	public final static native void delete_MarkerBuilder(long jarg1);
	public final static native void delete_MarkerBuilder_AlreadyHasLabel(long jarg1);
	public final static native void delete_MarkerClickListener(long jarg1);
	public final static native void delete_MarkerLabelBuilder(long jarg1);
	public final static native void delete_Point(long jarg1);
	public final static native void delete_PositionMarkerClickListener(long jarg1);
	public final static native void delete_Rectangle(long jarg1);
	public final static native void delete_Route(long jarg1);
	public final static native void delete_RouteBuilder(long jarg1);
	public final static native void delete_RouteChangeListener(long jarg1);
	public final static native void delete_RouteClickEvent(long jarg1);
	public final static native void delete_RouteClickListener(long jarg1);
	public final static native void delete_RouteSegmentBuilder(long jarg1);
	public final static native void delete_RouteVector(long jarg1);
	public final static native void delete_StyleLayer(long jarg1);
	public final static native void delete_SurfaceAdapter(long jarg1);
	public final static native void delete_SurfaceAdapter_InvalidThreadAccess(long jarg1);
	public final static native void delete_SurfaceAdapter_NotYetInitialized(long jarg1);
	public final static native void delete_SurfaceAdapter_SurfaceAdapterDelegate(long jarg1);
	public final static native void delete_Transaction(long jarg1);
	public final static native void delete_Transaction_AlreadyCommitted(long jarg1);
	public final static native void delete_Transaction_TransactionInProgress(long jarg1);
	/**
	 * Each new_ returns the address of a freshly allocated native object, which the matching
	 * delete_ later frees.
	 */
	public final static native long new_Arrow();
	public final static native long new_ArrowBuilder();
	public final static native long new_BoundingExtent();
	public final static native long new_Callback();
	public final static native long new_CircleBuilder();
	public final static native long new_CircleClickListener();
	/**
	 * Colour has four constructors: none, four floats, an existing Color address with a float, and
	 * a Color address alone.
	 */
	public final static native long new_Color__SWIG_0();
	public final static native long new_Color__SWIG_1(float jarg1, float jarg2, float jarg3, float jarg4);
	public final static native long new_Color__SWIG_2(long jarg1, float jarg2);
	public final static native long new_Color__SWIG_3(long jarg1);
	public final static native long new_CoordinateRegion__SWIG_0();
	/**
	 * Building a region from two corners may raise IllegalArgumentException, while the no-argument
	 * form declares nothing.
	 */
	public final static native long new_CoordinateRegion__SWIG_1(long jarg1, Coordinate jarg1_, long jarg2, Coordinate jarg2_) throws IllegalArgumentException;
	public final static native long new_CoordinateVector();
	/**
	 * Coordinate has three constructors: one taking a boolean, one with no arguments, and one
	 * taking two doubles, which may raise IllegalArgumentException.
	 */
	public final static native long new_Coordinate__SWIG_0(boolean jarg1);
	public final static native long new_Coordinate__SWIG_1();
	public final static native long new_Coordinate__SWIG_2(double jarg1, double jarg2) throws IllegalArgumentException;
	public final static native long new_CurtainBuilder();
	public final static native long new_DpiBucket__SWIG_0();
	/**
	 * Builds a bucket from a long and a String, matching the first and second fields.
	 */
	public final static native long new_DpiBucket__SWIG_1(long first, String second);
	public final static native long new_DpiBucket__SWIG_2(long jarg1, DpiBucket jarg1_);
	public final static native long new_DpiMapping__SWIG_0();
	public final static native long new_DpiMapping__SWIG_1(long jarg1);
	public final static native long new_Environment();
	public final static native long new_Event(int jarg1);
	public final static native long new_EventManager_EventListener();
	public final static native long new_Instruction();
	public final static native long new_InstructionVector();
	/**
	 * Creating a batch on a layer may raise AlreadyStarted. The _0 form takes an extra int.
	 */
	public final static native long new_Layer_Batch__SWIG_0(long jarg1, Layer jarg1_, int jarg2) throws Layer.Batch.AlreadyStarted;
	public final static native long new_Layer_Batch__SWIG_1(long jarg1, Layer jarg1_) throws Layer.Batch.AlreadyStarted;
	public final static native long new_LineBuilder();
	public final static native long new_LineClickListener();
	public final static native long new_MapClickEvent(long jarg1, Point jarg1_, long jarg2, Coordinate jarg2_, BigInteger jarg3);
	public final static native long new_MapClickListener();
	public final static native long new_MapLongClickEvent(long jarg1, Point jarg1_, long jarg2, Coordinate jarg2_, BigInteger jarg3);
	public final static native long new_MapLongClickListener();
	public final static native long new_MapLongClickReleaseEvent(long jarg1, Point jarg1_, long jarg2, Coordinate jarg2_, BigInteger jarg3);
	public final static native long new_MapLongClickReleaseListener();
	public final static native long new_MarkerBuilder();
	public final static native long new_MarkerClickListener();
	/**
	 * Point has constructors taking a boolean, nothing, or two int coordinates.
	 */
	public final static native long new_Point__SWIG_0(boolean jarg1);
	public final static native long new_Point__SWIG_1();
	public final static native long new_Point__SWIG_2(int jarg1, int jarg2);
	public final static native long new_PositionMarkerClickListener();
	public final static native long new_Rectangle__SWIG_0();
	/**
	 * A Rectangle can be built from two ints and two longs, from a Point and two longs, or from
	 * two Points. Only the two-point form may raise IllegalArgumentException.
	 */
	public final static native long new_Rectangle__SWIG_1(int jarg1, int jarg2, long jarg3, long jarg4);
	public final static native long new_Rectangle__SWIG_2(long jarg1, Point jarg1_, long jarg2, long jarg3);
	public final static native long new_Rectangle__SWIG_3(long jarg1, Point jarg1_, long jarg2, Point jarg2_) throws IllegalArgumentException;
	public final static native long new_RouteBuilder();
	public final static native long new_RouteChangeListener();
	public final static native long new_RouteClickListener();
	public final static native long new_RouteVector__SWIG_0();
	public final static native long new_RouteVector__SWIG_1(long jarg1);
	public final static native long new_SurfaceAdapter_SurfaceAdapterDelegate();
	/**
	 * A transaction can be opened on a Map or on a MapHolder. Either may raise
	 * TransactionInProgress.
	 */
	public final static native long new_Transaction__SWIG_0(long jarg1, Map jarg1_) throws Transaction.TransactionInProgress;
	public final static native long new_Transaction__SWIG_1(long jarg1, MapHolder jarg1_) throws Transaction.TransactionInProgress;
	/**
	 * Private and called only from the static initializer, once the library has loaded.
	 */
	private final static native void swig_module_init();
}
