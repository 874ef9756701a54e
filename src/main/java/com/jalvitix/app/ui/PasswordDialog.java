/*
 * Dialog that sets the app's master password and whether it locks the whole app, backed by shared
 * preferences. onCreate reads passwordProtection, masterPassword and isNumericPassword to preset
 * the checkboxes, and it hides the password fields behind an unlock step when a master password
 * exists. On the positive button, an empty new password only changes whole-app locking after an
 * unlock, while a filled one is validated, hashed and stored. Each successful save finishes the
 * current activity and starts MainActivity again.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

public class PasswordDialog extends AbstractDialog {

    private EditText newPassword, confirmPassword;
    private CheckBox numericPassword, entireAppLocking;
    private TextView screenshotDisableText, changePassword;
    private ViewGroup passwordFields;

    private Activity activity;

    @Override
    Activity getActivity() {
        return activity;
    }

    @Override
    int getLayoutRes() {
        return R.layout.password_dialog;
    }

    private PasswordDialog(Context context) {
        super(context);
    }

    private PasswordDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Results of getPasswordValidationCode. The checks run in a fixed order, so only the first
     * failure is reported.
     */
    private final static int PVC_VALID = 0;
    private final static int PVC_NOT_MATCHING = -1;
    private final static int PVC_EMPTY = -2;
    private final static int PVC_INSECURE = -3;
    private final static int PVC_SHOULD_BE_NUMERIC = -4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = Utils.getSharedPreferences();
        // Only presence matters here: a non-null passwordProtection means whole-app locking is on,
        // and a non-null masterPassword means a password is set.
        boolean hasPassword = sp.getString("passwordProtection", null) != null;
        boolean hasMasterPassword = sp.getString("masterPassword", null) != null;
        int textColor = ContextCompat.getColor(getContext(), ThemeUtils.getTextColorRes());

        newPassword = findViewById(R.id.newPassword);
        confirmPassword = findViewById(R.id.confirmPassword);

        numericPassword = findViewById(R.id.numericPassword);
        ThemeUtils.setCheckBoxTheme(getContext(), numericPassword);
        numericPassword.setTextColor(textColor);

        entireAppLocking = findViewById(R.id.entireAppLocking);
        ThemeUtils.setCheckBoxTheme(getContext(), entireAppLocking);
        entireAppLocking.setTextColor(textColor);

        entireAppLocking.setChecked(hasPassword);
        // The numeric flag is restored only when some password exists; otherwise the checkbox
        // keeps its state from the layout.
        if (hasPassword || hasMasterPassword) {
            numericPassword.setChecked(sp.getBoolean("isNumericPassword", false));
        }
        // Applied once now and again on every toggle, so both fields use the input type that
        // matches the checkbox.
        updatePasswordType(numericPassword.isChecked());
        numericPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                updatePasswordType(checked);
            }
        });

        ImageView passwordIcon = findViewById(R.id.passwordIcon);
        ImageView confirmPasswordIcon = findViewById(R.id.confirmPasswordIcon);
        passwordIcon.setColorFilter(textColor);
        confirmPasswordIcon.setColorFilter(textColor);

        TextView passwordExplanation = findViewById(R.id.passwordExplanation);
        passwordExplanation.setTextColor(textColor);

        screenshotDisableText = findViewById(R.id.screenshotDisableText);
        screenshotDisableText.setTextColor(textColor);
        screenshotDisableText.setVisibility(hasPassword ? View.VISIBLE : View.GONE);

        newPassword.setTextColor(textColor);
        confirmPassword.setTextColor(textColor);

        int textColorHint = ContextCompat.getColor(activity, ThemeUtils.getTextColorHintRes());
        newPassword.setHintTextColor(textColorHint);
        confirmPassword.setHintTextColor(textColorHint);

        changePassword = findViewById(R.id.changePassword);
        // With a master password set, the fields stay hidden until the user unlocks with the
        // current password through this link.
        changePassword.setVisibility(hasMasterPassword ? View.VISIBLE : View.GONE);
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UnlockDialog.show(activity, new DefaultUnlockListener() {
                    @Override
                    public void onUnlockSuccesful() {
                        changePassword.setVisibility(View.GONE);
                        passwordFields.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // Assigned after the change-password listener is attached, which works because that
        // listener reads the field only when clicked.
        passwordFields = findViewById(R.id.passwordFields);
        passwordFields.setVisibility(hasMasterPassword ? View.GONE : View.VISIBLE);

        entireAppLocking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                screenshotDisableText.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Numeric mode gives both fields a number-password keypad, otherwise a text-password one; both
     * fields always change together.
     */
    private void updatePasswordType(boolean checked) {
        newPassword.setInputType(
                checked ?
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD :
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPassword.setInputType(
                checked ?
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD :
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    /**
     * Checks run in this order: empty, shorter than 4 characters, differs from the confirmation,
     * then, in numeric mode only, the digits pattern. For example, 12 gives PVC_INSECURE even if
     * the confirmation differs, and 12.5 passes the numeric check because one decimal part is
     * allowed.
     */
    private int getPasswordValidationCode() {
        if (newPassword.getText().length() == 0) {
            return PVC_EMPTY;
        } else if (newPassword.getText().length() < 4) {
            return PVC_INSECURE;
        } else if (!newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
            return PVC_NOT_MATCHING;
        } else if (numericPassword.isChecked() &&
                !newPassword.getText().toString().matches("\\d+(?:\\.\\d+)?")) {
            return PVC_SHOULD_BE_NUMERIC;
        } else {
            return PVC_VALID;
        }
    }

    @Override
    protected void onPositiveClick() {
        SharedPreferences sp = Utils.getSharedPreferences();
        // Final because the unlock callbacks below write to it later.
        final SharedPreferences.Editor editor = sp.edit();

        if (newPassword.getText().toString().isEmpty()) {
            String password = sp.getString("masterPassword", null);
            // Changing whole-app locking without a stored master password is refused with the same
            // message in both branches.
            if (entireAppLocking.isChecked()) {
                if (password == null) {
                    DialogUtils.showMessage(activity, activity.getString(R.string.actionDenied), activity.getString(R.string.mustHaveAPasswordMsg));
                } else {
                    UnlockDialog.show(activity, new DefaultUnlockListener() {
                        @Override
                        public void onUnlockSuccesful() {
                            TrackUtils.sendEvent("privacy_saved_with_password");

                            editor.putString("passwordProtection", "true");
                            editor.apply();
                            PasswordDialog.this.dismiss();

                            // The new MainActivity carries avoidUnlock, and the current intent is
                            // marked isRestart before this activity finishes.
                            Intent intent = new Intent(activity, MainActivity.class);
                            intent.putExtra("avoidUnlock", true);
                            activity.getIntent().putExtra("isRestart", true);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                }
            } else {
                if (password != null) {
                    UnlockDialog.show(activity, new DefaultUnlockListener() {
                        @Override
                        public void onUnlockSuccesful() {
                            TrackUtils.sendEvent("privacy_saved_without_password");

                            // Storing null removes the passwordProtection key, which onCreate then
                            // reads as locking turned off.
                            editor.putString("passwordProtection", null);
                            editor.apply();
                            PasswordDialog.this.dismiss();

                            Intent intent = new Intent(activity, MainActivity.class);
                            intent.putExtra("avoidUnlock", true);
                            activity.getIntent().putExtra("isRestart", true);
                            activity.startActivity(intent);
                            activity.finish();
                        }
                    });
                } else {
                    DialogUtils.showMessage(activity, activity.getString(R.string.actionDenied), activity.getString(R.string.mustHaveAPasswordMsg));
                }
            }
        } else {
            switch (getPasswordValidationCode()) {
                case PVC_NOT_MATCHING:
                    DialogUtils.showMessage(
                            activity,
                            activity.getString(R.string.checkPassword),
                            activity.getString(R.string.notMatchingPasswordsMessage)
                    );
                    break;
                case PVC_EMPTY:
                    DialogUtils.showMessage(
                            activity,
                            activity.getString(R.string.checkPassword),
                            activity.getString(R.string.emptyPasswordMessage)
                    );
                    break;
                case PVC_INSECURE:
                    DialogUtils.showMessage(
                            activity,
                            activity.getString(R.string.checkPassword),
                            activity.getString(R.string.insecurePasswordMessage)
                    );
                    break;
                case PVC_SHOULD_BE_NUMERIC:
                    DialogUtils.showMessage(
                            activity,
                            activity.getString(R.string.checkPassword),
                            activity.getString(R.string.shouldBeNumericPasswordMessage)
                    );
                    break;
                case PVC_VALID:
                    // The stored value is the hash from StrUtils.passwordHash rather than the
                    // typed text. isNumericPassword is saved with it, so the next open restores
                    // the checkbox.
                    if (entireAppLocking.isChecked()) {
                        TrackUtils.sendEvent("privacy_saved_with_password");
                        editor.putString("passwordProtection", "true");
                    } else {
                        TrackUtils.sendEvent("privacy_saved_without_password");
                        editor.putString("passwordProtection", null);
                    }
                    String passwordHash = StrUtils.passwordHash(newPassword.getText().toString());
                    editor.putString("masterPassword", passwordHash);
                    editor.putBoolean("isNumericPassword", numericPassword.isChecked());
                    editor.apply();
                    // The dialog closes first. The confirm then asks about saving the password,
                    // and only a confirming click puts the typed text on the restart intent as
                    // sharePass.
                    dismiss();
                    final Intent intent = new Intent(activity, MainActivity.class);
                    DialogUtils.showConfirm(
                            activity,
                            activity.getString(R.string.savePassword),
                            activity.getString(R.string.savePasswordMessage),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    intent.putExtra("sharePass", newPassword.getText().toString());
                                }
                            }
                    ).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            Utils.showBottomMenuToast(activity.getString(R.string.passwordUpdated));
                            activity.finish();
                            activity.startActivity(intent);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * activity must be set before show(), because onCreate runs during the first show and reads it
     * for colors and listeners.
     */
    private void showDialog(Activity activity) {
        this.activity = activity;
        show();
    }

    public static void show(Activity activity) {
        // Landscape or multi-window uses the full dialog theme; otherwise the one-argument
        // constructor gives the default theme.
        boolean isBigScreen = Utils.isInLandscape(activity) ||
                Utils.isInMultiWindowMode(activity);
        PasswordDialog passwordDialog = isBigScreen ?
                new PasswordDialog(activity, ThemeUtils.getFullDialogTheme()) :
                new PasswordDialog(activity);
        passwordDialog.showDialog(activity);
    }
}
