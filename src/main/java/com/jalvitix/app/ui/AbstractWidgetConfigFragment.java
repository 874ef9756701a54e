/*
 * Lets the user choose which sheet an app widget shows, and allows that only to logged-in premium
 * users. The fragment reads the widget id from the launching intent and preselects a sheet from
 * preferences or from the first sheet stored in Firebase. It then turns sheetSelectedText into a
 * button that opens SheetsDialogFragment. The login, premium and trial-expiry checks show one
 * message dialog, guarded by exitDialogShowed, and finish the activity when it is dismissed.
 * Subclasses supply only the button label.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Utils;

public abstract class AbstractWidgetConfigFragment extends Fragment implements SheetsDialog.OnSheetSelected {
    private TextView sheetSelectedText;
    private String selectedSheetKey;
    private int appWidgetId;
    /**
     * Set when the first exit message appears; it blocks further messages and the sheet loading in
     * onViewCreated.
     */
    private boolean exitDialogShowed;
    private SheetsDialogFragment sheetsDialogFragment;
    /**
     * True when the launching intent carried widgetActionExtra; updateButton then opens the sheet
     * dialog by itself once a sheet has loaded.
     */
    private boolean isFromWidget;

    protected abstract String getButtonText();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance keeps fields such as exitDialogShowed and sheetsDialogFragment
        // across configuration changes.
        setRetainInstance(true);
        Utils.handleTrialDialogs(new Utils.TrialDialogListener() {
            @Override
            public void onTrialExpired() {
                // Closes an open sheet picker first, so only the expiry message remains on screen.
                if (sheetsDialogFragment != null) {
                    sheetsDialogFragment.dismiss();
                }
                SharedPreferences.Editor editor = Utils.getSharedPreferences().edit();
                editor.putBoolean("premiumFinishedShowed", true);
                editor.apply();
                showDialogAndFinishActivity(getString(R.string.premiumFinished), getString(R.string.premiumFinishedMsgWithoutFreeMinutes));
            }

            @Override
            public void onTrialStarted(Long freeMillis) {

            }
        });
        return inflater.inflate(R.layout.fragment_widget_config, container, false);
    }

    /**
     * Redraws both widget kinds and their lists; showDialogAndFinishActivity calls this each time
     * it shows an exit message.
     */
    private void updateWidgets() {
        Utils.updateWidget(getActivity(), NoteWidgetProvider.class);
        Utils.updateWidget(getActivity(), SheetWidgetProvider.class);
        Utils.updateWidgetLists(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initializeAppWidget();
        String extra = getActivity().getIntent().getStringExtra("widgetActionExtra");
        if (extra != null && !exitDialogShowed) {
            // The extra is removed after it is read, so a later read of the same intent does not
            // treat the launch as coming from the widget again.
            getActivity().getIntent().removeExtra("widgetActionExtra");
            isFromWidget = true;
        }
        Utils.hideWidgetsLoading(getActivity());
        // Sheet loading runs only when no exit message is pending; showLoginOrPremiumMsgIfApply
        // returns true when it has just shown one.
        if (!exitDialogShowed && !showLoginOrPremiumMsgIfApply()) {
            sheetSelectedText = view.findViewById(R.id.sheetSelectedText);
            SharedPreferences sp = Utils.getSharedPreferences();
            // Lookup order: first the sheet saved for this widget id (for id 42 the key is
            // widgetSheetSelectedKey42), then the app-wide selected sheet, and failing both the
            // first sheet in Firebase.
            selectedSheetKey = sp.getString("widgetSheetSelectedKey" + appWidgetId, null);
            if (selectedSheetKey == null) {
                selectedSheetKey = sp.getString("sheetSelectedKey", null);
            }
            if (selectedSheetKey != null) {
                FirebaseUtils.getRef().child("user_sheets").child(FirebaseUtils.getUid()).child(selectedSheetKey).addListenerForSingleValueEvent(new DefaultValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Sheet sheet = dataSnapshot.getValue(Sheet.class);
                        if (sheet != null) {
                            updateButton(sheet);
                        }
                    }
                });
            } else {
                FirebaseUtils.getRef().child("user_sheets").child(FirebaseUtils.getUid()).addListenerForSingleValueEvent(new DefaultValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Takes the first child that parses into a Sheet. selectedSheetKey is
                        // assigned on every pass, so after the loop it holds that sheet's key, or
                        // the last child's key if none parsed.
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            Sheet sheet = ds.getValue(Sheet.class);
                            selectedSheetKey = ds.getKey();
                            if (sheet != null) {
                                updateButton(sheet);
                                break;
                            }
                        }
                    }
                });
            }
        }
    }

    private void updateButton(final Sheet sheet) {
        // The Firebase callback can arrive after the fragment is detached; this check keeps it
        // from touching views or the context then.
        if (getActivity() != null && isAdded()) {
            sheetSelectedText.setText(getButtonText());
            sheetSelectedText.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getColorPrimaryDarkRes()));
            sheetSelectedText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The returned fragment is kept so that trial expiry can dismiss it and the
                    // auto-open check below can see that it exists.
                    sheetsDialogFragment = SheetsDialogFragment.show(sheet, selectedSheetKey, false, appWidgetId, getChildFragmentManager());
                }
            });
            // Auto-opens the picker once per widget launch; the null check stops a second open
            // when the button is set up again.
            if (isFromWidget && sheetsDialogFragment == null) {
                sheetSelectedText.performClick();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on every resume, so logging out or losing premium while away ends the screen
        // on return.
        showLoginOrPremiumMsgIfApply();
    }

    private boolean showLoginOrPremiumMsgIfApply() {
        // Login is checked first, so a logged-out user sees only the login message, even when also
        // not premium.
        if (FirebaseUtils.getUid() == null) {
            return showDialogAndFinishActivity(getString(R.string.login), getString(R.string.loginWidgetMsg));
        } else if (!Utils.isPremium()) {
            return showDialogAndFinishActivity(getString(R.string.jalviTixPremium), getString(R.string.premiumNeededWidgetCfgMsg));
        }
        return false;
    }

    /**
     * Returns true only when this call shows the dialog. Once a message has been shown, later
     * calls return false and show nothing.
     */
    private boolean showDialogAndFinishActivity(String title, String msg) {
        if (!exitDialogShowed) {
            exitDialogShowed = true;
            DialogUtils.showMessage(getActivity(), title, msg).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    Utils.finishSingleInstanceActivity(getActivity());
                }
            });
            updateWidgets();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records RESULT_CANCELED with the widget id before anything else, so leaving before a sheet
     * is chosen reports a cancelled configuration to the widget host. Without a valid id in the
     * extras the activity is finished straight away.
     */
    private void initializeAppWidget() {
        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            getActivity().setResult(Activity.RESULT_CANCELED, resultValue);
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Utils.finishSingleInstanceActivity(getActivity());
        }
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public boolean isFromWidget() {
        return isFromWidget;
    }

    @Override
    public void onDestroy() {
        // Dismisses the child sheet dialog so it does not outlive this fragment.
        SheetsDialogFragment.dismissDialog(getChildFragmentManager());
        super.onDestroy();
    }
}
