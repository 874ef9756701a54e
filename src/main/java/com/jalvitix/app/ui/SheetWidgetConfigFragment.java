/*
 * Lets the user pick a sheet for a home screen sheet widget. The choice is saved in shared
 * preferences under the widget's id, the widget is refreshed, and the activity finishes with
 * RESULT_OK.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.jalvitix.app.R;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

public class SheetWidgetConfigFragment extends AbstractWidgetConfigFragment
        implements SheetsDialog.OnSheetSelected {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isFromWidget()) {
            TrackUtils.sendEvent("sheet_widget_config_open");
        }
    }

    @Override
    public void onSheetSelected(Sheet sheet, String key, boolean isNewSheet, boolean confirmPassword) {
        // Choosing to create a new sheet is ignored; only an existing sheet completes the
        // configuration.
        if (!isNewSheet) {
            if (!isFromWidget()) {
                TrackUtils.sendEvent("sheet_widget_added");
            }

            int appWidgetId = getAppWidgetId();
            SharedPreferences.Editor editor = Utils.getSharedPreferences().edit();
            // Each key ends with the widget id, so widget 7 gets widgetSheetSelectedKey7.
            // SheetWidgetProvider reads the same keys and uses widgetInitialized to tell a
            // configured widget from a new one.
            editor.putBoolean("widgetInitialized" + appWidgetId, true);
            editor.putString("widgetSheetSelectedKey" + appWidgetId, key);
            editor.putString("widgetSheetSelectedName" + appWidgetId, sheet.getName());
            editor.putString("widgetSheetSelectedIcon" + appWidgetId, sheet.getIcon());
            editor.putBoolean("widgetSheetSelectedLocked" + appWidgetId, sheet.isLocked());
            editor.apply();

            Utils.updateWidget(getActivity(), SheetWidgetProvider.class, appWidgetId);
            Utils.updateWidgetList(getActivity(), appWidgetId);

            // A widget configuration activity returns RESULT_OK with EXTRA_APPWIDGET_ID so that
            // the launcher keeps the widget.
            Intent result = new Intent();
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            getActivity().setResult(Activity.RESULT_OK, result);
            Utils.finishSingleInstanceActivity(getActivity());
        }
    }

    @Override
    protected String getButtonText() {
        return getString(R.string.sheetWidgetConfigTitle);
    }
}
