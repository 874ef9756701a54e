/*
 * Base screen for widget configuration on top of AbstractActivity. Premium state is refreshed
 * before the base onCreate adds the fragment. The recent-apps entry gets the widget-config title
 * instead of the base description, and back presses go through finishSingleInstanceActivity before
 * the default handling.
 */
package com.jalvitix.app.ui;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Utils;

public abstract class AbstractWidgetConfigActivity extends AbstractActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so premium state is current before the fragment is created
        // and checks it.
        Utils.updatePremiumState();
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.widgetConfig), null, ContextCompat.getColor(this, ThemeUtils.getColorPrimaryRes())));
        }
    }

    @Override
    public void onBackPressed() {
        Utils.finishSingleInstanceActivity(this);
        super.onBackPressed();
    }
}
