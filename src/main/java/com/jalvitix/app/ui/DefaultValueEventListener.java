package com.jalvitix.app.ui;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * ValueEventListener whose callers handle only onDataChange; a cancelled read is recorded as a
 * non-fatal error.
 */
public abstract class DefaultValueEventListener implements ValueEventListener {

    @Override
    public void onCancelled(DatabaseError databaseError) {
        FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(
                "DefaultValueEventListener.onCancelled(): " + databaseError));
    }
}
