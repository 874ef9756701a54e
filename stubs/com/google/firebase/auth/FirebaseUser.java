// Stand-in for Firebase Authentication's FirebaseUser: an account of the local sign-in service.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * An account without providers is anonymous; its name and e-mail are those of its first provider.
 */
public class FirebaseUser {

    private final String uid;
    private final List<UserInfo> providerData = new ArrayList<>();

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public synchronized boolean isAnonymous() {
        return providerData.isEmpty();
    }

    public synchronized String getDisplayName() {
        return providerData.isEmpty() ? null : providerData.get(0).getDisplayName();
    }

    public synchronized String getEmail() {
        return providerData.isEmpty() ? null : providerData.get(0).getEmail();
    }

    public synchronized List<? extends UserInfo> getProviderData() {
        return new ArrayList<>(providerData);
    }

    /**
     * Keeps this account (and its uid) and adds the credential's provider, e.g. to turn an
     * anonymous account into a Google one.
     */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.getInstance().linkWithCredential(this, credential);
    }

    synchronized void addProvider(UserInfo userInfo) {
        providerData.add(userInfo);
    }
}
