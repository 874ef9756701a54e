/*
 * Checks StrUtils' span editing on SpannableStringBuilder: formats applied and removed over
 * ranges, a round trip through toHtml and fromHtml, and removal of all formats while URL spans
 * stay. The bold helper turns a text into one mark per character, so expected span layouts can be
 * compared as plain strings.
 */
package com.jalvitix.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The note editor's formatting: a format taken off part of a range stays on the rest, through
 * the HTML the note is stored as, and clearing formats leaves links alone.
 */
@RunWith(RobolectricTestRunner.class)
public class FormatTest {

    @Test
    public void boldTakenOffTheMiddleStaysOnBothEnds() {
        SpannableStringBuilder text = new SpannableStringBuilder("abcdef");
        // Italic goes on under the bold so later checks can show that removing bold from 2 to 4
        // leaves italic there; a final argument of false adds a format and true removes it.
        StrUtils.applyItalic(text, 0, 6, false);
        StrUtils.applyBold(text, 0, 6, false);
        StrUtils.applyBold(text, 2, 4, true);
        assertEquals("++--++", bold(text));
        assertTrue(StrUtils.hasItalic(text, 3) && StrUtils.hasItalic(text, 4));

        // The HTML round trip must keep both the text and the same bold and italic layout.
        SpannableStringBuilder loaded = new SpannableStringBuilder(StrUtils.fromHtml(StrUtils.toHtml(text)));
        assertEquals("abcdef", loaded.toString());
        assertEquals("++--++", bold(loaded));
        assertTrue(StrUtils.hasItalic(loaded, 3));

        // The part before keeps its flags: typing right after "ab" goes on in bold.
        text.insert(2, "x");
        // The x inserted at 2 turns bold, giving +++--++, because the span ending at 2 grows over
        // text inserted at its end.
        assertEquals("+++--++", bold(text));
    }

    @Test
    public void clearingFormatsKeepsThemOutsideTheSelectionAndKeepsLinks() {
        SpannableStringBuilder text = new SpannableStringBuilder("see https://example.com now");
        int end = text.length();
        StrUtils.applyLinks(text);
        // A second applyLinks still leaves one URLSpan, so links are not stacked.
        StrUtils.applyLinks(text);
        assertEquals(1, text.getSpans(0, end, URLSpan.class).length);
        SpannableStringBuilder cased = new SpannableStringBuilder("HTTPS://example.com/Docs?id=AbC");
        // An uppercase scheme is lowered in the link's URL while the path and query keep their
        // case.
        StrUtils.applyLinks(cased);
        assertEquals("https://example.com/Docs?id=AbC", cased.getSpans(0, cased.length(), URLSpan.class)[0].getURL());
        // Seven formats go over the whole text; together with the URL span they make the eight
        // spans counted at each end.
        StrUtils.applyBold(text, 0, end, false);
        StrUtils.applyItalic(text, 0, end, false);
        StrUtils.applyUnderline(text, 0, end, false);
        StrUtils.applyColor(text, Color.RED, 0, end);
        StrUtils.applyHighlight(text, Color.YELLOW, 0, end);
        StrUtils.applySize(text, 4, 0, end);
        StrUtils.applyFont(text, "serif", 0, end);

        // Formats are cleared only from 2 to end-2, so the first and last characters keep all
        // eight spans and only the URLSpan stays inside.
        StrUtils.removeAllFormats(text, 2, end - 2);
        assertEquals(8, text.getSpans(0, 1, CharacterStyle.class).length);
        assertEquals(8, text.getSpans(end - 1, end, CharacterStyle.class).length);
        CharacterStyle[] inside = text.getSpans(2, end - 2, CharacterStyle.class);
        assertEquals(1, inside.length);
        assertTrue(inside[0] instanceof URLSpan);
        // The current-format checks at end read the last character, which lies outside the cleared
        // range.
        assertTrue(StrUtils.hasCurrentForeground(text, Color.RED, end));
        assertTrue(StrUtils.hasCurrentSize(text, 4, end));
        assertTrue(StrUtils.hasCurrentTypeface(text, "serif", end));
    }

    /**
     * "+" for each bold character, "-" for the others.
     */
    private static String bold(SpannableStringBuilder text) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char mark = '-';
            // A character counts as bold when any StyleSpan covering it is BOLD; italic spans
            // leave the mark unchanged.
            for (StyleSpan span : text.getSpans(i, i + 1, StyleSpan.class)) {
                mark = span.getStyle() == Typeface.BOLD ? '+' : mark;
            }
            marks.append(mark);
        }
        return marks.toString();
    }
}
