package com.miravo.clip.library.utility;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.miravo.library.utility.General;

/**
 * CustomTypefaceSpan applies a {@link android.graphics.Typeface} to spanned text.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    /**
     * Static LRU cache of Typefaces, keyed by calling toString on the
     * incoming Typeface, holding up to 12 entries.
     */
    private static LruCache<String, Typeface> mTypefaceCache = new LruCache<String, Typeface>(12);
    /**
     * Class members.
     */
    private Typeface mTypeface;

    /**
     * Creates a new CustomTypefaceSpan instance.
     *
     * @param context application context.
     * @param typeface the {@link android.graphics.Typeface}.
     */
    public CustomTypefaceSpan(Context context, Typeface typeface) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        //  Check cache for typeface.
        mTypeface = mTypefaceCache.get(typeface.toString());
        //  If we dont have a typeface cached add it to the cache.
        if(mTypeface == null) {
            // On a cache hit the cached Typeface is used instead of the argument. The cache is
            // static, shared by all spans and capped at 12 entries, evicting the least recently
            // used. A null typeface throws at toString.
            mTypeface = typeface;
            mTypefaceCache.put(typeface.toString(), mTypeface);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateMeasureState(TextPaint p) {
        try {
            General.Log.v();
        } catch (Exception e) {}

        // The same typeface is set for measuring and drawing so text is measured as it is drawn.
        // SUBPIXEL_TEXT_FLAG is OR'd in to keep the paint's other flags.
        p.setTypeface(mTypeface);
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateDrawState(TextPaint tp) {
        // Must stay identical to updateMeasureState, or measured and drawn text will disagree.
        tp.setTypeface(mTypeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
