/*
 * A LinearLayout that paints a rounded rectangle behind its children: first a filled shape with
 * innerPaint, then an outline with borderPaint. Both paints start fully transparent, so the panel
 * shows no background until init(int,int) or the two setters replace them. The outline's corner
 * radius is fixed at 5 px.
 */
package com.mk.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class ClearPanel extends LinearLayout {
    /**
     * Kept only so init(int,int) can resolve color resource ids after construction.
     */
    private Context con;
    private Paint innerPaint, borderPaint;
    public ClearPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        con = context;
        init();
    }

    public ClearPanel(Context context) {
        super(context);
        con = context;
        init();
    }

    private void init() {
        Log.i("ClearPanel", "Init...");
        innerPaint = new Paint();
        innerPaint.setColor(Color.TRANSPARENT);
        innerPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setColor(Color.TRANSPARENT);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Style.STROKE);
        borderPaint.setStrokeWidth(0);
    }
    /**
     * cl and brd are color resource ids resolved through ContextCompat, not ARGB values. Fresh
     * Paint objects are built, so any paints passed to the setters earlier are discarded.
     */
    public void init(int cl,int brd) {
        Log.i("ClearPanel", "Init...");
        innerPaint = new Paint();
        innerPaint.setColor(ContextCompat.getColor(con, cl));
        innerPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setColor(ContextCompat.getColor(con, brd));
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Style.STROKE);
        borderPaint.setStrokeWidth(5);
    }

    public void setInnerPaint(Paint innerPaint) {
        this.innerPaint = innerPaint;
    }

    public void setBorderPaint(Paint borderPaint) {
        this.borderPaint = borderPaint;
    }

    /**
     * Draws the background before the children, so the children appear on top of both rectangles.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        RectF rec = new RectF();
        // Uses the measured size, so the rectangle covers the whole panel from its top-left
        // corner.
        rec.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        canvas.drawRoundRect(rec, 5, 5, innerPaint);
        canvas.drawRoundRect(rec, 5, 5, borderPaint);
        super.dispatchDraw(canvas);
    }
}
