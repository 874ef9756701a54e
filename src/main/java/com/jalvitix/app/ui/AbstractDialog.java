/*
 * Base for untitled app dialogs whose layout the subclass names through getLayoutRes. onCreate
 * colors the status bar, inflates the layout, sizes the window through adjustWidthAndHeight and
 * sets the background of the required dialogContainer view. It wires the optional positiveButton
 * and negativeButton views to onClick, which routes taps to onPositiveClick and onNegativeClick.
 * Subclasses override those two hooks and the sizing hook.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Utils;

public abstract class AbstractDialog extends Dialog implements View.OnClickListener {
    abstract Activity getActivity();

    abstract int getLayoutRes();

    AbstractDialog(@NonNull Context context) {
        super(context);
    }

    AbstractDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, because a window feature must be set before content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(getContext(), ThemeUtils.getColorPrimaryDarkRes()));
        }
        setContentView(getLayoutRes());
        // Copying the current attributes into a fresh object keeps the window's gravity, flags and
        // animations, so the sizing hook changes only width and height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(window.getAttributes());
        adjustWidthAndHeight(lp);
        window.setAttributes(lp);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        findViewById(R.id.dialogContainer).setBackgroundResource(ThemeUtils.getDialogBackgroundColorRes());
        // Outside taps do not close the dialog, so it ends only through a button or the back key.
        setCanceledOnTouchOutside(false);
        View positiveButton = findViewById(R.id.positiveButton);
        if (positiveButton != null) {
            positiveButton.setOnClickListener(this);
        }
        View negativeButton = findViewById(R.id.negativeButton);
        if (negativeButton != null) {
            negativeButton.setOnClickListener(this);
        }
    }

    /**
     * Width always fills the window. Height fills it in landscape or multi-window mode and wraps
     * the content otherwise. Subclasses override this to size differently.
     */
    protected void adjustWidthAndHeight(WindowManager.LayoutParams lp) {
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        if (Utils.isInLandscape(getActivity()) || Utils.isInMultiWindowMode(getActivity())) {
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.positiveButton:
                onPositiveClick();
                break;
            case R.id.negativeButton:
                onNegativeClick();
                break;
        }
    }

    /**
     * Empty by default, so a positive button does nothing unless a subclass overrides this; the
     * negative button dismisses.
     */
    protected void onPositiveClick() {

    }

    protected void onNegativeClick() {
        this.dismiss();
    }
}
