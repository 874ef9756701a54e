// Stand-in for Firebase Authentication's UserInfo: an account's data from one sign-in provider.
package com.google.firebase.auth;

import android.net.Uri;

public class UserInfo {

    private final String providerId;
    private final String uid;
    private final String displayName;
    private final String email;

    UserInfo(String providerId, String uid, String displayName, String email) {
        this.providerId = providerId;
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
    }

    public String getProviderId() {
        return providerId;
    }

    /**
     * The user's id at the provider.
     */
    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The local accounts have no photo.
     */
    public Uri getPhotoUrl() {
        return null;
    }
}
