/*
 * Shows a full-screen, non-cancelable password prompt and reports the outcome to an
 * OnActionListener. The static show methods read the stored password preferences and, if neither a
 * master password nor a legacy password exists, show a message and return null instead of a
 * dialog. Otherwise they build the dialog and store the activity, listener and keyboard flag
 * before calling show(). This order matters because onCreate, which runs during the first show(),
 * reads the activity to pick the background color. The positive button checks the typed text and
 * either dismisses and notifies success, or clears the field and shows an error.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

@SuppressWarnings("WeakerAccess")
public class UnlockDialog extends AbstractDialog {

	private Activity activity;
	private EditText password;
	private OnActionListener listener;
	/**
	 * When true, a successful unlock leaves the soft keyboard as it is instead of hiding it.
	 */
	private boolean dontHideKeyboardFix;
	private TextView forgotPasswordMessage;

	@Override
	protected void adjustWidthAndHeight(WindowManager.LayoutParams lp) {
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
	}

	@Override
	int getLayoutRes() {
		return R.layout.unlock_dialog;
	}

	public UnlockDialog(Context context, int themeResId){
		super(context, themeResId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);

		View container = findViewById(R.id.dialogContainer);
		// Relies on activity being set by showDialog before show() triggers onCreate.
		container.setBackgroundColor(ContextCompat.getColor(activity, ThemeUtils.getColorPrimaryDarkRes()));

		password = findViewById(R.id.password);
		SharedPreferences prefs = Utils.getSharedPreferences();
		boolean isNumericPassword = prefs.getBoolean("isNumericPassword", false);
		// The stored isNumericPassword flag picks a numeric or text keyboard; both variants keep
		// the input masked.
		password.setInputType(isNumericPassword ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		password.requestFocus();

		forgotPasswordMessage = findViewById(R.id.forgotPasswordMessage);
		findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forgotPasswordMessage.setVisibility(forgotPasswordMessage.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		final ImageView showPasswordIcon = findViewById(R.id.showPasswordIcon);
		showPasswordIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null transformation means the text is currently shown in clear, so this branch
				// masks it again and dims the eye icon to half opacity.
				if(password.getTransformationMethod() == null){
					password.setTransformationMethod(new PasswordTransformationMethod());
					showPasswordIcon.setImageResource(R.drawable.eye);
					showPasswordIcon.setAlpha(0.5f);
				}else{
					password.setTransformationMethod(null);
					showPasswordIcon.setImageResource(R.drawable.eye_off);
					showPasswordIcon.setAlpha(1f);
				}
				// Moves the cursor back to the end after the display mode switches.
				password.setSelection(password.length());
			}
		});
	}

	@Override
	protected void onNegativeClick() {
		// Cancelling only notifies the listener; the dialog itself is left for the listener to
		// handle.
		listener.onUnlockCancelled(this);
	}

	@Override
	protected void onPositiveClick() {
		SharedPreferences prefs = Utils.getSharedPreferences();
		String passwordProtection = prefs.getString("passwordProtection", null);
		String masterPassword = prefs.getString("masterPassword", null);

		//Compatibility with old password
		if((masterPassword == null && password.getText().toString().equals(passwordProtection)) || (masterPassword != null && StrUtils.passwordMatches(password.getText().toString(), masterPassword))){
			TrackUtils.sendEvent("unlock_succesful");

			if(!dontHideKeyboardFix) Utils.hideKeyboard(activity, password);

			// Dismissed before the listener runs, so the listener sees the dialog already closed.
			dismiss();

			listener.onUnlockSuccesful();
		}else{
			// A failed attempt empties the field so the next try starts blank.
			password.getText().clear();
			TrackUtils.sendEvent("unlock_failed");

			DialogUtils.showMessage(activity, activity.getString(R.string.checkPassword), activity.getString(R.string.invalidPasswordMessage));
		}
	}

	private void showDialog(Activity activity, boolean dontHideKeyboardFix, OnActionListener onActionListener){
		this.activity = activity;
		this.listener = onActionListener;
		this.dontHideKeyboardFix = dontHideKeyboardFix;
		show();
	}

	public static UnlockDialog show(Activity activity, OnActionListener onActionListener){
		return show(activity, false, onActionListener);
	}

	public static UnlockDialog show(Activity activity, boolean dontHideKeyboardFix, OnActionListener onActionListener){
		SharedPreferences prefs = Utils.getSharedPreferences();
		String masterPassword = prefs.getString("masterPassword", null);
		String passwordProtection = prefs.getString("passwordProtection", null);

		//Compatibility with old password
		if(masterPassword == null && passwordProtection == null){
			DialogUtils.showMessage(activity, activity.getString(R.string.setThePassword), activity.getString(R.string.setThePasswordMsg));
			return null;
		}

		UnlockDialog dialog = new UnlockDialog(activity, ThemeUtils.getFullDialogTheme());
		dialog.showDialog(activity, dontHideKeyboardFix, onActionListener);
		return dialog;
	}

	void showKeyboard(){
		// Posts to the current thread's looper so the keyboard request runs after the current
		// message finishes; the null checks cover a call made before showDialog or onCreate have
		// set these fields.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if(activity != null && password != null){
					Utils.showKeyboard(activity, password);
				}
			}
		});
	}

	Activity getActivity(){
		return activity;
	}

	interface OnActionListener {
		void onUnlockSuccesful();
		void onUnlockCancelled(UnlockDialog dialog);
	}
}
