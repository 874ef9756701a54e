// Stand-in for Google Sign-In (play-services-auth): there is no account picker; the device has one local Google account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }
}
