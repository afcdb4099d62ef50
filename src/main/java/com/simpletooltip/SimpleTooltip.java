package com.simpletooltip;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A help bubble beside an anchor view. The gravity puts it above (TOP), below (BOTTOM), left
 * (START/LEFT), right (END/RIGHT) of the anchor or over its middle (CENTER); the shift then moves
 * it that many pixels along the anchor's edge (sideways for TOP, BOTTOM and CENTER). An arrow
 * points from the bubble to the anchor, except at CENTER. Unless the overlay is transparent the
 * rest of the window is dimmed, with the anchor left clear as an oval (shape 0) or a rectangle
 * (shape 1); touching the dimmed part closes the tooltip. Animated, the bubble bobs toward the
 * anchor and back, once each animation duration.
 */
public class SimpleTooltip {
    private static final int HIGHLIGHT_OVAL = 0;

    private static final int BUBBLE_COLOR = 0xEE263238;
    private static final int OVERLAY_COLOR = 0x99000000;

    private final Builder mB;
    private final float mDensity;
    private PopupWindow mOverlay;
    private PopupWindow mPopup;
    private ObjectAnimator mBob;

    private SimpleTooltip(Builder builder) {
        mB = builder;
        mDensity = builder.context.getResources().getDisplayMetrics().density;
    }

    /**
     * Does nothing without an anchor or while already showing.
     */
    public void show() {
        if (mB.anchor == null || isShowing()) {
            return;
        }
        View root = mB.anchor.getRootView();
        int[] rootAt = new int[2];
        root.getLocationOnScreen(rootAt);
        int[] at = new int[2];
        mB.anchor.getLocationOnScreen(at);
        int ax = at[0], ay = at[1], aw = mB.anchor.getWidth(), ah = mB.anchor.getHeight();

        if (!mB.transparentOverlay) {
            mOverlay = new PopupWindow(new Overlay(mB.context, ax - rootAt[0], ay - rootAt[1], aw, ah),
                    root.getWidth(), root.getHeight());
            mOverlay.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mOverlay.showAtLocation(root, Gravity.NO_GRAVITY, rootAt[0], rootAt[1]);
        }

        View content = bubble();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int pw = content.getMeasuredWidth();
        int ph = content.getMeasuredHeight();
        int x, y;
        switch (side()) {
            case Gravity.TOP:
                x = ax + (aw - pw) / 2 + mB.shift;
                y = ay - ph;
                break;
            case Gravity.BOTTOM:
                x = ax + (aw - pw) / 2 + mB.shift;
                y = ay + ah;
                break;
            case Gravity.START:
                x = ax - pw;
                y = ay + (ah - ph) / 2 + mB.shift;
                break;
            case Gravity.END:
                x = ax + aw;
                y = ay + (ah - ph) / 2 + mB.shift;
                break;
            default:
                x = ax + (aw - pw) / 2 + mB.shift;
                y = ay + (ah - ph) / 2;
                break;
        }
        int bob = mB.animated ? (int) Math.ceil(6 * mDensity) : 0;
        boolean vertical = side() == Gravity.TOP || side() == Gravity.BOTTOM || side() == Gravity.CENTER;
        View shown = content;
        if (bob > 0) {
            FrameLayout holder = new FrameLayout(mB.context);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pw, ph);
            if (!(side() == Gravity.TOP || side() == Gravity.START)) {
                if (vertical) {
                    lp.topMargin = bob;
                    y -= bob;
                } else {
                    lp.leftMargin = bob;
                    x -= bob;
                }
            }
            holder.addView(content, lp);
            shown = holder;
            if (vertical) {
                ph += bob;
            } else {
                pw += bob;
            }
        }
        mPopup = new PopupWindow(shown, pw, ph);
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopup.showAtLocation(root, Gravity.NO_GRAVITY, x, y);

        if (mB.animated) {
            float toward = (side() == Gravity.TOP || side() == Gravity.START ? 1 : -1) * 6 * mDensity;
            mBob = ObjectAnimator.ofFloat(content, vertical ? "translationY" : "translationX", 0, toward);
            mBob.setDuration(mB.animationDuration / 2);
            mBob.setRepeatMode(ValueAnimator.REVERSE);
            mBob.setRepeatCount(ValueAnimator.INFINITE);
            mBob.start();
        }
    }

    public void dismiss() {
        if (mBob != null) {
            mBob.cancel();
            mBob = null;
        }
        if (mPopup != null) {
            mPopup.dismiss();
            mPopup = null;
        }
        if (mOverlay != null) {
            mOverlay.dismiss();
            mOverlay = null;
        }
    }

    public boolean isShowing() {
        return mPopup != null && mPopup.isShowing();
    }

    /**
     * The gravity reduced to TOP, BOTTOM, START, END or CENTER.
     */
    private int side() {
        int g = mB.gravity;
        if (g == Gravity.LEFT) {
            return Gravity.START;
        }
        if (g == Gravity.RIGHT) {
            return Gravity.END;
        }
        if (g == Gravity.TOP || g == Gravity.BOTTOM || g == Gravity.START || g == Gravity.END) {
            return g;
        }
        return Gravity.CENTER;
    }

    /**
     * The text in a rounded box, with the arrow on the side facing the anchor.
     */
    private View bubble() {
        int pad = (int) (8 * mDensity);
        TextView text = new TextView(mB.context);
        text.setText(mB.textRes);
        text.setTextColor(Color.WHITE);
        text.setPadding(pad, pad, pad, pad);
        if (mB.maxWidthRes != 0) {
            text.setMaxWidth(mB.context.getResources().getDimensionPixelSize(mB.maxWidthRes));
        }
        GradientDrawable box = new GradientDrawable();
        box.setColor(BUBBLE_COLOR);
        box.setCornerRadius(6 * mDensity);
        text.setBackground(box);

        LinearLayout layout = new LinearLayout(mB.context);
        int s = side();
        layout.setOrientation(s == Gravity.START || s == Gravity.END ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        View arrow = mB.showArrow && s != Gravity.CENTER ? new Arrow(mB.context, s) : null;
        int size = (int) (10 * mDensity);
        if (arrow != null && (s == Gravity.BOTTOM || s == Gravity.END)) {
            layout.addView(arrow, new LinearLayout.LayoutParams(size, size));
        }
        layout.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (arrow != null && (s == Gravity.TOP || s == Gravity.START)) {
            layout.addView(arrow, new LinearLayout.LayoutParams(size, size));
        }
        return layout;
    }

    /**
     * A triangle pointing from the bubble toward the anchor.
     */
    private static class Arrow extends View {
        private final int mSide;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Arrow(Context context, int side) {
            super(context);
            mSide = side;
            mPaint.setColor(BUBBLE_COLOR);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            Path p = new Path();
            switch (mSide) {
                case Gravity.TOP:
                    p.moveTo(0, 0);
                    p.lineTo(w, 0);
                    p.lineTo(w / 2, h);
                    break;
                case Gravity.BOTTOM:
                    p.moveTo(0, h);
                    p.lineTo(w, h);
                    p.lineTo(w / 2, 0);
                    break;
                case Gravity.START:
                    p.moveTo(0, 0);
                    p.lineTo(0, h);
                    p.lineTo(w, h / 2);
                    break;
                default:
                    p.moveTo(w, 0);
                    p.lineTo(w, h);
                    p.lineTo(0, h / 2);
                    break;
            }
            p.close();
            canvas.drawPath(p, mPaint);
        }
    }

    /**
     * Dims the window except over the anchor, in a software layer so the cleared shape shows
     * through.
     */
    private class Overlay extends View {
        private final RectF mHole;
        private final Paint mClear = new Paint(Paint.ANTI_ALIAS_FLAG);

        Overlay(Context context, int x, int y, int w, int h) {
            super(context);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mHole = new RectF(x, y, x + w, y + h);
            mClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(OVERLAY_COLOR);
            if (mB.highlightShape == HIGHLIGHT_OVAL) {
                canvas.drawOval(mHole, mClear);
            } else {
                canvas.drawRect(mHole, mClear);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dismiss();
            }
            return true;
        }
    }

    /**
     * Collects the settings. By default the bubble sits below the anchor with an arrow, is not
     * animated, and dims the rest with an oval around the anchor.
     */
    public static class Builder {
        private final Context context;
        private View anchor;
        private int textRes;
        private int gravity = Gravity.BOTTOM;
        private boolean animated = false;
        private long animationDuration = 800;
        private int shift = 0;
        private int highlightShape = HIGHLIGHT_OVAL;
        private int maxWidthRes = 0;
        private boolean showArrow = true;
        private boolean transparentOverlay = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder text(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder animationDuration(long duration) {
            this.animationDuration = duration;
            return this;
        }

        public Builder Shift(int pixels) {
            this.shift = pixels;
            return this;
        }

        public Builder highlightShape(int shape) {
            this.highlightShape = shape;
            return this;
        }

        public Builder maxWidth(int dimenRes) {
            this.maxWidthRes = dimenRes;
            return this;
        }

        public Builder showArrow(boolean show) {
            this.showArrow = show;
            return this;
        }

        public Builder transparentOverlay(boolean transparent) {
            this.transparentOverlay = transparent;
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
