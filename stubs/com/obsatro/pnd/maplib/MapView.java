// Stand-in for com.obsatro.pnd.maplib.MapView of the TomTom MapLib SDK: the view that creates the map controller (MapViewer2 on Richfield devices, NavKit otherwise) and passes touches on to it.
package com.obsatro.pnd.maplib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a TomTom map. The controller is created on the first getMapControllerAsync call and
 * reports itself through MapEventCallbacks once connected; a controller that cannot be set up
 * (no renderer on the device) never connects.
 */
public class MapView extends FrameLayout {
    private static final String TAG = MapView.class.getSimpleName();

    private final List<MapListener> mMapListeners = new ArrayList<MapListener>();
    private BaseMapController mController;
    private boolean mControllerFailed;
    private GLSurfaceView mSurfaceView;
    private MapActionListenerImp mActionListener;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleGestureDetector;
    private boolean mTranslating;
    private boolean mLongPressing;
    private int mTranslationStartX;
    private int mTranslationStartY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * The MapLib version from the package's manifest, 0.0 when it carries none.
     */
    public static Version getVersion() {
        final Package maplib = MapView.class.getPackage();
        return Version.parseVersion(maplib == null ? null : maplib.getImplementationVersion());
    }

    /**
     * Registers the callbacks with the map controller, creating it first when needed.
     */
    public void getMapControllerAsync(MapEventCallbacks callbacks) {
        final BaseMapController controller = controller();
        if (controller != null) {
            controller.registerMapEventCallbacks(callbacks);
        }
    }

    public void addMapListener(MapListener listener) {
        synchronized (mMapListeners) {
            if (!mMapListeners.contains(listener)) {
                mMapListeners.add(listener);
            }
        }
    }

    public void onResume() {
        if (mController != null) {
            mController.onResume();
        }
        if (mSurfaceView != null && mSurfaceView.getParent() == this) {
            mSurfaceView.onResume();
        }
    }

    public void onPause() {
        if (mSurfaceView != null && mSurfaceView.getParent() == this) {
            mSurfaceView.onPause();
        }
        if (mController != null) {
            mController.onPause();
        }
    }

    public void onDestroy() {
        if (mController != null) {
            mController.onDestroy();
            mController = null;
            mActionListener = null;
        }
    }

    private BaseMapController controller() {
        if (mController != null || mControllerFailed) {
            return mController;
        }
        try {
            if (MapControllerRichfield.isRichfieldCapable()) {
                final MapControllerRichfield richfield = new MapControllerRichfield(getContext(), 0);
                richfield.setViewDimensions(getWidth(), getHeight());
                mActionListener = new MapActionListenerImp(richfield.getMapViewer(), richfield, mMapListeners);
                mController = richfield;
            } else {
                final GLSurfaceView surfaceView = new GLSurfaceView(getContext());
                final MapControllerMichi michi = new MapControllerMichi(this, surfaceView);
                surfaceView.setEGLContextClientVersion(2);
                surfaceView.setRenderer(michi);
                surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mSurfaceView = surfaceView;
                mActionListener = new MapActionListenerImp(michi.getHolder(), michi, mMapListeners);
                mController = michi;
            }
        } catch (InitialisationException e) {
            Log.e(TAG, "No map renderer: " + e.getMessage(), e);
            mControllerFailed = true;
        }
        return mController;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (mController instanceof MapControllerRichfield) {
            ((MapControllerRichfield) mController).setViewDimensions(width, height);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mActionListener == null) {
            return super.onTouchEvent(event);
        }
        mScaleGestureDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mLongPressing) {
                mLongPressing = false;
                mActionListener.onLongPressReleased((int) event.getX(), (int) event.getY());
            }
            if (mTranslating) {
                mTranslating = false;
                mActionListener.endTranslation();
            }
        }
        return true;
    }

    private void startTranslation(int x, int y) {
        if (!mTranslating) {
            mTranslating = true;
            mTranslationStartX = x;
            mTranslationStartY = y;
            mActionListener.startTranslation(x, y);
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            mActionListener.onTap((int) e.getX(), (int) e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mActionListener.onDoubleTap((int) e.getX(), (int) e.getY());
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            mLongPressing = true;
            mActionListener.onLongPress((int) e.getX(), (int) e.getY());
        }

        @Override
        public boolean onScroll(MotionEvent first, MotionEvent current, float distanceX, float distanceY) {
            if (mScaleGestureDetector.isInProgress() || first == null) {
                return false;
            }
            startTranslation((int) first.getX(), (int) first.getY());
            mActionListener.onDrag(mTranslationStartX, mTranslationStartY, (int) current.getX(), (int) current.getY());
            return true;
        }
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            startTranslation((int) detector.getFocusX(), (int) detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mActionListener.onPinch((int) detector.getFocusX(), (int) detector.getFocusY(), detector.getScaleFactor());
            return true;
        }
    }
}
