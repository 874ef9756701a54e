package com.jalvitix.app.utils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.jalvitix.app.ui.DefaultValueEventListener;

public class FirebaseUtils {

    public static DatabaseReference getRef() {
        return FirebaseDatabase.getInstance().getReference();
    }

    public static FirebaseUser getUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Returns null when no user is signed in.
     */
    public static String getUid() {
        if (getUser() != null) {
            return getUser().getUid();
        }
        return null;
    }

    /**
     * Method returns the google.com provider info of the current user that has a display name,
     * or null if there is none.
     */
    public static UserInfo getUserGoogleInfo() {
        // Only google.com entries that have a display name qualify, and the first such entry is
        // returned.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            for (UserInfo userInfo : firebaseUser.getProviderData()) {
                if (userInfo.getDisplayName() != null && "google.com".equals(userInfo.getProviderId())) {
                    return userInfo;
                }
            }
        }
        return null;
    }

    /**
     * Method increments (+1) value inside given DatabaseReference.
     * In case if given DatabaseReference has no value or value is 0 - new value will be 1.
     *
     * @param ref given DatabaseReference to increment.
     */
    public static void incrementCount(final DatabaseReference ref) {
        updateCount(ref, true);
    }

    /**
     * Method decrements (-1) value inside given DatabaseReference.
     * In case if given DatabaseReference has no value or value is 0 - new value will be 0.
     *
     * @param ref given DatabaseReference to decrement.
     */
    static void decrementCount(final DatabaseReference ref) {
        updateCount(ref, false);
    }

    /**
     * Reads the value once, then changes it in a transaction, so concurrent writes from other
     * clients cause a retry rather than a lost update.
     */
    private static void updateCount(final DatabaseReference ref, boolean increment) {
        ref.addListenerForSingleValueEvent(new DefaultValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ref.runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        if (mutableData.getValue() == null || mutableData.getValue().toString().equals("0")) {
                            mutableData.setValue(increment ? 1 : 0);
                        } else {
                            // Any other value is parsed from its text form, so it must be an
                            // integer string.
                            int currentValue = Integer.parseInt(mutableData.getValue().toString());
                            int newValue = currentValue + (increment ? 1 : -1);
                            mutableData.setValue(newValue);
                        }
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {
                        // no need to implement this method
                    }
                });
            }
        });
    }

    /**
     * Having no signed-in user counts as anonymous.
     */
    public static boolean isAnonymousUser() {
        return FirebaseUtils.getUser() == null || FirebaseUtils.getUser().isAnonymous();
    }

    /**
     * Returns the first word of the Google display name with a leading space, e.g. "First Last"
     * gives " First". A one-word name or no Google info gives "".
     */
    public static String getSpaceDisplayName() {
        UserInfo userInfo = FirebaseUtils.getUserGoogleInfo();
        if (userInfo != null) {
            String username = userInfo.getDisplayName();
            if (username != null && username.contains(" ")) {
                username = username.substring(0, username.indexOf(" "));
                return " " + username;
            }
        }
        return "";
    }
}
