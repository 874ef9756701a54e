/*
 * A text field that doubles as its own TextWatcher and forwards each onTextChanged call, without
 * arguments, to an optional listener; the before and after callbacks do nothing.
 */
package com.jalvitix.app.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class SearchEditText extends AppCompatEditText implements TextWatcher {

    interface OnTextChangedListener {
        void onTextChanged();
    }

    private OnTextChangedListener listener;

    public SearchEditText(Context context) {
        super(context);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier listener; passing null turns forwarding off.
     */
    public void setOnTextChangedListener(OnTextChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (listener != null) {
            listener.onTextChanged();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
