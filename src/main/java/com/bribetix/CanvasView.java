package com.bribetix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.elvevo.core.CoreSignature;

/**
 * Signature pad of the payment overlay (R.id.signature_canvas). Finger strokes are drawn into a
 * bitmap the size of the view; the stroke in progress is kept as a Path until the finger lifts.
 * The SDK's CoreSignature for the current sale is attached with setSignature and handed back by
 * getSignature once checkSignature confirms something was drawn.
 */
public class CanvasView extends View {

    private static final float STROKE_WIDTH_DP = 3f;
    /**
     * Movements shorter than this (in pixels) are not added to the path, so a resting finger does
     * not pile up segments.
     */
    private static final float TOUCH_TOLERANCE = 2f;

    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();
    private Bitmap mBitmap = null;
    private Canvas mCanvas = null;
    private float mX, mY;
    private boolean mSigned = false;
    private CoreSignature mSignature = null;

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(STROKE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A new size starts a new bitmap; the old drawing is copied into its top-left corner so a
     * layout pass during signing keeps the strokes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0)
            return;
        Bitmap old = mBitmap;
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        if (old != null) {
            mCanvas.drawBitmap(old, 0, 0, null);
            old.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null)
            canvas.drawBitmap(mBitmap, 0, 0, null);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The overlay's parents must not take the stroke over as a scroll.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                mPath.reset();
                mPath.moveTo(x, y);
                mX = x;
                mY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++)
                    lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                lineTo(x, y);
                // A tap without movement still leaves a dot.
                if (mPath.isEmpty())
                    mPath.lineTo(mX + 0.1f, mY + 0.1f);
                commitStroke();
                break;
            case MotionEvent.ACTION_CANCEL:
                commitStroke();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private void lineTo(float x, float y) {
        if (Math.abs(x - mX) >= TOUCH_TOLERANCE || Math.abs(y - mY) >= TOUCH_TOLERANCE) {
            // Each segment is smoothed as a quadratic curve through the midpoint.
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    /**
     * Moves the finished stroke from the path into the bitmap.
     */
    private void commitStroke() {
        if (!mPath.isEmpty()) {
            mPath.lineTo(mX, mY);
            if (mCanvas != null)
                mCanvas.drawPath(mPath, mPaint);
            mSigned = true;
        }
        mPath.reset();
    }

    /**
     * Returns true once at least one stroke has been drawn since the last clearCanvas.
     */
    public boolean checkSignature() {
        return mSigned;
    }

    /**
     * Returns the signature object attached with setSignature (null if none was attached).
     */
    public CoreSignature getSignature() {
        return mSignature;
    }

    /**
     * The SDK's signature object for the sale being signed.
     */
    public void setSignature(CoreSignature signature) {
        mSignature = signature;
    }

    /**
     * Erases every stroke; checkSignature is false until the next one.
     */
    public void clearCanvas() {
        mPath.reset();
        if (mBitmap != null)
            mBitmap.eraseColor(Color.TRANSPARENT);
        mSigned = false;
        invalidate();
    }
}
