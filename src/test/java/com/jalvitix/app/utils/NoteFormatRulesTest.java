/*
 * Pins StrUtils' rules for bullets, size, font and highlight on spannable text, and how stored
 * HTML is read back. Bullets are characters inserted at line starts, so assertions compare whole
 * strings, while size, font and colours are spans checked with the hasCurrent methods at a cursor
 * position. Those methods read the character just before the position given.
 */
package com.jalvitix.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;

import androidx.core.content.ContextCompat;

import com.jalvitix.app.ui.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The span rules the note editor rests on (bullets, size, font, highlight) and the HTML a note is
 * stored as, read back the way the editor and the list read it.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteFormatRulesTest {

    /**
     * A short alias keeps expected strings close to the text they describe.
     */
    private static final String B = StrUtils.BULLET;

    @Test
    public void bulletGoesOnTheLinesOfTheCursorOnly() {
        SpannableStringBuilder text = new SpannableStringBuilder("one\ntwo");
        // The cursor at 7, the end of two, bullets that line only; one stays bare.
        StrUtils.applyBullet(text, 7, 7);
        assertEquals("one\n" + B + "two", text.toString());
        assertTrue(StrUtils.hasBullet(text, text.length() - 1));
        assertFalse(StrUtils.hasBullet(text, 1));

        // Enter on a bulleted line: the new line gets one, the others keep theirs.
        text.append("\n");
        // After the newline the cursor sits on an empty last line, which gets its own bullet while
        // the line above keeps a single one.
        StrUtils.applyBullet(text, text.length(), text.length());
        assertEquals("one\n" + B + "two\n" + B, text.toString());

        // With the cursor on the last line only that line loses its bullet; applyBullet at 1 then
        // bullets the first line.
        StrUtils.removeBullet(text, text.length(), text.length());
        assertEquals("one\n" + B + "two\n", text.toString());
        StrUtils.applyBullet(text, 1, 1);
        assertEquals(B + "one\n" + B + "two\n", text.toString());

        // Removing from a selection that starts at a line's start, or holds no bullet, leaves the lines above alone.
        int second = (B + "one\n").length();
        // The selection runs from the start of the second line to just before the trailing
        // newline, so only two loses its bullet, and repeating the call changes nothing.
        StrUtils.removeBullet(text, second, text.length() - 1);
        assertEquals(B + "one\ntwo\n", text.toString());
        StrUtils.removeBullet(text, second, text.length() - 1);
        assertEquals(B + "one\ntwo\n", text.toString());

        // Below an empty first line the bullet goes on the cursor's line.
        text = new SpannableStringBuilder("\nthree");
        // Position 3 lies inside three, past the empty first line, so the bullet goes right after
        // the first newline.
        StrUtils.applyBullet(text, 3, 3);
        assertEquals("\n" + B + "three", text.toString());
    }

    @Test
    public void defaultsAddNoSpanAndHighlightTakesTheThemeAlpha() {
        SpannableStringBuilder text = new SpannableStringBuilder("xyz");
        // Size 4 adds two RelativeSizeSpans, and hasCurrentSize at 3 reads back 4 and not 3.
        StrUtils.applySize(text, 4, 0, 3);
        assertEquals(2, text.getSpans(0, 3, RelativeSizeSpan.class).length);
        assertTrue(StrUtils.hasCurrentSize(text, 4, 3) && !StrUtils.hasCurrentSize(text, 3, 3));
        StrUtils.applySize(text, 1, 0, 3);
        assertTrue(StrUtils.hasCurrentSize(text, 1, 3));
        // Size 2 removes every RelativeSizeSpan yet still reads back as 2, so it is the default
        // that needs no span.
        StrUtils.applySize(text, 2, 0, 3);
        StrUtils.applyFont(text, "serif", 0, 3);
        // sans-serif over 1 to 3 replaces serif there but leaves serif on the first character.
        StrUtils.applyFont(text, "sans-serif", 1, 3);
        assertEquals(0, text.getSpans(0, 3, RelativeSizeSpan.class).length);
        assertTrue(StrUtils.hasCurrentSize(text, 2, 3));
        assertTrue(StrUtils.hasCurrentTypeface(text, "serif", 1) && StrUtils.hasCurrentTypeface(text, "sans-serif", 3));

        // The highlight keeps red's RGB and takes its alpha from getHighLightAlpha; TRANSPARENT
        // removes the span and still reads back as the current background.
        StrUtils.applyHighlight(text, Color.RED, 0, 3);
        assertEquals(Color.argb(StrUtils.getHighLightAlpha(), 255, 0, 0),
                text.getSpans(0, 3, BackgroundColorSpan.class)[0].getBackgroundColor());
        StrUtils.applyHighlight(text, Color.TRANSPARENT, 0, 3);
        assertEquals(0, text.getSpans(0, 3, BackgroundColorSpan.class).length);
        assertTrue(StrUtils.hasCurrentBackground(text, Color.TRANSPARENT, 3));
    }

    @Test
    public void storedHtmlComesBackAsTheEditorsFormats() {
        SpannableStringBuilder text = new SpannableStringBuilder(StrUtils.fromHtml("<p dir=\"ltr\">a<big>b</big>-"
                + "<big><big>c</big></big>-<small>d</small>-<font face=\"serif\">e</font>-"
                + "<span style=\"color:#000000;\">f</span></p>\n<br>"));
        assertEquals("ab-c-d-e-f", text.toString());
        // Reading the character before each position: 1 after a is plain size 2, 2 after b is one
        // big (3), 4 after c is two bigs (4), and 6 after d is small (1).
        assertTrue(StrUtils.hasCurrentSize(text, 2, 1));
        assertTrue(StrUtils.hasCurrentSize(text, 3, 2));
        assertTrue(StrUtils.hasCurrentSize(text, 4, 4));
        assertTrue(StrUtils.hasCurrentSize(text, 1, 6));
        // getSpans(7, 8) covers e, the only character inside the font tag.
        assertEquals("serif", text.getSpans(7, 8, TypefaceSpan.class)[0].getFamily());
        // Stored black is the theme's text colour.
        assertTrue(StrUtils.hasCurrentForeground(text,
                ContextCompat.getColor(MyApplication.getAppContext(), ThemeUtils.getTextColorRes()), 10));
        assertTrue(StrUtils.hasCurrentForeground(text, Color.BLACK, 8));

        // toHtml output has its last newline break replaced, and reading it back still gives just
        // line.
        String html = StrUtils.replaceLastNewLineBreak(StrUtils.toHtml(new SpannableStringBuilder("line")));
        assertFalse(html.endsWith("\n"));
        assertEquals("line", StrUtils.fromHtml(html).toString());
    }
}
