/*
 * Splash screen that applies Remote Config settings and defaults, starts a background fetch, and
 * then forwards at once. Anonymous or signed-out users go to the login screen and everyone else
 * goes to the main screen. Any incoming extras are carried over and the splash finishes itself.
 * Navigation does not wait for the fetch; fetched values are activated later, in the success
 * callback.
 */
package com.jalvitix.app.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.jalvitix.app.R;
import com.jalvitix.app.utils.FirebaseUtils;

import java.util.concurrent.TimeUnit;

public class WidgetSplashActivity extends AppCompatActivity {

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The settings interval and the fetch call both use 12 hours, which is 43200 seconds, so a
        // fetch inside that window can be served from cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(12))
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // fetch remote configs and activate them once fetched
        mFirebaseRemoteConfig.fetch(TimeUnit.HOURS.toSeconds(12)).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (mFirebaseRemoteConfig != null) {
                    // Activation only affects later reads, so screens that started before this
                    // callback runs see the defaults or the previously activated values.
                    mFirebaseRemoteConfig.activate();
                }
            }
        });

        startNextActivity();
    }

    private void startNextActivity() {
        Intent intent;
        if (FirebaseUtils.isAnonymousUser()) {
            intent = new Intent(this, LoginActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        // CLEAR_TOP reuses an existing instance of the target by finishing any activities above
        // it, and NEW_TASK lets the target start in its own task when needed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish();
    }
}
