package com.mk.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that paints a translucent dark rounded fill with a thin white border behind its
 * children, so the panel reads over any screen. The sibling of ClearPanel, whose paints start
 * transparent.
 */
public class TransparentPanel extends LinearLayout {
    private Paint innerPaint, borderPaint;

    public TransparentPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TransparentPanel(Context context) {
        super(context);
        init();
    }

    private void init() {
        innerPaint = new Paint();
        innerPaint.setARGB(225, 75, 75, 75); // dark grey, about 88% opaque
        innerPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setARGB(255, 255, 255, 255);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Style.STROKE);
        borderPaint.setStrokeWidth(2);
    }

    /**
     * Takes effect on the next draw; nothing here invalidates the view.
     */
    public void setInnerPaint(Paint innerPaint) {
        this.innerPaint = innerPaint;
    }

    public void setBorderPaint(Paint borderPaint) {
        this.borderPaint = borderPaint;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Fill, then border, then the children on top, over the size of the last measure.
        RectF rec = new RectF();
        rec.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.drawRoundRect(rec, 5, 5, innerPaint);
        canvas.drawRoundRect(rec, 5, 5, borderPaint);
        super.dispatchDraw(canvas);
    }
}
