/*
 * Hosts one fragment, supplied by the subclass through getFragment, inside a shared layout. Before
 * the layout is inflated it applies the app theme and status bar color, unless enableTheme returns
 * false, and always tints the recent-apps entry with the primary color. The fragment is added only
 * on a fresh start.
 */
package com.jalvitix.app.ui;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.ThemeUtils;

public abstract class AbstractActivity extends AppCompatActivity {
    abstract Fragment getFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (enableTheme()) {
            setTheme(ThemeUtils.getAppTheme());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(AbstractActivity.this, ThemeUtils.getColorPrimaryDarkRes()));
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTaskDescription(new ActivityManager.TaskDescription(null, null, ContextCompat.getColor(this, ThemeUtils.getColorPrimaryRes())));
        }
        setContentView(R.layout.activity_abstract);
        // Only on first creation: after recreation the fragment manager restores the earlier
        // fragment, and adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragmentContainer, getFragment());
            fragmentTransaction.commit();
        }
    }

    /**
     * Subclasses return false to keep the manifest theme and the default status bar color; the
     * task description color is still applied.
     */
    protected boolean enableTheme() {
        return true;
    }
}
