/*
 * Helpers for a rich-text note editor that convert between HTML strings and Spanned text, set,
 * clear and query character styles on ranges of an Editable, add and strip bullet prefixes at line
 * starts, turn URLs into links, hash and check passwords, and build HTML blocks for exporting
 * notes. Each apply method first calls its matching remove method on the same range and only then
 * may set a new span, so applying a style again replaces it rather than stacking. The has queries
 * read spans at position - 1, the character before a cursor, and treat "no span" as the default
 * value that the apply methods leave unset. Highlight alpha values depend on the current Theme.
 */
package com.jalvitix.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;

import androidx.core.graphics.ColorUtils;

import com.jalvitix.app.R;
import com.jalvitix.app.domain.Note;
import com.jalvitix.app.html.HtmlUtils;
import com.jalvitix.app.ui.MyApplication;
import com.jalvitix.app.ui.StyleSpanRemover;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class StrUtils {

    public static final String EMPTY = "";
    public static final String PERCENTAGE = "%";
    public static final String SLASH = "/";
    public static final String SPACE = " ";
    /**
     * Four spaces, the bullet character and two spaces, 7 chars in all. indexOfBullet reads a
     * window of exactly this length and removeBullet deletes exactly this length, so changing it
     * changes both.
     */
    public static final String BULLET = "    •  ";
    public static final String INTERROGATION = "?";

    /**
     * With first true the text goes to the front of what is already built; otherwise it goes after
     * it.
     */
    public static void insertOrAppend(StringBuilder builder, boolean first, String text) {
        if (first) {
            builder.insert(0, text);
        } else {
            builder.append(text);
        }
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isEmpty(String value) {
        // Null, "" and whitespace-only strings all count as empty; for example "  \n" trims to ""
        // and returns true.
        return value == null || value.trim().equals(EMPTY);
    }

    public static int getHighLightAlpha() {
        // Alpha on the 0-255 scale that replaces a highlight color's own alpha: 75 in a dark
        // theme, 150 in a light one.
        return Theme.getTheme().isDark() ? 75 : 150;
    }

    public static int getHighLightAlphaWidget(boolean textColorForeground) {
        // applyBackgroundAlpha passes true for background spans (25 dark, 60 light) and false for
        // foreground spans (95 dark, 110 light).
        return Theme.getTheme().isDark() ? textColorForeground ? 25 : 95
                : textColorForeground ? 60 : 110;
    }

    static String getTextWithColorSelected(Context ctx, String text) {
        return getTextWithColor(ctx, text, ThemeUtils.getColorPrimaryRes());
    }

    public static String getTextWithColor(Context ctx, String text, int color) {
        return "<font color='" + getColorStringFromRes(ctx, color) + "'>"
                + text +
                "</font>";
    }

    public static String getColorStringFromRes(Context context, int color) {
        String res = context.getString(color);
        // A 9-character value is taken as #AARRGGBB and the two alpha digits are dropped, for
        // example "#FF3F51B5" becomes "#3F51B5"; any other length is returned as it is.
        if (res.length() == 9) {
            return "#" + res.substring(3);
        }
        return res;
    }

    public static String getColorStringFromInt(int color) {
        // The mask drops the alpha byte and the format pads to six uppercase hex digits, for
        // example 0xFF3F51B5 gives "#3F51B5" and 0x10 gives "#000010".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static Spanned fromHtml(String str) {
        str = str == null ? "" : str;
        // Each literal "#000000" in the markup becomes the theme's text color, so black stored
        // text is shown in the current theme's text color.
        str = str.replaceAll("#000000", getColorStringFromRes(MyApplication.getAppContext(), ThemeUtils.getTextColorRes()));
        // API 24 and up use the platform parser; older devices use HtmlUtils with the same compact
        // mode flag.
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.
                fromHtml(str, Html.FROM_HTML_MODE_COMPACT) :
                HtmlUtils.fromHtml(str, Html.FROM_HTML_MODE_COMPACT);
        // The result is copied into a mutable builder so trimSpannable can delete leading and
        // trailing newlines in place.
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        return trimSpannable(builder);
    }

    public static String toHtml(Spanned spanned) {
        // A null input is turned into the Spanned for an empty string, so the HTML for empty text
        // is returned instead of failing.
        if (spanned == null) {
            spanned = StrUtils.fromHtml(EMPTY);
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.
                toHtml(spanned, Html.FROM_HTML_MODE_COMPACT) :
                HtmlUtils.toHtml(spanned, Html.FROM_HTML_MODE_COMPACT);
    }

    @SuppressWarnings("deprecation")
    public static void applyBold(Editable builder, int start, int end, boolean disable) {
        // With disable true the method only clears bold on the range. EXCLUSIVE_INCLUSIVE lets
        // text typed at the end of the range pick up the span, while text typed at its start does
        // not.
        removeBold(builder, start, end);
        if (!disable) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    @SuppressWarnings("deprecation")
    public static void applyItalic(Editable builder, int start, int end, boolean disable) {
        removeItalic(builder, start, end);
        if (!disable) {
            builder.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    @SuppressWarnings("deprecation")
    public static void applyUnderline(Editable builder, int start, int end, boolean disable) {
        removeUnderline(builder, start, end);
        if (!disable) {
            builder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    public static void removeAllFormats(CharSequence text, int start, int end) {
        // The text must really be a Spannable, or this cast throws ClassCastException.
        Spannable spannable = (Spannable) text;
        StyleSpanRemover spanRemover = new StyleSpanRemover();
        spanRemover.RemoveAll(spannable, start, end);
    }

    public static void applyColor(Editable builder, int color, int start, int end) {
        removeColor(builder, start, end);
        // This span is EXCLUSIVE_EXCLUSIVE, unlike the other styles here, so text typed at either
        // edge of the range does not take the color.
        builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @SuppressWarnings("deprecation")
    public static void applyHighlight(Editable builder, int color, int start, int end) {
        removeHighlight(builder, start, end);
        // TRANSPARENT means no highlight, so that call only clears. Otherwise the color's alpha is
        // replaced by the theme value, for example 150 in a light theme gives 0x96RRGGBB.
        if (color != Color.TRANSPARENT) {
            builder.setSpan(new BackgroundColorSpan(ColorUtils.setAlphaComponent(color, getHighLightAlpha())),
                    start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    public static void applySize(Editable builder, int size, int start, int end) {
        // Size 2, or any value not handled below, only clears, which leaves normal size. Size 4
        // stacks two 1.25 spans that multiply to 1.5625, and hasCurrentSize tells 3 from 4 by
        // counting the spans.
        removeSize(builder, start, end);
        // 1 = small, 3 = large, 4 = huge (two stacked spans)
        switch (size) {
            case 1:
                builder.setSpan(new RelativeSizeSpan(0.8f), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case 3:
                builder.setSpan(new RelativeSizeSpan(1.25f), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case 4:
                builder.setSpan(new RelativeSizeSpan(1.25f), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                builder.setSpan(new RelativeSizeSpan(1.25f), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
        }
    }

    public static void applyFont(Editable builder, String fontFamily, int start, int end) {
        removeFont(builder, start, end);
        // "sans-serif" is treated as the default family, so choosing it only removes existing
        // typeface spans.
        if (!"sans-serif".equals(fontFamily)) {
            builder.setSpan(new TypefaceSpan(fontFamily), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    /**
     * Walks back from where to the start of its line (the char after the nearest newline, or 0)
     * and returns that start if the next 7 chars contain the bullet char anywhere, otherwise -1.
     * For "ab\n    •  x" with where 9, it stops at the newline at 2 and reads chars 3 to 9,
     * returning 3. The index where must be less than the length. If where is itself a newline, the
     * line after it is checked. At index 0 the window starts at 0 even when that char is a
     * newline.
     */
    private static int indexOfBullet(Editable editable, int where) {
        if (editable.length() > 0) {
            for (int i = where; i >= 0; i--) {
                if (editable.charAt(i) == '\n' || i == 0) {
                    char[] dest = new char[BULLET.length()];
                    i = i == 0 ? 0 : i + 1;
                    // When fewer than 7 chars remain after the line start, dest is not filled and
                    // the result is -1.
                    if (editable.length() >= i + BULLET.length()) {
                        editable.getChars(i, i + BULLET.length(), dest, 0);
                    }
                    String txt = String.valueOf(dest);
                    return txt.contains("\u2022") ? i : -1;
                }
            }
        }
        return -1;
    }

    /**
     * Walks backwards so each delete only shifts text after i. After a delete, i jumps to the line
     * start and the loop resumes on the previous line's end. It stops at the newline before the
     * line containing start, so that line is still handled and earlier ones are not. Index 0 is
     * never tested directly; it is reached through indexOfBullet.
     */
    public static void removeBullet(Editable editable, int start, int end) {
        for (int i = end - 1; i > 0 && (i >= start || editable.charAt(i) != '\n'); i--) {
            if (editable.charAt(i) == '\u2022') {
                int index = indexOfBullet(editable, i);
                if (index >= 0) {
                    // For "    •  a\n    •  b" with start 9 and end 17, the bullet found at 13
                    // gives index 9. Chars 9 to 16 are deleted, i becomes 9 and then 8, the
                    // newline before start, so the loop ends and the first line keeps its bullet.
                    editable.delete(index, index + BULLET.length());
                    i = index;
                }
                // The bullet's line began before start, so the line holding start is done and
                // earlier lines must stay as they are.
                if (i < start) {
                    break;
                }
            }
        }
    }

    /**
     * True when the line that holds where starts with a bullet window, as indexOfBullet defines
     * it.
     */
    public static boolean hasBullet(Editable editable, int where) {
        return indexOfBullet(editable, where) >= 0;
    }

    /**
     * Inserts after every '\n' from the end down, so lower offsets stay valid. It returns after the
     * first newline before start, including one at offset 0 that ends an empty first line. Offset 0
     * gets a bullet below only when the range starts on the first line.
     */
    public static void applyBullet(Editable editable, int start, int end) {
        for (int i = end - 1; i >= 0; i--) {
            if (editable.charAt(i) == '\n') {
                editable.insert(i + 1, BULLET);
                if (i < start) {
                    return;
                }
            }
        }
        editable.insert(0, BULLET);
    }

    public static void applyBackgroundAlpha(Spannable spannable) {
        applyBackgroundAlpha(spannable, false);
    }

    @SuppressWarnings("UnusedReturnValue")
    public static Spannable applyBackgroundAlpha(Spannable spannable, boolean textColorForeground) {
        // Spans cannot be recolored in place, so each non-transparent one is removed and a new one
        // is set with the same range and flags. setAlphaComponent overwrites alpha rather than
        // scaling it, so repeated calls give the same result.
        for (BackgroundColorSpan span : spannable.getSpans(0, spannable.length(), BackgroundColorSpan.class)) {
            if (span.getBackgroundColor() != Color.TRANSPARENT) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                int flags = spannable.getSpanFlags(span);
                spannable.removeSpan(span);
                spannable.setSpan(new BackgroundColorSpan(ColorUtils
                                .setAlphaComponent(span.getBackgroundColor(), textColorForeground ?
                                        getHighLightAlphaWidget(true) : getHighLightAlpha())),
                        start, end, flags);
            }
        }
        // Only the widget path also re-alphas every foreground color span, with no transparent
        // check here.
        if (textColorForeground) {
            for (ForegroundColorSpan span : spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class)) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                int flags = spannable.getSpanFlags(span);
                spannable.removeSpan(span);
                spannable.setSpan(new ForegroundColorSpan(ColorUtils.setAlphaComponent(span.getForegroundColor(), getHighLightAlphaWidget(false))),
                        start, end, flags);
            }
        }
        return spannable;
    }

    @SuppressWarnings("deprecation")
    public static void removeHighlight(Editable builder, int start, int end) {
        StyleSpanRemover spanRemover = new StyleSpanRemover();
        spanRemover.RemoveBackground(builder, start, end);
    }

    public static void removeSize(Editable builder, int start, int end) {
        StyleSpanRemover spanRemover = new StyleSpanRemover();
        spanRemover.RemoveRelativeSize(builder, start, end);
    }

    @SuppressWarnings("deprecation")
    public static void removeFont(Editable builder, int start, int end) {
        StyleSpanRemover spanRemover = new StyleSpanRemover();
        spanRemover.RemoveTypeface(builder, start, end);
    }

    public static void removeColor(Editable builder, int start, int end) {
        StyleSpanRemover spanRemover = new StyleSpanRemover();
        spanRemover.RemoveForeground(builder, start, end);
    }

    public static void removeBold(Editable builder, int start, int end) {
        StyleSpanRemover spanRemover = new StyleSpanRemover();
        spanRemover.RemoveBold(builder, start, end);
    }

    public static void removeItalic(Editable builder, int start, int end) {
        StyleSpanRemover spanRemover = new StyleSpanRemover();
        spanRemover.RemoveItalic(builder, start, end);
    }

    public static void removeUnderline(Editable builder, int start, int end) {
        StyleSpanRemover spanRemover = new StyleSpanRemover();
        spanRemover.RemoveUnderline(builder, start, end);
    }

    public static String replaceLastNewLineBreak(String text) {
        // Everything from the last newline on is dropped, not just the newline, for example
        // "ab\ncd" gives "ab". The text must not be null.
        int index = text.lastIndexOf("\n");
        if (index >= 0) {
            text = text.substring(0, index);
        }
        return text;
    }

    public static SpannableStringBuilder trimSpannable(SpannableStringBuilder spannable) {
        String trimmedString = spannable.toString();
        int startTrimCount = 0;
        int endTrimCount = 0;
        // Only '\n' counts here; leading or trailing spaces are kept. An all-newline string is
        // consumed fully by this first loop, leaving an end count of 0.
        while (trimmedString.length() > 0 && trimmedString.startsWith("\n")) {
            trimmedString = trimmedString.substring(1);
            startTrimCount++;
        }
        while (trimmedString.length() > 0 && trimmedString.endsWith("\n")) {
            trimmedString = trimmedString.substring(0, trimmedString.length() - 1);
            endTrimCount++;
        }
        // The receiver delete runs before the second call's arguments are evaluated, so
        // spannable.length() is the length after the leading cut. For "\n\nab\n", delete(0, 2)
        // gives "ab\n" and then delete(2, 3) gives "ab". Spans on the kept text move with it.
        return spannable.delete(0, startTrimCount).delete(spannable.length() - endTrimCount, spannable.length());
    }

    public static void applyLinks(Spannable spannable) {
        String[] regexs = new String[1];
        regexs[0] = "([Hh][tT][tT][pP][sS]?:\\/\\/([Ww][Ww][Ww]\\.)?[-a-zA-Z0-9@:%" +
                "._\\+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_\\+.~#?&//=]*))";
        StyleSpanRemover spanRemover = new StyleSpanRemover();
        for (String regex : regexs) {
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(spannable);
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                // Link spans already inside the match are cleared first, so each matched URL ends
                // up with the one URLSpan set below.
                spanRemover.RemoveLink(spannable, start, end);
                String result = spannable.subSequence(start, end).toString();
                // Only the scheme is lowercased; the path and query may be case-sensitive.
                int colon = result.indexOf(':');
                spannable.setSpan(new URLSpan(result.substring(0, colon).toLowerCase() + result.substring(colon)), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public static SpannableStringBuilder applyFonts(SpannableStringBuilder spannable) {
        // Each typeface span is swapped for a URLSpan whose URL is "%0$s" followed by the family
        // name, with the same range and flags. The return value is null when there were no
        // typeface spans, otherwise the same builder.
        TypefaceSpan[] spans = spannable.getSpans(0, spannable.length(), TypefaceSpan.class);
        for (TypefaceSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            int flags = spannable.getSpanFlags(span);
            spannable.removeSpan(span);
            spannable.setSpan(new URLSpan("%0$s" + span.getFamily()), start, end, flags);
        }
        return spans.length <= 0 ? null : spannable;
    }

    public static boolean hasBold(Editable builder, int position) {
        // Reads the spans covering the character before position. Only a style of exactly BOLD
        // counts, so a BOLD_ITALIC span returns false.
        StyleSpan[] spans = builder.getSpans(position - 1, position - 1, StyleSpan.class);
        for (StyleSpan span : spans) {
            if (span.getStyle() == Typeface.BOLD) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasItalic(Editable builder, int position) {
        StyleSpan[] spans = builder.getSpans(position - 1, position - 1, StyleSpan.class);
        for (StyleSpan span : spans) {
            if (span.getStyle() == Typeface.ITALIC) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasUnderline(Editable builder, int position) {
        UnderlineSpan[] spans = builder.getSpans(position - 1, position - 1, UnderlineSpan.class);
        return spans.length > 0;
    }

    public static boolean hasCurrentForeground(Editable builder, int color, int position) {
        ForegroundColorSpan[] spans = builder.getSpans(position - 1, position - 1, ForegroundColorSpan.class);
        for (ForegroundColorSpan span : spans) {
            if (span.getForegroundColor() == color) {
                return true;
            }
        }
        // A matching span wins. With no color span at all, the text counts as black, the default;
        // with other colors present, the result is false.
        return spans.length == 0 && color == Color.BLACK;
    }

    public static boolean hasCurrentBackground(Editable builder, int color, int position) {
        BackgroundColorSpan[] spans = builder.getSpans(position - 1, position - 1, BackgroundColorSpan.class);
        for (BackgroundColorSpan span : spans) {
            if (span.getBackgroundColor() == color) {
                return true;
            }
        }
        return spans.length == 0 && color == Color.TRANSPARENT;
    }

    public static boolean hasCurrentSize(Editable builder, int size, int position) {
        RelativeSizeSpan[] spans = builder.getSpans(position - 1, position - 1, RelativeSizeSpan.class);
        for (RelativeSizeSpan span : spans) {
            // The float values are compared exactly against the ones applySize sets. Two 1.25
            // spans match size 4 but not size 3, and one 1.25 span matches only size 3.
            if ((size == 1 && span.getSizeChange() == 0.8f) ||
                    (size == 3 && span.getSizeChange() == 1.25f
                            && spans.length == 1) ||
                    (size == 4 && span.getSizeChange() == 1.25f
                            && spans.length == 2)) {
                return true;
            }
        }
        // No size span at all means normal size, which is size 2.
        return spans.length == 0 && size == 2;
    }

    public static boolean hasCurrentTypeface(Editable builder, String typeface, int position) {
        TypefaceSpan[] spans = builder.getSpans(position - 1, position - 1, TypefaceSpan.class);
        for (TypefaceSpan span : spans) {
            if (typeface.equals(span.getFamily())) {
                return true;
            }
        }
        // No typeface span means the default family, which applyFont also leaves unset for
        // "sans-serif".
        return spans.length == 0 && "sans-serif".equals(typeface);
    }

    public static String getDeletePermanentlyWithBoldItalic(Context ctx) {
        // Premium users get the moveToTheTrash text, others get the permanentlyDelete text, each
        // wrapped in bold and italic tags.
        if (Utils.isPremium()) {
            return StrUtils.getTextBoldItalic(ctx.getString(R.string.moveToTheTrash));
        }
        return StrUtils.getTextBoldItalic(ctx.getString(R.string.permanentlyDelete));
    }

    public static String getTextBoldItalic(String txt) {
        return "<b><i>" + txt + "</i></b>";
    }

    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform's default charset, so the digest depends on it for
            // non-ASCII input.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a signed byte into 0 to 255, and the loop pads to two
                // digits: -1 gives "ff" and 10 gives "0a". The 16 bytes give 32 lowercase hex
                // chars.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // An empty string is returned if the MD5 algorithm is not available.
            return EMPTY;
        }
    }

    /**
     * Salted PBKDF2 of a password, stored as "salt:hash" in Base64, so the stored value cannot be
     * looked up or quickly brute-forced.
     */
    public static String passwordHash(String password) {
        // A fresh salt is drawn on each call, so one password gives different stored strings each
        // time; checking must go through passwordMatches, not string equality.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // NO_WRAP keeps newlines out, and the standard Base64 alphabet has no ':', so the first
        // colon always splits salt from hash.
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + pbkdf2(password, salt);
    }

    /**
     * Checks a password against a value stored by passwordHash, or against the MD5 hex that older
     * versions stored.
     */
    public static boolean passwordMatches(String password, String stored) {
        int colon = stored.indexOf(':');
        // A value without a colon is treated as lowercase MD5 hex and compared with plain equals.
        // The stored value must not be null.
        if (colon < 0) return md5(password).equals(stored);
        byte[] salt = Base64.decode(stored.substring(0, colon), Base64.NO_WRAP);
        // The salt is decoded and the hash is recomputed, then MessageDigest.isEqual compares the
        // bytes of the two Base64 strings.
        return MessageDigest.isEqual(pbkdf2(password, salt).getBytes(), stored.substring(colon + 1).getBytes());
    }

    private static String pbkdf2(String password, byte[] salt) {
        try {
            // HMAC-SHA1, 10000 iterations and 256 bits give 32 bytes, which is 44 Base64 chars.
            // Changing any of these stops values stored earlier from matching.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures are turned into an unchecked exception, so callers of
            // passwordHash and passwordMatches do not catch them.
            throw new IllegalStateException(e);
        }
    }

    public static String getRelativeTimeString(Context context, long dateInMillis) {
        // Times less than a week away are shown in relative form down to seconds; times further
        // off fall back to a date.
        return DateUtils.getRelativeDateTimeString(context, dateInMillis, DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE).toString();
    }

    public static String reverseString(String str) {
        return new StringBuilder(str).reverse().toString();
    }

    public static String decapitalize(String value) {
        // Null and empty strings are returned unchanged.
        if (value == null || value.length() == 0) {
            return value;
        }
        char[] array = value.toCharArray();
        // Modify first character to LOWER case and return new String.
        array[0] = Character.toLowerCase(array[0]);
        return new String(array);
    }

    public static String capitalizeFirst(String value) {
        // Throws on an empty string because substring(0, 1) needs at least one char, and a null
        // value throws too.
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    /**
     * Builds one HTML row for a note and adds it to builder, at the front when first is true, then
     * returns the same row.
     */
    public static String formatPdfString(Context context, StringBuilder builder, Note note, boolean first, boolean last) {
        String reminder = EMPTY;
        if (note.hasReminder()) {
            long reminderTime = note.getReminder().getTime();
            // A non-repeating reminder due within one minute of now counts as past and
            // is drawn in hint gray.
            boolean pastReminder = reminderTime - DateUtils.MINUTE_IN_MILLIS <= Utils.getTime()
                    && !note.getReminder().hasRepeat();
            // The reminder is shown on its own line as a small bold dot and text, in hint gray
            // when past and in the primary color otherwise.
            reminder = "\n<br><font color=\"" + StrUtils.
                    getColorStringFromRes(context, pastReminder ? R.color.hintGray : ThemeUtils.getColorPrimaryRes())
                    + "\" style=\"font-size: 11px; line-height: 0px;\"><b>" +
                    "&#9679;&nbsp;&nbsp;";
            // A non-empty repeat value shows the time with repeat days; otherwise the full date
            // and time is shown.
            if (isNotEmpty(note.getReminder().getRepeat())) {
                reminder += Utils.getTimeWithRepeatDaysString(note.getReminder().getTime(), note.getReminder().getRepeat());
            } else {
                reminder += Utils.getDateTimeString(note.getReminder().getTime());
            }
            reminder += "</b></font>";
        }
        // The outer flex row draws a left border in the note's color. The inner cell holds the
        // note text as raw HTML, optional alignment and the reminder, and the last row also gets a
        // top border. A checked note gets an extra cell with a check mark.
        String text = "<div style=\"display: flex; border-left: 4px solid "
                + StrUtils.getColorStringFromInt(note.getColor()) + ";\">" +
                "<div style=\"flex:1; border-bottom: 2px solid #eee;"
                + (note.getAlign() != null ? "text-align: " + note.getAlign() + ";" : EMPTY)
                + " padding: 20px 0px 20px 15px;"
                + (last ? " border-top: 2px solid #eee; padding: 20px 0px 20px 15px;" : EMPTY)
                + "\">" + note.getText()
                + (!note.hasReminder() ? EMPTY : reminder)
                + "</div>"
                + (note.isChecked() ?
                "<div style=\"border-bottom: 2px solid #eee; vertical-align: middle; padding: 20px 15px 20px 15px;\">&#10003;</div>"
                : EMPTY)
                + "</div>";
        StrUtils.insertOrAppend(builder, first, text);
        return text;
    }


}
