package com.mk.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws with a given Typeface (for example one loaded from assets) instead
 * of a font family name. Bold or italic asked for by the surrounding text but missing from the
 * typeface is faked, as the platform does for its own spans.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface mTypeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        apply(ds, mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint, mTypeface);
    }

    private static void apply(Paint paint, Typeface typeface) {
        Typeface old = paint.getTypeface();
        int oldStyle = (old == null) ? 0 : old.getStyle();
        int fake = oldStyle & ~typeface.getStyle();

        if ((fake & Typeface.BOLD) != 0)
            paint.setFakeBoldText(true);
        if ((fake & Typeface.ITALIC) != 0)
            paint.setTextSkewX(-0.25f);

        paint.setTypeface(typeface);
    }
}
