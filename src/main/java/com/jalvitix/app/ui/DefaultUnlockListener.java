package com.jalvitix.app.ui;

/**
 * UnlockDialog listener whose callers handle only a successful unlock. The dialog is not
 * cancelable and its cancel button only calls the listener, so cancelling dismisses it here.
 */
abstract class DefaultUnlockListener implements UnlockDialog.OnActionListener {

    @Override
    public void onUnlockCancelled(UnlockDialog dialog) {
        dialog.dismiss();
    }
}
