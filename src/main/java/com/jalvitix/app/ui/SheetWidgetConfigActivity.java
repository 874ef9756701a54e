/*
 * Shows the sheet widget configuration fragment inside the shared widget configuration activity.
 */
package com.jalvitix.app.ui;

import androidx.fragment.app.Fragment;

public class SheetWidgetConfigActivity extends AbstractWidgetConfigActivity {

    @Override
    Fragment getFragment() {
        return new SheetWidgetConfigFragment();
    }
}
