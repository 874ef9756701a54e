/*
 * A text view whose scrollTo does nothing, so its content cannot be scrolled programmatically,
 * including by the framework.
 */
package com.jalvitix.app.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class NoScrollableTextView extends AppCompatTextView {

    public NoScrollableTextView(Context context) {
        super(context);
    }

    public NoScrollableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The empty body drops every scroll request.
     */
    @Override
    public void scrollTo(int x, int y) {
    }

}
