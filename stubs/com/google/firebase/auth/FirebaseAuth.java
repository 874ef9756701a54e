// Stand-in for Firebase Authentication: a local sign-in service; its accounts and the signed-in user last for the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Signing in anonymously makes a new account. Signing in with a Google credential (see
 * GoogleAuthProvider.getCredential) gives the account of that Google account, made on its first
 * sign-in; its id token is the JSON of the account's claims: sub (the Google account id), name and
 * email.
 */
public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    // uid of the account of each Google account id
    private final Map<String, String> googleUids = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser(newUid());
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        UserInfo userInfo;
        try {
            userInfo = readGoogleInfo(credential);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        String uid = googleUids.get(userInfo.getUid());
        if (uid == null) {
            uid = newUid();
            googleUids.put(userInfo.getUid(), uid);
        }
        currentUser = new FirebaseUser(uid);
        currentUser.addProvider(userInfo);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * A Google account that already has an account of its own cannot be linked to another one.
     */
    synchronized Task<AuthResult> linkWithCredential(FirebaseUser user, AuthCredential credential) {
        UserInfo userInfo;
        try {
            userInfo = readGoogleInfo(credential);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        String uid = googleUids.get(userInfo.getUid());
        if (uid != null && !uid.equals(user.getUid())) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(
                    "This credential is already associated with a different user account."));
        }
        googleUids.put(userInfo.getUid(), user.getUid());
        user.addProvider(userInfo);
        return Tasks.forResult(new AuthResult(user));
    }

    private static UserInfo readGoogleInfo(AuthCredential credential) throws JSONException {
        JSONObject claims = new JSONObject(credential.getIdToken());
        return new UserInfo(credential.getProvider(), claims.getString("sub"),
                claims.optString("name", null), claims.optString("email", null));
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
