// Stand-in for Firebase Authentication's GoogleAuthProvider: makes a credential from a Google id token.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static final String PROVIDER_ID = "google.com";

    /**
     * idToken is GoogleSignInAccount.getIdToken(); the access token is not needed.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, idToken);
    }
}
