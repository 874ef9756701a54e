/*
 * Supplies the note widget's configuration fragment to the shared widget-configuration activity
 * base.
 */
package com.jalvitix.app.ui;

import androidx.fragment.app.Fragment;

public class NoteWidgetConfigActivity extends AbstractWidgetConfigActivity {

    @Override
    Fragment getFragment() {
        return new NoteWidgetConfigFragment();
    }
}
