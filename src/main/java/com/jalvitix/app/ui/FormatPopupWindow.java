/*
 * Extends ListPopupWindow to tell a listener when it goes from hidden to shown, and keeps a typed
 * reference to its adapter.
 */
package com.jalvitix.app.ui;

import android.content.Context;
import android.widget.ListPopupWindow;

public class FormatPopupWindow extends ListPopupWindow {

    private OnShowListener onShowListener;
    private PopupWindowAdapter adapter;

    FormatPopupWindow(Context context) {
        super(context);
    }

    @Override
    public void show() {
        // ListPopupWindow.show() can be called again while showing to update the popup, so
        // checking first makes onShow fire only on the hidden-to-shown change.
        boolean wasShowing = isShowing();
        super.show();
        if (onShowListener != null && !wasShowing) {
            onShowListener.onShow();
        }
    }

    void setAdapter(PopupWindowAdapter adapter) {
        super.setAdapter(adapter);
        // Stored so getAdapter can return the PopupWindowAdapter type rather than the base
        // ListAdapter.
        this.adapter = adapter;
    }

    public PopupWindowAdapter getAdapter() {
        return adapter;
    }

    void setOnShowListener(OnShowListener listener) {
        onShowListener = listener;
    }

    interface OnShowListener {

        void onShow();
    }
}
