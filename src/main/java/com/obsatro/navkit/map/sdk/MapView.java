/*
 * Hosts the map in a GLSurfaceView: init builds a MapHolder from the Environment, hands the
 * holder's interaction to a gesture detector, and installs a context factory, a config chooser and
 * a renderer before rendering starts. The renderer runs on GLSurfaceView's render thread and
 * passes surface creation, resizing and each frame to the holder's SurfaceAdapter, then notifies
 * an optional FrameDrawnListener. Frames are drawn on demand, when the adapter's delegate calls
 * requestRender. onPause and onResume detach and reattach that delegate around pausing and
 * resuming the holder, and touch events go to the gesture detector.
 */
package com.obsatro.navkit.map.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.obsatro.navkit.map.InvalidEnvironment;
import com.obsatro.navkit.map.MapHolder;
import com.obsatro.navkit.map.SurfaceAdapter;
import com.obsatro.navkit.map.TomTomNavKitMapJNI;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * MapView is a view that is associated with a {@link MapHolder}.
 */
public final class MapView extends GLSurfaceView {
    private static final String TAG = "MapView";

    private MapGestureDetector mMapGestureDetector;
    /**
     * Null when the view was built in edit mode, because init is skipped there.
     */
    private MapHolder mMapHolder;
    private Environment mEnvironment;

    /**
     * Map Frame Drawn Listener.
     */
    public interface FrameDrawnListener {
        /**
         * Called when a new frame has been drawn.
         */
        void onFrameDrawn();
    }

    /**
     * Lets the SurfaceAdapter ask for a frame; with RENDERMODE_WHEN_DIRTY, requestRender is how
     * the map gets redrawn outside surface events.
     */
    private static class SurfaceAdapterDelegateAdapter extends SurfaceAdapter.SurfaceAdapterDelegate {
        private final GLSurfaceView mSurfaceView;

        private SurfaceAdapterDelegateAdapter(final GLSurfaceView mapView) {
            this.mSurfaceView = mapView;
        }

        @Override
        public final void requestDraw() {
            this.mSurfaceView.requestRender();
        }
    }

    /**
     * Kept as a field so onResume can reinstall the same delegate that onPause removed.
     */
    private SurfaceAdapterDelegateAdapter mSurfaceAdapterDelegateAdapter;

    /**
     * Tries an OpenGL ES 3 context first and falls back to ES 2 when creation fails or the device
     * is excluded.
     */
    private static class EGLContextFactory implements GLSurfaceView.EGLContextFactory {
        private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        @Override
        public EGLContext createContext(final EGL10 egl, final EGLDisplay display, final EGLConfig eglConfig) {
            // The attribute list is a key/value list ending in EGL_NONE, where index 1 holds the
            // requested client version.
            final int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE};
            // On an excluded device no ES 3 attempt is made, so context is null and the fallback
            // branch runs.
            final EGLContext context = !this.isOpenGLES3SupportBlackListed()
                    ? egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list)
                    : null;

            // If OpenGL ES 3 fails to create, try with 2
            if (context == null || context.equals(EGL10.EGL_NO_CONTEXT)) {
                // Reuses the same list, so the second attempt differs only in the version: 3
                // becomes 2.
                attrib_list[1] = 2;
                return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            } else {
                return context;
            }
        }

        @Override
        public void destroyContext(final EGL10 egl, final EGLDisplay display, final EGLContext eglContext) {
            egl.eglDestroyContext(display, eglContext);
        }

        private boolean isOpenGLES3SupportBlackListed() {
            // All three build properties must match for the exclusion to apply; any other device
            // gets the ES 3 attempt.
            if (Build.MANUFACTURER.equals("samsung") && Build.MODEL.equals("SM-T210") && Build.BOARD.equals("PXA986")) {
                Log.i(TAG, "OpenGL ES 3.0 support for this device is blacklisted.");
                return true;
            }
            return false;
        }
    }

    /**
     * Picks an EGL config with exactly 8 bits per color channel and at least 24 depth and 8
     * stencil bits, or throws IllegalArgumentException.
     */
    private static class EGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
        private static final boolean LOCAL_DEBUG = false;
        private final int mRedSize = 8;
        private final int mGreenSize = 8;
        private final int mBlueSize = 8;
        private final int mAlphaSize = 8;
        private final int mDepthSize = 24;
        private final int mStencilSize = 8;
        private final int[] mValue = new int[1];

        @Override
        public EGLConfig chooseConfig(final EGL10 egl, final EGLDisplay display) {
            // eglChooseConfig treats these sizes as minimums, so it can return configs with wider
            // channels; the loop below filters those out.
            final int[] configSpec = new int[]{
                    EGL10.EGL_RED_SIZE, mRedSize,
                    EGL10.EGL_GREEN_SIZE, mGreenSize,
                    EGL10.EGL_BLUE_SIZE, mBlueSize,
                    EGL10.EGL_ALPHA_SIZE, mAlphaSize,
                    EGL10.EGL_DEPTH_SIZE, mDepthSize,
                    EGL10.EGL_STENCIL_SIZE, mStencilSize,
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };

            // The first call passes a null array only to learn how many configs match, so the
            // second call can size its array.
            final int[] numConfigHolder = new int[1];
            if (!egl.eglChooseConfig(display, configSpec, null, 0,
                    numConfigHolder)) {
                throw new IllegalArgumentException("First eglChooseConfig failed");
            }

            final int numConfigs = numConfigHolder[0];
            if (numConfigs <= 0) {
                throw new IllegalArgumentException(
                        "No configurations match configSpec");
            }

            final EGLConfig[] configs = new EGLConfig[numConfigs];
            if (!egl.eglChooseConfig(
                    display, configSpec, configs, numConfigs, numConfigHolder)) {
                throw new IllegalArgumentException("Second eglChooseConfig failed");
            }

            // Returns the first match in the order EGL gave. A 10-bit color config passes
            // eglChooseConfig but fails the equality checks here, while a 32-bit depth buffer is
            // accepted.
            for (int i = 0; i < numConfigs; i++) {
                final EGLConfig config = configs[i];
                final int d = this.findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                final int s = this.findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                final int r = this.findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                final int g = this.findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                final int b = this.findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                final int a = this.findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

                if ((d >= mDepthSize) && (s >= mStencilSize) && (r == mRedSize) && (g == mGreenSize) && (b == mBlueSize) && (a == mAlphaSize)) {
                    return config;
                }
            }

            // Reached when configs matched the minimums but none had exactly 8 bits in every color
            // channel.
            throw new IllegalArgumentException("No config chosen");
        }

        /**
         * Reads one attribute through the reused mValue buffer; a failed query yields 0, which
         * rejects the config, since every required size is at least 8.
         */
        private int findConfigAttrib(final EGL10 egl, final EGLDisplay display, final EGLConfig config, final int attribute, final int defaultValue) {

            if (egl.eglGetConfigAttrib(display, config, attribute, this.mValue)) {
                return this.mValue[0];
            }
            return defaultValue;
        }
    }

    /**
     * GLSurfaceView calls these methods on its own render thread, not the UI thread.
     */
    private final class Renderer implements GLSurfaceView.Renderer {
        /**
         * Volatile because the UI thread writes it and the render thread reads it in onDrawFrame.
         */
        private volatile FrameDrawnListener mFrameDrawnListener;

        @Override
        public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
            MapView.this.mMapHolder.getSurfaceAdapter().onSurfaceCreated();
        }

        @Override
        public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
            try {
                // Renderer methods cannot throw checked exceptions, so adapter failures are
                // rethrown unchecked and stop rendering.
                MapView.this.mMapHolder.getSurfaceAdapter().onSurfaceChanged(width, height);
            } catch (final SurfaceAdapter.NotYetInitialized | SurfaceAdapter.InvalidThreadAccess exception) {
                throw new RuntimeException("Exception when handling surface changed.", exception);
            }
        }

        @Override
        public void onDrawFrame(final GL10 gl) {
            try {
                MapView.this.mMapHolder.getSurfaceAdapter().onDrawFrame();
            } catch (final SurfaceAdapter.NotYetInitialized | SurfaceAdapter.InvalidThreadAccess exception) {
                throw new RuntimeException("Exception when handling frame drawing.", exception);
            }

            // Copies the field once so the null check and the call see the same listener, even if
            // the UI thread changes it in between.
            final FrameDrawnListener frameDrawnListener = mFrameDrawnListener;
            if (frameDrawnListener != null) {
                frameDrawnListener.onFrameDrawn();
            }
        }

        private void setFrameDrawnListener(final FrameDrawnListener frameDrawnListener) {
            mFrameDrawnListener = frameDrawnListener;
        }
    }

    private Renderer mRenderer;


    /**
     * Creates a MapView with a default {@link Environment}.
     *
     * @param context The context
     */
    public MapView(final Context context) {
        super(context);
        this.init(context, new Environment(context));
    }

    /**
     * Creates a MapView with a given {@link Environment}.
     *
     * @param context     The context
     * @param environment The environment that MapView is to use
     */
    public MapView(final Context context, final Environment environment) {
        super(context);
        this.init(context, environment);
    }

    /**
     * Creates a MapView with a default {@link Environment} to work with XML layouts.
     * In edit mode (for Layout Editor), this will create a placeholder view.
     *
     * @param context The context
     * @param attrs   The attributes
     */
    public MapView(final Context context, final AttributeSet attrs) {
        // The layout editor cannot run the native map, so init is skipped and mMapHolder,
        // mRenderer and the gesture detector stay null.
        super(context, attrs);
        if(isInEditMode()){
            // Do nothing. onDraw will be called.
        } else {
            this.init(context, new Environment(context));
        }
    }

    @Override
    protected void onDraw(Canvas canvas){
        // Placeholder drawn only in edit mode: a green fill, a thick border and a label.
        if(isInEditMode()){
            canvas.drawColor(Color.rgb(0, 120, 0));
            Paint paint = new Paint();
            paint.setColor(Color.rgb(0, 200, 0));
            paint.setStrokeWidth(50);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            Paint text = new Paint();
            text.setColor(Color.WHITE);
            canvas.drawText("TomTom MapView", 50, 50, text);
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Order matters: the holder must exist before the gesture detector takes its interaction, and
     * the EGL factory and chooser must be set before setRenderer, which GLSurfaceView requires.
     */
    private void init(final Context context, final Environment environment) {
        // The asset manager is passed to native code before the MapHolder is created from the
        // environment.
        TomTomNavKitMapJNI.nativeSetAssetManager(context.getAssets());
        this.mEnvironment = environment;
        try {
            this.mMapHolder = MapHolder.createInstance(this.mEnvironment);
        } catch (final InvalidEnvironment exception) {
            throw new RuntimeException("Exception when creating map holder.", exception);
        }
        this.mMapGestureDetector = new MapGestureDetector(
                context, this.mEnvironment, this.mMapHolder.getInteraction());

        this.setEGLContextFactory(new EGLContextFactory());
        this.setEGLConfigChooser(new EGLConfigChooser());

        this.mRenderer = new Renderer();
        this.setRenderer(this.mRenderer);
        // Must follow setRenderer; from then on frames are drawn only when requestRender is called
        // or the surface changes.
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        this.mSurfaceAdapterDelegateAdapter = new SurfaceAdapterDelegateAdapter(this);
        // Installing the delegate last means draw requests arrive only after the renderer and
        // render mode are set.
        this.mMapHolder.getSurfaceAdapter().setDelegate(this.mSurfaceAdapterDelegateAdapter);
    }

    /**
     * Returns the associated {@link MapHolder}.
     *
     * @return the associated MapHolder
     */
    public MapHolder getMapHolder() {
        return this.mMapHolder;
    }

    @Override
    public void onPause() {
        // The delegate is removed before the holder pauses and the render thread stops, and in
        // onResume it is reinstalled only after the render thread resumes.
        this.mMapHolder.getSurfaceAdapter().setDelegate(null);
        this.mMapHolder.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mMapHolder.getSurfaceAdapter().setDelegate(this.mSurfaceAdapterDelegateAdapter);
        this.mMapHolder.resume();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Called after the view is detached, so the environment can flush its callbacks once the
        // view has left the window.
        this.mEnvironment.flushCallbacks();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The gesture detector's result becomes the touch result; returning false stops the view
        // from receiving the rest of that gesture.
        return this.mMapGestureDetector.processMotionEvent(event);
    }

    public void setFrameDrawnListener(final FrameDrawnListener frameDrawnListener) {
        // mRenderer is null in edit mode, so the listener is then silently ignored.
        final Renderer renderer = mRenderer;
        if (renderer != null) {
            renderer.setFrameDrawnListener(frameDrawnListener);
        }
    }
}
