package com.jalvitix.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvitix.app.R;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.TrackUtils;

/**
 * Signs the user in with a Google account, or anonymously to continue without one, then opens
 * MainActivity with the extras this activity was started with (shared text, deep link, widget).
 * An anonymous user who signs in with Google keeps the notes when the Google account is new to
 * the app; otherwise the existing Google account is opened.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        v.findViewById(R.id.loginGoogle).setOnClickListener(this);
        v.findViewById(R.id.loginLater).setOnClickListener(this);
        if (savedInstanceState == null
                && "widgetOpenLogin".equals(getActivity().getIntent().getStringExtra("widgetActionExtra"))) {
            TrackUtils.sendEvent(TrackUtils.WIDGET_LOGIN_OPEN);
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginGoogle:
                signInWithGoogle();
                break;
            case R.id.loginLater:
                continueWithoutAccount();
                break;
        }
    }

    private void signInWithGoogle() {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        GoogleSignIn.getClient(getActivity(), options).silentSignIn()
                .addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            signInWithCredential(GoogleAuthProvider.getCredential(task.getResult().getIdToken(), null));
                        } else {
                            onLoginFailed(task.getException());
                        }
                    }
                });
    }

    /**
     * An anonymous user's account is linked to the Google account, so its notes stay. When the
     * Google account already has an account of its own, that one is opened instead.
     */
    private void signInWithCredential(final AuthCredential credential) {
        FirebaseUser user = FirebaseUtils.getUser();
        if (user != null && user.isAnonymous()) {
            user.linkWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        onLoggedIn(TrackUtils.LOGIN_LINKING_ACCOUNT);
                    } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                        signIn(FirebaseAuth.getInstance().signInWithCredential(credential),
                                TrackUtils.LOGIN_EXISTING_ACCOUNT_AFTER_ANONYMOUS);
                    } else {
                        onLoginFailed(task.getException());
                    }
                }
            });
        } else {
            signIn(FirebaseAuth.getInstance().signInWithCredential(credential), TrackUtils.LOGIN_EXISTING_ACCOUNT);
        }
    }

    /**
     * An anonymous user goes on with the same account; otherwise a new anonymous one is made.
     */
    private void continueWithoutAccount() {
        if (FirebaseUtils.getUser() != null) {
            onLoggedIn(TrackUtils.LOGIN_LATER);
        } else {
            signIn(FirebaseAuth.getInstance().signInAnonymously(), TrackUtils.LOGIN_LATER);
        }
    }

    private void signIn(Task<AuthResult> signInTask, final String event) {
        signInTask.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    onLoggedIn(event);
                } else {
                    onLoginFailed(task.getException());
                }
            }
        });
    }

    private void onLoggedIn(String event) {
        if (!isAdded()) {
            return;
        }
        TrackUtils.sendEvent(event);
        Intent intent = new Intent(getActivity(), MainActivity.class);
        if (getActivity().getIntent().getExtras() != null) {
            intent.putExtras(getActivity().getIntent().getExtras());
        }
        // MainActivity becomes the root of a fresh task, replacing one left below this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }

    private void onLoginFailed(Exception e) {
        TrackUtils.sendEvent(TrackUtils.LOGIN_FAILED);
        FirebaseCrashlytics.getInstance().recordException(e);
        if (isAdded()) {
            Toast.makeText(getActivity(), getString(R.string.loginFailed), Toast.LENGTH_SHORT).show();
        }
    }
}
