/*
 * Sets up process-wide state at startup. It keeps a static application context and analytics
 * instance, applies the app theme, and enables Firebase offline persistence only when a Firebase
 * app exists.
 */
package com.jalvitix.app.ui;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.jalvitix.app.utils.ThemeUtils;

public class MyApplication extends Application {

    private static Context context;
    private static FirebaseAnalytics firebaseAnalytics;

    public static String premiumState;
    public static String pdfHtmlContent;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        MyApplication.context.setTheme(ThemeUtils.getAppTheme());
        // Persistence must be enabled before any other database use, so it happens at startup;
        // without a Firebase app, getFirebaseAnalytics returns null.
        if (!FirebaseApp.getApps(this).isEmpty()) {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
    }

    public static Context getAppContext() {
        return MyApplication.context;
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

}
