// Stand-in for Firebase's FirebaseApp: the default app always exists and keeps the application context.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * The default app is made from the application that asks first, as the real library does when
     * the process starts; a new application (a new process, or a new test) gets a new default app.
     */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (defaultApp == null || defaultApp.applicationContext != applicationContext) {
            defaultApp = new FirebaseApp(applicationContext);
        }
        return Collections.singletonList(defaultApp);
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
