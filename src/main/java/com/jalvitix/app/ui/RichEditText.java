/*
 * Extends EditText into a rich-text editor kept in step with a FormatView toolbar. When the cursor
 * moves, onSelectionChanged reads the spans at the character before it and sets the toolbar to
 * match. Each edit passes through the TextWatcher callbacks: beforeTextChanged resets flags,
 * onTextChanged marks the inserted range with a neutral RelativeSizeSpan on a SpannableString copy
 * and handles Enter and bullets, and afterTextChanged applies the toolbar's current formats to
 * that range in the real text. Toolbar callbacks apply a format straight to a selection through
 * StrUtils. initialize must run first, because it registers the watcher and supplies the listener
 * and toolbar the later calls depend on.
 */
package com.jalvitix.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.graphics.ColorUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.StrUtils;

import java.util.Arrays;
import java.util.Collections;

public class RichEditText extends AppCompatEditText implements FormatView.OnFormatSelectedListener, TextWatcher {

    /**
     * Set in initialize; it receives onEnterPressed, afterNewLineAdded and the toolbar
     * notifications.
     */
    private OnRichEditTextInteractionListener listener;
    /**
     * blockCompletion is true when a range was selected as an edit began, and it stops
     * afterTextChanged from formatting. somethingChanged becomes true once onTextChanged sees text
     * that differs from the last recorded text.
     */
    private boolean blockCompletion, somethingChanged;
    /**
     * Zero-effect marker, RelativeSizeSpan(1F), placed over the inserted characters of spannable
     * so afterTextChanged can read the range back; both are cleared there.
     */
    private RelativeSizeSpan span;
    private SpannableString spannable;
    private FormatView formatView;
    /**
     * textChanged reports user edits through isTextChanged. afterTextChanged gates toolbar updates
     * in onSelectionChanged and is false from beforeTextChanged until formatting ends.
     * firstTextChange, while true, keeps textChanged from being set; initialize clears it.
     */
    private boolean textChanged, afterTextChanged = true, firstTextChange = true;

    public RichEditText(Context context) {
        super(context);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public RichEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Removing before adding keeps the view registered only once as its own TextWatcher, even if
     * initialize runs again.
     */
    public void initialize(OnRichEditTextInteractionListener listener, FormatView formatView) {
        this.formatView = formatView;
        this.formatView.setOnFormatSelectedListener(this);
        this.firstTextChange = false;
        this.listener = listener;
        removeTextChangedListener(this);
        addTextChangedListener(this);

        setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (formatView != null && afterTextChanged) {
            //Formats are read from the character before the cursor
            int start = selEnd > 0 ? selEnd - 1 : selEnd;

            formatView.setBoldSelected(false);
            formatView.setItalicSelected(false);

            // Example: a cursor at 5 with no selection reads spans covering 4 to 5. The array is
            // reversed in place, because Arrays.asList is backed by it. Only the first three bold
            // or italic style spans count; other styles are skipped without advancing the counter.
            StyleSpan[] boldSpans = getText().getSpans(start, selEnd, StyleSpan.class);
            Collections.reverse(Arrays.asList(boldSpans));

            if (boldSpans.length > 0) {
                int index = 0;
                for (StyleSpan span : boldSpans) {

                    if (index <= 2 && span.getStyle() == Typeface.BOLD) {
                        formatView.setBoldSelected(true);
                    } else if (index <= 2 && span.getStyle() == Typeface.ITALIC) {
                        formatView.setItalicSelected(true);
                    } else {
                        continue;
                    }

                    index++;
                }
            }

            formatView.setUnderlineSelected(false);

            UnderlineSpan[] underlineSpans = getText().getSpans(start, selEnd, UnderlineSpan.class);

            // Underlines flagged SPAN_COMPOSING, which keyboards use for text still being
            // composed, are ignored; only a non-composing underline lights the toolbar button.
            boolean nonComposingSpan = false;
            for (UnderlineSpan span : underlineSpans) {
                if ((getText().getSpanFlags(span) & Spannable.SPAN_COMPOSING) == 0) {
                    nonComposingSpan = true;
                    break;
                }
            }

            if (underlineSpans.length > 0 && nonComposingSpan) {
                formatView.setUnderlineSelected(true);
            }

            ForegroundColorSpan[] foregroundColorSpans = getText().getSpans(start, selEnd, ForegroundColorSpan.class);

            // The last span in the array wins. With none, the toolbar shows black, which
            // afterTextChanged treats as no colour span.
            if (foregroundColorSpans.length > 0) {
                ForegroundColorSpan span = foregroundColorSpans[foregroundColorSpans.length - 1];

                formatView.setColorSelected(span.getForegroundColor());
            } else {
                formatView.setColorSelected(Color.BLACK);
            }

            BackgroundColorSpan[] backgroundColorSpans = getText().getSpans(start, selEnd, BackgroundColorSpan.class);
            if (backgroundColorSpans.length > 0) {
                BackgroundColorSpan backgroundSpan = backgroundColorSpans[backgroundColorSpans.length - 1];
                formatView.setHighlightColorSelected(backgroundSpan.getBackgroundColor());
            } else {
                // 0 means no highlight, matching the check in afterTextChanged.
                formatView.setHighlightColorSelected(0);
            }

            RelativeSizeSpan[] sizeSpans = getText().getSpans(start, selEnd, RelativeSizeSpan.class);
            if (sizeSpans.length > 0) {
                RelativeSizeSpan sizeSpan = sizeSpans[sizeSpans.length - 1];
                // Maps spans back to toolbar levels: no span gives 2, 0.8 gives 1, a single 1.25
                // gives 3, and anything else gives 4, such as the two stacked 1.25 spans that
                // level 4 writes. The exact float comparisons match because afterTextChanged
                // writes the same literals.
                int size = 4;

                if (sizeSpan.getSizeChange() == 0.8f) {
                    size = 1;
                } else if (sizeSpan.getSizeChange() == 1.25f && sizeSpans.length == 1) {
                    size = 3;
                }

                formatView.setSizeSelected(size);
            } else {
                formatView.setSizeSelected(2);
            }

            TypefaceSpan[] typefaceSpans = getText().getSpans(start, selEnd, TypefaceSpan.class);
            if (typefaceSpans.length > 0) {
                TypefaceSpan span = typefaceSpans[typefaceSpans.length - 1];
                formatView.setFontSelected(span.getFamily());
            } else {
                // sans-serif is the default that afterTextChanged leaves without a TypefaceSpan.
                formatView.setFontSelected("sans-serif");
            }

            formatView.setBulletSelected(StrUtils.hasBullet(getText(), start));
        }
    }

    public boolean isTextChanged() {
        return textChanged;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int lengthBefore, int lengthAfter) {
        // If the edit replaces a selection, blockCompletion stays true and the new text gets no
        // toolbar formats.
        blockCompletion = hasSelection();
        afterTextChanged = false;
        somethingChanged = false;
    }

    /**
     * Arguments of the last processed onTextChanged call, used to skip a repeated call with
     * identical text and positions.
     */
    private CharSequence lastChangedText;
    private int lastChangedStart, lastChangedLenghtBefore, lastCount;

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int lengthBefore, int lengthAfter) {
        // A start beyond the text would make the subSequence below fail, so such calls are
        // ignored.
        if (start > charSequence.length()) {
            return;
        }

        lastChangedText = lastChangedText == null ? "" : lastChangedText;
        boolean textChangedInTag = !charSequence.toString().equals(lastChangedText.toString());

        // Proceeds only when the text, start, lengthBefore or lengthAfter differs from the last
        // recorded call.
        if (textChangedInTag || lastChangedStart != start || lastChangedLenghtBefore != lengthBefore || lastCount != lengthAfter) {

            // Once true, somethingChanged stays true until the next beforeTextChanged, even if a
            // later call sees the same text.
            if (!somethingChanged) {
                somethingChanged = textChangedInTag;
            }

            lastChangedText = charSequence.toString();
            lastChangedStart = start;
            lastChangedLenghtBefore = lengthBefore;
            lastCount = lengthAfter;

            boolean enterHandled = false;

            if (formatView != null && getSelectionStart() >= 0 && formatView.isBulletSelected()) {

                // This applies only when the bullet countdown is at 0 and the character two before
                // the cursor (when there is one) is the bullet sign. Bullet mode is then turned
                // off, a space appended, and the bullet removed.
                if (firstWordUppercaseOffset == 0 && getSelectionEnd() >= 2 && getText().charAt(getSelectionEnd() - 2) == '\u2022') {
                    formatView.setBulletSelected(false);
                    getText().insert(getText().length(), " ");
                    StrUtils.removeBullet(getText(), getSelectionStart(), getSelectionEnd());
                }
            }

            // Enter means the inserted text is exactly one newline and the whole text is not
            // blank. In bullet mode a new bullet is added only if the text really changed.
            // Otherwise the listener decides, and returning true skips the marker span, so
            // afterTextChanged calls afterNewLineAdded instead.
            if (start + lengthAfter <= charSequence.length() && charSequence.subSequence(start, start + lengthAfter).toString().equals("\n") &&
                    !charSequence.toString().trim().isEmpty()) {

                if (formatView.isBulletSelected()) {
                    if (textChangedInTag) {
                        addBullet();
                    }
                } else {
                    enterHandled = listener.onEnterPressed();
                }
            }

            if (!enterHandled) {
                try {
                    // The marker goes on a fresh copy of the text, and its start and end are later
                    // used as positions in getText(). Example: typing "a" at position 3 marks 3 to
                    // 4.
                    span = new RelativeSizeSpan(1F);
                    spannable = new SpannableString(charSequence);

                    if (start >= 0 && lengthAfter > 0) {
                        spannable.setSpan(span, start, start + lengthAfter, Spannable.SPAN_COMPOSING);
                    }
                } catch (Exception e) {
                    // Failures are reported to Crashlytics with the user id and message instead of
                    // being thrown, and spannable may then stay null.
                    FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("RichEditText.onTextChanged: " + "Uid: " + FirebaseUtils.getUid() + ". Message: " + e.getMessage()));
                }

                // Only insertions mark the text as changed; a pure deletion leaves textChanged as
                // it was.
                if (lengthAfter > 0 && !firstTextChange) {
                    textChanged = true;
                }
            }
        }
    }

    /**
     * Countdown for the capitalise-words flag, started by addBullet; -1 means idle.
     */
    private int firstWordUppercaseOffset = -1;

    @Override
    public void afterTextChanged(Editable s) {

        // Countdown set to 2 by addBullet. Calls go 2 to 1, 1 to 0, then 0 clears the
        // TYPE_TEXT_FLAG_CAP_WORDS bit and parks at -1, which is idle.
        if (firstWordUppercaseOffset == 0) {
            setInputType(getInputType() & ~InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            firstWordUppercaseOffset--;
        } else if (firstWordUppercaseOffset > 0) {
            firstWordUppercaseOffset--;
        }

        // A non-null spannable means onTextChanged prepared a marked range for this edit.
        if (spannable != null) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);

            // Formats are applied only if the text really changed, the marker exists, no selection
            // was replaced, and the range still fits the current text.
            if (somethingChanged && start >= 0 && formatView != null && !blockCompletion && end <= getText().length()) {

                // Each toggle adds its span only if the character at start lacks it, and removes
                // it only if it is present but deselected. SPAN_EXCLUSIVE_INCLUSIVE lets
                // characters typed at the end of the range inherit the span.
                if (formatView.isBoldSelected() && !StrUtils.hasBold(getText(), start)) {
                    getText().setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                } else if (!formatView.isBoldSelected() && StrUtils.hasBold(getText(), start)) {
                    StrUtils.removeBold(getText(), start, end);
                }

                if (formatView.isItalicSelected() && !StrUtils.hasItalic(getText(), start)) {
                    getText().setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                } else if (!formatView.isItalicSelected() && StrUtils.hasItalic(getText(), start)) {
                    StrUtils.removeItalic(getText(), start, end);
                }

                if (formatView.isUnderlineSelected() && !StrUtils.hasUnderline(getText(), start)) {
                    getText().setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                } else if (!formatView.isUnderlineSelected() && StrUtils.hasUnderline(getText(), start)) {
                    StrUtils.removeUnderline(getText(), start, end);
                }

                int color = formatView.getColorSelected();
                // Colour, highlight, size and font are replaced only when the value at start
                // differs from the toolbar's. Black, 0, size 2 and sans-serif are defaults that
                // leave no span.
                if (!StrUtils.hasCurrentForeground(getText(), color, start)) {
                    StrUtils.removeColor(getText(), start, end);

                    if (color != Color.BLACK) {
                        getText().setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }

                int backgroundColor = formatView.getHighlightColorSelected();
                if (!StrUtils.hasCurrentBackground(getText(), backgroundColor, start)) {
                    StrUtils.removeHighlight(getText(), start, end);

                    if (backgroundColor != 0) {
                        // The highlight alpha comes from StrUtils and replaces the chosen colour's
                        // own alpha.
                        getText().setSpan(new BackgroundColorSpan(ColorUtils.setAlphaComponent(backgroundColor, StrUtils.getHighLightAlpha())), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }

                int size = formatView.getSizeSelected();
                if (!StrUtils.hasCurrentSize(getText(), size, start)) {
                    StrUtils.removeSize(getText(), start, end);

                    // Level 1 scales by 0.8 and level 3 by 1.25. Level 4 writes two 1.25 spans
                    // whose factors multiply to 1.5625; onSelectionChanged tells 3 from 4 by the
                    // span count.
                    if (size != 2) {
                        switch (size) {
                            case 1:
                                getText().setSpan(new RelativeSizeSpan(0.8f), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                break;
                            case 3:
                                getText().setSpan(new RelativeSizeSpan(1.25f), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                break;
                            case 4:
                                getText().setSpan(new RelativeSizeSpan(1.25f), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                getText().setSpan(new RelativeSizeSpan(1.25f), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                break;
                        }
                    }
                }

                String font = formatView.getFontSelected();
                if (!StrUtils.hasCurrentTypeface(getText(), font, start)) {
                    StrUtils.removeFont(getText(), start, end);

                    if (!"sans-serif".equals(font)) {
                        getText().setSpan(new TypefaceSpan(font), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }

            // Clearing the marker and setting afterTextChanged lets onSelectionChanged update the
            // toolbar again.
            spannable.removeSpan(span);
            span = null;
            spannable = null;
            afterTextChanged = true;
        } else {
            // Reached when no marker was prepared, for example when the listener handled Enter or
            // the call was skipped as a repeat.
            listener.afterNewLineAdded(s);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Exceptions from the platform menu action, such as cut, copy or paste, are reported, and
        // the item then counts as not consumed.
        boolean consumed = false;
        try {
            consumed = super.onTextContextMenuItem(id);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return consumed;
    }

    @Override
    public void onListSelected(boolean listSelected) {
        listener.onListSelected(listSelected);
    }

    /**
     * Each format callback from here on first notifies the listener. With a selection, it marks
     * the text changed and applies the format to that range; the toggles pass the negation of the
     * toolbar flag. Without a selection nothing is applied here, and typed text picks up the
     * toolbar state in afterTextChanged.
     */
    @Override
    public void onBoldSelected(boolean selected) {
        listener.onFormatOptionSelected();

        if (hasSelection()) {
            textChanged = true;

            StrUtils.applyBold(getText(), getSelectionStart(), getSelectionEnd(), !selected);
        }
    }

    @Override
    public void onItalicSelected(boolean selected) {
        listener.onFormatOptionSelected();

        if (hasSelection()) {
            textChanged = true;

            StrUtils.applyItalic(getText(), getSelectionStart(), getSelectionEnd(), !selected);
        }
    }

    @Override
    public void onUnderlineSelected(boolean selected) {
        listener.onFormatOptionSelected();

        if (hasSelection()) {
            textChanged = true;

            StrUtils.applyUnderline(getText(), getSelectionStart(), getSelectionEnd(), !selected);
        }
    }

    @Override
    public void onColorSelected(int color) {
        listener.onFormatOptionSelected();

        if (hasSelection()) {
            textChanged = true;

            StrUtils.applyColor(getText(), color, getSelectionStart(), getSelectionEnd());
        }
    }

    @Override
    public void onHighlightSelected(int color) {
        listener.onFormatOptionSelected();

        if (hasSelection()) {
            textChanged = true;

            StrUtils.applyHighlight(getText(), color, getSelectionStart(), getSelectionEnd());
        }
    }

    @Override
    public void onSizeSelected(int size) {
        listener.onFormatOptionSelected();

        if (hasSelection()) {
            textChanged = true;

            StrUtils.applySize(getText(), size, getSelectionStart(), getSelectionEnd());
        }
    }

    @Override
    public void onFontSelected(String font) {
        listener.onFormatOptionSelected();

        if (hasSelection()) {
            textChanged = true;

            StrUtils.applyFont(getText(), font, getSelectionStart(), getSelectionEnd());
        }
    }

    @Override
    public void onBulletSelected(boolean selected) {
        listener.onFormatOptionSelected();
        // Unlike the other formats, bullets act at the cursor too, so textChanged is set with or
        // without a selection.
        textChanged = true;

        if (selected) {
            addBullet();
        } else {
            StrUtils.removeBullet(getText(), getSelectionStart(), getSelectionEnd());
        }
    }

    /**
     * Called from the toolbar and from onTextChanged on Enter in bullet mode. It ORs CAP_WORDS
     * into the input type together with the class-text, multi-line, web-edit and no-suggestion
     * flags.
     */
    private void addBullet() {
        //Capitalize the first word after the bullet; afterTextChanged clears the flag again
        firstWordUppercaseOffset = 2;
        setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        StrUtils.applyBullet(getText(), getSelectionStart(), getSelectionEnd());
    }

    @Override
    public void onClearSelected() {
        listener.onFormatOptionSelected();

        // Without a selection, clearing resets the toolbar so the text typed next comes out plain.
        if (hasSelection()) {
            textChanged = true;

            StrUtils.removeAllFormats(getText(), getSelectionStart(), getSelectionEnd());
        } else {
            formatView.deselectAllFormats();
        }
    }

    @Override
    public void onLeftSelected() {
        // Each alignment sets the gravity of the whole field and records the alignment as a string
        // tag on the view.
        setGravity(Gravity.LEFT);
        setTag("left");
    }

    @Override
    public void onCenterSelected() {
        setGravity(Gravity.CENTER_HORIZONTAL);
        setTag("center");
    }

    @Override
    public void onRightSelected() {
        setGravity(Gravity.RIGHT);
        setTag("right");
    }

    /**
     * onEnterPressed returns true when it handled the newline, which skips formatting.
     * afterNewLineAdded is called from afterTextChanged whenever no marked range was prepared.
     */
    interface OnRichEditTextInteractionListener {
        void onFormatOptionSelected();

        boolean onEnterPressed();

        void onListSelected(boolean listSelected);

        void afterNewLineAdded(Editable editable);
    }
}
