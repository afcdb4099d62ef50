package com.image;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the user pick a pen colour: a ring of all hues round a disc showing the current choice.
 * Touching the ring changes the choice; tapping the disc hands it to the listener and closes.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final OnColorChangedListener mListener;
    private final int mInitialColor;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        mListener = listener;
        mInitialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ColorWheel(getContext(), mInitialColor));
        setTitle("Pick a Color");
    }

    /**
     * Hue follows the angle clockwise from the 3 o'clock position: 0 red, 120 green, 240 blue,
     * at full saturation and brightness.
     */
    private class ColorWheel extends View {
        private final float mRadius;
        private final float mCentreRadius;
        private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mCentre = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean mInCentre = false;

        ColorWheel(Context context, int color) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            mRadius = 100 * density;
            mCentreRadius = 32 * density;
            int[] hues = new int[7];
            for (int i = 0; i < hues.length; i++) {
                hues[i] = Color.HSVToColor(new float[]{i * 60.0f, 1.0f, 1.0f});
            }
            mRing.setShader(new SweepGradient(0, 0, hues, null));
            mRing.setStyle(Paint.Style.STROKE);
            mRing.setStrokeWidth(mRadius - mCentreRadius * 1.5f);
            mCentre.setColor(color);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension((int) (mRadius * 2), (int) (mRadius * 2));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.translate(mRadius, mRadius);
            canvas.drawCircle(0, 0, mRadius - mRing.getStrokeWidth() / 2, mRing);
            canvas.drawCircle(0, 0, mCentreRadius, mCentre);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() - mRadius;
            float y = event.getY() - mRadius;
            boolean inCentre = Math.hypot(x, y) <= mCentreRadius;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mInCentre = inCentre;
                    if (!inCentre) {
                        pick(x, y);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mInCentre) {
                        pick(x, y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The choice is taken only when the touch both starts and ends on the disc.
                    if (mInCentre && inCentre) {
                        mListener.colorChanged(mCentre.getColor());
                        dismiss();
                    }
                    break;
            }
            return true;
        }

        private void pick(float x, float y) {
            float hue = (float) Math.toDegrees(Math.atan2(y, x));
            if (hue < 0) {
                hue += 360.0f;
            }
            mCentre.setColor(Color.HSVToColor(new float[]{hue, 1.0f, 1.0f}));
            invalidate();
        }
    }
}
