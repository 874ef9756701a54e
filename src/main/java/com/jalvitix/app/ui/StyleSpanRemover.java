/*
 * Each public method picks a span class, and for bold or italic a StyleSpan style, then hands it
 * to remove. remove walks the spans overlapping the range, detaches each one and sets back the
 * parts outside the range. copy makes a second span object for the tail, since one object can sit
 * at only one position in a Spannable.
 */
package com.jalvitix.app.ui;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

/**
 * Removes one format from a range of a Spannable. A span that reaches outside the range is split:
 * the parts before and after the range keep the format and the span's flags. Spans the keyboard
 * marks as composing are not formats and stay.
 */
public class StyleSpanRemover {

    /**
     * Typeface styles run from NORMAL (0) to BOLD_ITALIC (3), so -1 never matches a real style and
     * works as a "no filter" marker.
     */
    private static final int ANY_STYLE = -1;

    /**
     * Removes every format (bold, italic, underline, colors, size, font); links stay.
     */
    public void RemoveAll(Spannable spannable, int start, int end) {
        remove(spannable, start, end, StyleSpan.class, ANY_STYLE);
        remove(spannable, start, end, UnderlineSpan.class, ANY_STYLE);
        remove(spannable, start, end, ForegroundColorSpan.class, ANY_STYLE);
        remove(spannable, start, end, BackgroundColorSpan.class, ANY_STYLE);
        remove(spannable, start, end, RelativeSizeSpan.class, ANY_STYLE);
        remove(spannable, start, end, TypefaceSpan.class, ANY_STYLE);
    }

    public void RemoveBold(Spannable spannable, int start, int end) {
        // Only a StyleSpan whose style equals Typeface.BOLD (1) is removed. A BOLD_ITALIC span (3)
        // does not match and stays whole; RemoveItalic works the same way.
        remove(spannable, start, end, StyleSpan.class, Typeface.BOLD);
    }

    public void RemoveItalic(Spannable spannable, int start, int end) {
        remove(spannable, start, end, StyleSpan.class, Typeface.ITALIC);
    }

    public void RemoveUnderline(Spannable spannable, int start, int end) {
        remove(spannable, start, end, UnderlineSpan.class, ANY_STYLE);
    }

    public void RemoveForeground(Spannable spannable, int start, int end) {
        remove(spannable, start, end, ForegroundColorSpan.class, ANY_STYLE);
    }

    public void RemoveBackground(Spannable spannable, int start, int end) {
        remove(spannable, start, end, BackgroundColorSpan.class, ANY_STYLE);
    }

    public void RemoveRelativeSize(Spannable spannable, int start, int end) {
        remove(spannable, start, end, RelativeSizeSpan.class, ANY_STYLE);
    }

    public void RemoveTypeface(Spannable spannable, int start, int end) {
        remove(spannable, start, end, TypefaceSpan.class, ANY_STYLE);
    }

    public void RemoveLink(Spannable spannable, int start, int end) {
        remove(spannable, start, end, URLSpan.class, ANY_STYLE);
    }

    /**
     * style filters StyleSpans (Typeface.BOLD or ITALIC); ANY_STYLE takes every span of the type.
     */
    private void remove(Spannable spannable, int start, int end, Class<?> type, int style) {
        for (Object span : spannable.getSpans(start, end, type)) {
            int flags = spannable.getSpanFlags(span);
            // The StyleSpan cast is reached only when a style is given, and only RemoveBold and
            // RemoveItalic pass one, both with StyleSpan.class.
            if ((flags & Spanned.SPAN_COMPOSING) != 0
                    || (style != ANY_STYLE && ((StyleSpan) span).getStyle() != style)) {
                continue;
            }
            // Worked case: a bold span over 0..10 with range 3..6 becomes the same object on 0..3
            // and a copied bold on 6..10. A span only touching the range, such as 0..3, is set
            // back unchanged.
            int spanStart = spannable.getSpanStart(span);
            int spanEnd = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            if (spanStart < start) {
                // The head part reuses the detached object itself, with the flags read before the
                // removal.
                spannable.setSpan(span, spanStart, start, flags);
            }
            if (spanEnd > end) {
                // The tail needs a new object; setting the same one again would move it off the
                // head.
                spannable.setSpan(copy(span), end, spanEnd, flags);
            }
        }
    }

    /**
     * Builds an equal span from the original's getters. A subclass comes back as its listed base
     * class. UnderlineSpan, the only other class passed to remove, falls through to the last line.
     */
    private Object copy(Object span) {
        if (span instanceof StyleSpan) {
            return new StyleSpan(((StyleSpan) span).getStyle());
        } else if (span instanceof ForegroundColorSpan) {
            return new ForegroundColorSpan(((ForegroundColorSpan) span).getForegroundColor());
        } else if (span instanceof BackgroundColorSpan) {
            return new BackgroundColorSpan(((BackgroundColorSpan) span).getBackgroundColor());
        } else if (span instanceof RelativeSizeSpan) {
            return new RelativeSizeSpan(((RelativeSizeSpan) span).getSizeChange());
        } else if (span instanceof TypefaceSpan) {
            return new TypefaceSpan(((TypefaceSpan) span).getFamily());
        } else if (span instanceof URLSpan) {
            return new URLSpan(((URLSpan) span).getURL());
        }
        return new UnderlineSpan();
    }
}
