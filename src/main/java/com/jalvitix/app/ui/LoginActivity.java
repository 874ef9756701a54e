/*
 * Supplies a new LoginFragment as this activity's fragment and returns false from enableTheme.
 */
package com.jalvitix.app.ui;

import androidx.fragment.app.Fragment;

public class LoginActivity extends AbstractActivity {

    @Override
    protected boolean enableTheme() {
        return false;
    }

    @Override
    Fragment getFragment() {
        return new LoginFragment();
    }
}
