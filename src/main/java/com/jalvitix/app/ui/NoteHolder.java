/*
 * Holds the views of one note row and themes them once, when the holder is created, so binding
 * code only has to fill in per-note data. Colours, the checkbox image, gradient backgrounds and
 * link-preview backgrounds all come from ThemeUtils resources. A text watcher on the main text
 * keeps every non-transparent background highlight at one alpha, so highlights in any text set
 * later are redrawn with the same translucency.
 */
package com.jalvitix.app.ui;

import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jalvitix.app.R;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.ThemeUtils;

public class NoteHolder extends RecyclerView.ViewHolder {

    public TextView text;
    public ImageView removeIcon;
    public ImageView reminderIcon;
    public View reminderContainer;
    public TextView reminderText;
    public ImageView checkedIcon;
    public View gradient;
    public View noteColor;
    public FrameLayout rowContainer;
    public View gradientView;
    public View gradientViewBottom;
    public View selection;
    /**
     * Alpha applied to every highlight span, read once per holder; it must be 0 to 255, the range
     * ColorUtils.setAlphaComponent accepts.
     */
    private int highlightAlpha = StrUtils.getHighLightAlpha();
    /**
     * Kept in a field so the listener can detach and reattach itself around its own setText call.
     */
    private TextWatcher textWatcher;
    public LinearLayout container;
    public ImageView toggleIcon;
    public ViewGroup linkPreviewContainer;
    public ImageView linkPreviewImage;
    public TextView linkPreviewTitle;
    public TextView linkPreviewDescription;

    public NoteHolder(View view) {
        super(view);
        text = view.findViewById(R.id.text);
        // Link taps are routed through LinkMovementMethod only when the remote flag
        // linkify_enabled is false.
        if (!FirebaseRemoteConfig.getInstance().getBoolean("linkify_enabled"))
            text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setLinkTextColor(ContextCompat.getColor(MyApplication.getAppContext(), ThemeUtils.getColorPrimaryRes()));
        int textColor = ContextCompat.getColor(MyApplication.getAppContext(), ThemeUtils.getTextColorRes());
        text.setTextColor(textColor);
        textWatcher = new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Detached first because the setText below would fire onTextChanged again and
                // recurse without end.
                text.removeTextChangedListener(textWatcher);
                // Works on a copy of the new text, so spans can be swapped without touching the
                // CharSequence passed in.
                SpannableString spannable = new SpannableString(s);
                int len = spannable.length();
                BackgroundColorSpan[] spans = spannable.getSpans(0, len, BackgroundColorSpan.class);
                for (BackgroundColorSpan span : spans) {
                    // Colour 0 is fully transparent and is left alone; other colours keep their
                    // RGB and take highlightAlpha, e.g. 0xFFFFEB3B with alpha 0x80 becomes
                    // 0x80FFEB3B.
                    if (span.getBackgroundColor() != 0) {
                        int spanStart = spannable.getSpanStart(span);
                        int spanEnd = spannable.getSpanEnd(span);
                        int spanFlags = spannable.getSpanFlags(span);
                        // The span is removed and replaced because a BackgroundColorSpan's colour
                        // cannot be changed; start, end and flags are reused so the range behaves
                        // as before.
                        spannable.removeSpan(span);
                        spannable.setSpan(new BackgroundColorSpan(ColorUtils.setAlphaComponent(span.getBackgroundColor(), highlightAlpha)), spanStart, spanEnd, spanFlags);
                    }
                }
                text.setText(spannable);
                text.addTextChangedListener(textWatcher);
            }
        };
        text.addTextChangedListener(textWatcher);
        removeIcon = view.findViewById(R.id.removeIcon);
        reminderIcon = view.findViewById(R.id.reminderIcon);
        reminderContainer = view.findViewById(R.id.reminderContainer);
        reminderText = view.findViewById(R.id.reminderText);
        checkedIcon = view.findViewById(R.id.checkedIcon);
        checkedIcon.setImageResource(ThemeUtils.getCheckboxRes());
        toggleIcon = view.findViewById(R.id.toggleIcon);
        gradient = view.findViewById(R.id.gradient);
        noteColor = view.findViewById(R.id.noteColor);
        rowContainer = view.findViewById(R.id.rowContainer);
        container = view.findViewById(R.id.container);
        gradientView = view.findViewById(R.id.gradientView);
        gradientView.setBackgroundResource(ThemeUtils.getSeeMoreBgGradientRes());
        gradientViewBottom = view.findViewById(R.id.gradientViewBottom);
        gradientViewBottom.setBackgroundResource(ThemeUtils.getMainBackgroundColorRes());
        selection = view.findViewById(R.id.selection);
        linkPreviewContainer = view.findViewById(R.id.linkPreviewContainer);
        // findViewById returns null when the inflated layout lacks the view, so the link-preview
        // views are styled only when present.
        if (linkPreviewContainer != null) {
            linkPreviewContainer.setBackgroundResource(ThemeUtils.getLinkPreviewBackgroundColorRes());
        }
        linkPreviewImage = view.findViewById(R.id.linkPreviewImage);
        linkPreviewTitle = view.findViewById(R.id.linkPreviewTitle);
        linkPreviewDescription = view.findViewById(R.id.linkPreviewDescription);
        if (linkPreviewTitle != null) {
            linkPreviewTitle.setTextColor(textColor);
        }
        if (linkPreviewDescription != null) {
            linkPreviewDescription.setTextColor(textColor);
        }
    }
}
