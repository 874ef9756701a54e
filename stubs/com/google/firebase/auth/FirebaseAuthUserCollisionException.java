// Stand-in for Firebase Authentication's FirebaseAuthUserCollisionException: the credential belongs to another account.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends Exception {

    FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
