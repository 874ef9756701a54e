/*
 * Starts Firebase Remote Config and then sends the user on to the login or main screen, passing
 * along shared plain text and the last segment of a deep link. The config fetch and its activation
 * run asynchronously, and navigation does not wait for them.
 */
package com.jalvitix.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.jalvitix.app.R;
import com.jalvitix.app.utils.FirebaseUtils;

import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity {

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(TimeUnit.HOURS.toSeconds(12))
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // The defaults are loaded from an XML resource and apply until fetched values are
        // activated.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        mFirebaseRemoteConfig.fetch(TimeUnit.HOURS.toSeconds(12))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (mFirebaseRemoteConfig != null) {
                            // This can run after the activity has finished, because the fetch
                            // completes on its own schedule.
                            mFirebaseRemoteConfig.activate();
                        }
                    }
                });

        startNextActivity();
    }

    private void startNextActivity() {
        Intent newIntent;
        // Anonymous users are sent to LoginActivity, and everyone else to MainActivity.
        if (FirebaseUtils.isAnonymousUser()) {
            newIntent = new Intent(this, LoginActivity.class);
        } else {
            newIntent = new Intent(this, MainActivity.class);
        }

        Intent incomingIntent = getIntent();
        String action = incomingIntent.getAction();
        String type = incomingIntent.getType();

        if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
            newIntent.putExtra(Intent.EXTRA_TEXT, incomingIntent.getStringExtra(Intent.EXTRA_TEXT));
            // These flags start the target as the root of a new task and clear any existing task.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        Uri deepLink = getIntent().getData();
        if (deepLink != null) {
            // Only the last path segment is passed on; for example, a path of /a/b gives "b".
            newIntent.putExtra("deeplinkPath", deepLink.getLastPathSegment());
        }

        startActivity(newIntent);
        // Finishing removes the splash screen, so Back does not return to it.
        finish();
    }


}
