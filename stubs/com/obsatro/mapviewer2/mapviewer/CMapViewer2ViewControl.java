// Stand-in for com.obsatro.mapviewer2.mapviewer.CMapViewer2ViewControl of the native MapViewer2 library (SWIG wrapper; libMapViewer2.so and the NavKit it connects to are not available); the camera is Java state and, with no renderer to project, every viewport position stands for the look-at point.
package com.obsatro.mapviewer2.mapviewer;

/**
 * The camera of the viewer: look-at point, scale between the viewer's limits, behaviour and
 * animation mode.
 */
public class CMapViewer2ViewControl {
    /** The scale limits, as 1:scale. */
    private static final long MIN_SCALE = 500;
    private static final long MAX_SCALE = 524288000;

    private final TiMapViewer2WorldCoordinates mLookAt = new TiMapViewer2WorldCoordinates();
    private long mScale = MAX_SCALE;
    private TiMapViewer2CameraBehavior mBehavior = TiMapViewer2CameraBehavior.EiMapViewer2ManualCamera2D;
    private TiMapViewer2AnimationMode mAnimationMode = TiMapViewer2AnimationMode.EiMapViewer2AnimationFast;
    private TiMapViewer2ViewportCoordinates mAnchor = new TiMapViewer2ViewportCoordinates(0, 0);
    private boolean mPanning;

    public CMapViewer2ViewControl() {
    }

    public void SetCameraBehavior(TiMapViewer2CameraBehavior behavior) {
        mBehavior = behavior;
    }

    public long GetMinScale() {
        return MIN_SCALE;
    }

    public long GetMaxScale() {
        return MAX_SCALE;
    }

    public long GetAbsoluteScale() {
        return mScale;
    }

    public void SetAbsoluteScale(long scale) {
        mScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    /** The scale between the limits on a logarithmic 0..1 axis, 0 the most detailed. */
    public float GetNormalizedScale() {
        return (float) (Math.log((double) mScale / MIN_SCALE) / Math.log((double) MAX_SCALE / MIN_SCALE));
    }

    public void SetNormalizedScale(float normalizedScale) {
        final double clamped = Math.max(0, Math.min(1, normalizedScale));
        SetAbsoluteScale(Math.round(MIN_SCALE * Math.pow((double) MAX_SCALE / MIN_SCALE, clamped)));
    }

    /** A copy of the look-at point. */
    public TiMapViewer2WorldCoordinates GetLookAtPointWorldCoords() {
        return copy(mLookAt);
    }

    public void SetLookAtPointViaWorldCoords(TiMapViewer2WorldCoordinates coordinates) {
        mLookAt.setLatitudeMicroDegrees(coordinates.getLatitudeMicroDegrees());
        mLookAt.setLongitudeMicroDegrees(coordinates.getLongitudeMicroDegrees());
    }

    /** Looks at the middle of the two corners. */
    public void FitMapArea(TiMapViewer2WorldCoordinates topLeft, TiMapViewer2WorldCoordinates bottomRight,
            TiMapViewer2ViewportCoordinates windowTopLeft, TiMapViewer2ViewportCoordinates windowBottomRight) {
        mLookAt.setLatitudeMicroDegrees((int) (((long) topLeft.getLatitudeMicroDegrees() + bottomRight.getLatitudeMicroDegrees()) / 2));
        mLookAt.setLongitudeMicroDegrees((int) (((long) topLeft.getLongitudeMicroDegrees() + bottomRight.getLongitudeMicroDegrees()) / 2));
    }

    /** Without a renderer every viewport position shows the look-at point. */
    public TiMapViewer2WorldCoordinates GetWorldCoordinates(TiMapViewer2ViewportCoordinates viewport) {
        return copy(mLookAt);
    }

    /** Without a renderer the view centre stands for every surface pixel; the result is marked invalid. */
    public TiMapViewer2ViewportCoordinatesCheckedResult GetViewportCoordinates(TiMapViewer2SurfaceCoordinates surface) {
        return new TiMapViewer2ViewportCoordinatesCheckedResult(0, 0, false);
    }

    /** Only the look-at point has a known viewport position, the centre. */
    public TiMapViewer2ViewportCoordinatesCheckedResult GetViewportCoordinates(TiMapViewer2WorldCoordinates world) {
        final boolean atLookAt = world.getLatitudeMicroDegrees() == mLookAt.getLatitudeMicroDegrees()
                && world.getLongitudeMicroDegrees() == mLookAt.getLongitudeMicroDegrees();
        return new TiMapViewer2ViewportCoordinatesCheckedResult(0, 0, atLookAt);
    }

    /** Without a renderer there is no surface size; the origin is returned. */
    public TiMapViewer2SurfaceCoordinates GetSurfaceCoordinates(TiMapViewer2ViewportCoordinates viewport) {
        return new TiMapViewer2SurfaceCoordinates(0, 0);
    }

    public void StartPanning(TiMapViewer2ViewportCoordinates from) {
        mPanning = true;
    }

    /** The look-at point only moves under a renderer that can project the viewport. */
    public void PanTo(TiMapViewer2ViewportCoordinates to) {
    }

    public void StopPanning(TiMapViewer2ViewportCoordinates at) {
        mPanning = false;
    }

    /** The camera never animates here: changes apply at once. */
    public void StopCameraAnimation() {
    }

    public void SetAnimationMode(TiMapViewer2AnimationMode mode, boolean keepCurrent) {
        mAnimationMode = mode;
    }

    public void SetAnchorPointViaViewport(TiMapViewer2ViewportCoordinates anchor) {
        mAnchor = new TiMapViewer2ViewportCoordinates(anchor.getX(), anchor.getY());
    }

    private static TiMapViewer2WorldCoordinates copy(TiMapViewer2WorldCoordinates original) {
        final TiMapViewer2WorldCoordinates copy = new TiMapViewer2WorldCoordinates();
        copy.setLatitudeMicroDegrees(original.getLatitudeMicroDegrees());
        copy.setLongitudeMicroDegrees(original.getLongitudeMicroDegrees());
        return copy;
    }

    @Override
    public String toString() {
        return "camera " + mBehavior + " " + mAnimationMode + " scale 1:" + mScale + " anchor " + mAnchor.getX() + ","
                + mAnchor.getY() + (mPanning ? " panning" : "");
    }
}
