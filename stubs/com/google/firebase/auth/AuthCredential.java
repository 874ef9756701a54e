// Stand-in for Firebase Authentication's AuthCredential: a provider and its id token.
package com.google.firebase.auth;

public class AuthCredential {

    private final String provider;
    private final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }

    public String getProvider() {
        return provider;
    }

    String getIdToken() {
        return idToken;
    }
}
