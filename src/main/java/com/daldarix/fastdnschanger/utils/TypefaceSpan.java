/*
 * Applies one asset font to a span of text. The font is loaded once in the constructor through
 * Calligraphy's TypefaceUtils, and the same typeface is set on the paint for both measuring and
 * drawing.
 */
package com.daldarix.fastdnschanger.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Draws and measures its text in a font from the app's assets under fonts/.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Context context, String typefaceName) {
        typeface = TypefaceUtils.load(context.getAssets(), "fonts/" + typefaceName);
    }

    /**
     * Measuring with the same font that draws keeps widths and line breaks consistent with what is
     * painted.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
