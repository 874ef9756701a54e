// Stand-in for Google Sign-In's GoogleSignInClient: signing in gives the device's local Google account at once.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }

    /**
     * Completes with the local account, "Google User" (user@example.com). Its id token goes to
     * GoogleAuthProvider.getCredential(idToken, null) and then FirebaseAuth.signInWithCredential.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        return Tasks.forResult(new GoogleSignInAccount("100000000000000000001", "Google User", "user@example.com"));
    }
}
