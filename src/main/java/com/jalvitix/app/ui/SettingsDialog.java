/*
 * Fills the account dialog from the current Firebase user and signs out from it. onCreate writes
 * the name and e-mail once, when the dialog is created. The log-out button dismisses the dialog
 * and hands the activity to Utils.logoutAndGoToLogin, which finishes it and opens the login
 * screen.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.jalvitix.app.R;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

/**
 * Shows the signed-in account, its name and e-mail, with a button to log out.
 */
public class SettingsDialog extends AbstractDialog {

    private Activity activity;

    SettingsDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    Activity getActivity() {
        return activity;
    }

    @Override
    int getLayoutRes() {
        return R.layout.settings_dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseUser user = FirebaseUtils.getUser();
        // An anonymous account has neither a name nor an e-mail.
        ((TextView) findViewById(R.id.accountName)).setText(FirebaseUtils.isAnonymousUser()
                ? activity.getString(R.string.anonymousAccount) : user.getDisplayName());
        ((TextView) findViewById(R.id.accountEmail)).setText(user != null ? user.getEmail() : null);
        // The dialog is its own click listener, so onClick below receives this button's taps.
        findViewById(R.id.logOut).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.logOut) {
            TrackUtils.sendEvent(TrackUtils.MAIN_LOGGED_OUT);
            // The dialog is dismissed before the logout because logoutAndGoToLogin finishes the
            // activity that hosts it; the null message means nothing is recorded to Crashlytics.
            dismiss();
            Utils.logoutAndGoToLogin(activity, null);
        }
    }
}
