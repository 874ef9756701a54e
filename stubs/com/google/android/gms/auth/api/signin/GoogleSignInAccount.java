// Stand-in for Google Sign-In's GoogleSignInAccount: a local Google account.
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {

    private final String id;
    private final String displayName;
    private final String email;

    GoogleSignInAccount(String id, String displayName, String email) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
    }

    /**
     * The account's claims as JSON (sub, name, email), unsigned: the stand-in FirebaseAuth reads
     * them.
     */
    public String getIdToken() {
        try {
            return new JSONObject().put("sub", id).put("name", displayName).put("email", email).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
