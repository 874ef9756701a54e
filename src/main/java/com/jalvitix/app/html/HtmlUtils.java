package com.jalvitix.app.html;

import android.text.Html;
import android.text.Spanned;

/**
 * Html conversion below API 24, where Html has no flags or options: the flags and options are
 * dropped and the older conversion is used.
 */
public class HtmlUtils {

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source, int flags) {
        return Html.fromHtml(source);
    }

    @SuppressWarnings("deprecation")
    public static String toHtml(Spanned text, int option) {
        return Html.toHtml(text);
    }
}
