/*
 * Builds the RemoteViews for each sheet widget instance and pushes them to the AppWidgetManager. A
 * widget shows one of three states: a login panel when no user is signed in, a premium panel when
 * premium is not active, and otherwise the sheet view. In the sheet view, the per-widget
 * preferences written by SheetWidgetConfigFragment choose between the toolbar with the list, the
 * locked panel and a placeholder. Clicks become pending intents tagged with an action name and the
 * widget id, and every received broadcast is also passed to the shared list click handler.
 */
package com.jalvitix.app.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Utils;

public class SheetWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Premium state is read once for all widgets in this update: it needs real premium and a
        // trial that hasn't finished.
        boolean premiumEnabled = Utils.isRealPremium(true) && !Utils.isRealTrialFinished();
        for (int appWidgetId : appWidgetIds) {
            // Get the layout for the App Widget
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sheet_view_widget);

            // The progress bar follows the shared "widgetProcessingAction" flag.
            boolean processingAction = Utils.getSharedPreferences().getBoolean("widgetProcessingAction", false);
            views.setViewVisibility(R.id.progressBarContainer,
                    processingAction ? View.VISIBLE : View.GONE);
            // Every rebuild starts with the completion text and the list progress background
            // hidden.
            views.setViewVisibility(R.id.everythingDoneText, View.GONE);
            views.setViewVisibility(R.id.listProgressBackground, View.GONE);
            // The signed-out state hides every other panel and sends a tap on the login panel to
            // the widgetOpenLogin action.
            if (FirebaseUtils.getUid() == null) {
                views.setViewVisibility(R.id.sheetDeletedContainer, View.GONE);
                views.setViewVisibility(R.id.toolbarContainer, View.GONE);
                views.setViewVisibility(R.id.listViewContainer, View.GONE);
                views.setViewVisibility(R.id.sheetLocked, View.GONE);
                views.setViewVisibility(R.id.premiumContainer, View.GONE);
                views.setViewVisibility(R.id.loginContainer, View.VISIBLE);
                views.setOnClickPendingIntent(R.id.loginContainer,
                        Utils.getPendingIntentActivity(context, "widgetOpenLogin", appWidgetId));
            } else if (premiumEnabled) {
                // Set up the intent that starts the WidgetListService, which will
                // provide the views for this collection.
                Intent intent = new Intent(context, WidgetListService.class);
                // Add the app widget ID to the intent extras.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Intent.filterEquals ignores extras, so the widget id is also encoded into the
                // data URI; without it, the list intents of different widgets would compare equal.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                // Up to Jelly Bean (API 16) the overload that takes the widget id is used; later
                // versions use the one without it.
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    views.setRemoteAdapter(appWidgetId, R.id.listViewWidget, intent);
                } else {
                    views.setRemoteAdapter(R.id.listViewWidget, intent);
                }
                // One template serves all list rows; Utils.getPendingIntentForWidgetList builds it
                // from this provider's class and the widgetListItemClick action.
                views.setPendingIntentTemplate(R.id.listViewWidget,
                        Utils.getPendingIntentForWidgetList(context, this.getClass(), "widgetListItemClick"));
                views.setViewVisibility(R.id.premiumContainer, View.GONE);
                views.setViewVisibility(R.id.loginContainer, View.GONE);
                views.setViewVisibility(R.id.toolbarContainer, View.VISIBLE);
                views.setViewVisibility(R.id.listViewContainer, View.VISIBLE);
                // The list stays hidden until a selected, unlocked sheet is found further down.
                views.setViewVisibility(R.id.listViewWidget, View.GONE);
                views.setViewVisibility(R.id.sheetDeletedContainer, View.GONE);
                views.setViewVisibility(R.id.fabContainer, View.VISIBLE);
                views.setViewVisibility(R.id.progressBarContainer, processingAction ? View.VISIBLE : View.GONE);

                // Theme colors are resolved on every rebuild and applied through RemoteViews calls
                // that name the view's method, because widget views can't be touched directly.
                int primaryColor = ContextCompat.getColor(context, ThemeUtils.getColorPrimaryRes());
                int textColor = ContextCompat.getColor(context, ThemeUtils.getTextColorRes());
                int hintColor = ContextCompat.getColor(context, ThemeUtils.getTextColorHintRes());
                int mainBackgroundColor = ContextCompat.getColor(context, ThemeUtils.getMainBackgroundColorRes());
                views.setInt(R.id.toolbarContainer, "setBackgroundColor", primaryColor);
                views.setInt(R.id.listViewWidget, "setBackgroundColor", mainBackgroundColor);
                views.setInt(R.id.listViewContainer, "setBackgroundColor", mainBackgroundColor);
                views.setInt(R.id.sheetDeletedContainer, "setBackgroundColor", mainBackgroundColor);
                views.setInt(R.id.fabAddNewBg, "setColorFilter", primaryColor);
                views.setInt(R.id.emptyStateIcon, "setColorFilter", textColor);
                views.setTextColor(R.id.emptyState, hintColor);
                views.setInt(R.id.sheetDeletedIcon, "setColorFilter", textColor);
                views.setTextColor(R.id.sheetDeleted, hintColor);

                // Toolbar actions
                views.setOnClickPendingIntent(R.id.sheetSelectedContainer,
                        Utils.getPendingIntentActivity(context, SheetWidgetConfigActivity.class, "widgetConfig", appWidgetId));
                views.setOnClickPendingIntent(R.id.openAppIcon,
                        Utils.getPendingIntentActivity(context, "widgetSheetOpenApp", appWidgetId));

                // Fab
                views.setOnClickPendingIntent(R.id.fabContainer,
                        Utils.getPendingIntentActivity(context, "widgetSheetFabAddNew", appWidgetId));

                // Locked sheet
                views.setOnClickPendingIntent(R.id.sheetLocked,
                        Utils.getPendingIntentActivity(context, "widgetSheetLockedOpenApp", appWidgetId));

                // Name, icon and locked flag come from the keys that SheetWidgetConfigFragment
                // wrote for this widget id.
                SharedPreferences preferences = Utils.getSharedPreferences();
                String sheetName = preferences.getString("widgetSheetSelectedName" + appWidgetId, null);
                String sheetIcon = preferences.getString("widgetSheetSelectedIcon" + appWidgetId, null);
                boolean sheetLocked = preferences.getBoolean("widgetSheetSelectedLocked" + appWidgetId, false);

                // A stored name means a sheet is configured; its name and icon fill the toolbar,
                // and Utils.getIconImageRes picks the image from the icon and the locked flag.
                if (sheetName != null) {
                    views.setTextViewText(R.id.sheetSelectedText, sheetName);
                    views.setTextColor(R.id.sheetSelectedText, ContextCompat.getColor(context, R.color.white));
                    views.setImageViewResource(R.id.sheetSelectedIcon, Utils.getIconImageRes(sheetIcon, sheetLocked));

                    // A locked sheet hides the list and the fab and shows the locked panel on the
                    // dark primary color.
                    if (sheetLocked) {
                        views.setViewVisibility(R.id.listViewWidget, View.GONE);
                        views.setViewVisibility(R.id.fabContainer, View.GONE);
                        views.setInt(R.id.sheetLocked, "setBackgroundColor",
                                ContextCompat.getColor(context, ThemeUtils.getColorPrimaryDarkRes()));
                        views.setViewVisibility(R.id.sheetLocked, View.VISIBLE);
                    } else {
                        // List and fab are shown only for unlocked sheets
                        views.setViewVisibility(R.id.listViewWidget, View.VISIBLE);
                        views.setViewVisibility(R.id.fabContainer, View.VISIBLE);
                        views.setViewVisibility(R.id.sheetLocked, View.GONE);
                    }
                } else {
                    // With no stored name, the toolbar and list are hidden and a placeholder panel
                    // is shown instead.
                    views.setViewVisibility(R.id.toolbarContainer, View.GONE);
                    views.setViewVisibility(R.id.listViewContainer, View.GONE);
                    views.setViewVisibility(R.id.sheetLocked, View.GONE);
                    views.setViewVisibility(R.id.loginContainer, View.GONE);
                    views.setViewVisibility(R.id.premiumContainer, View.GONE);
                    // widgetInitialized tells a widget configured before, which gets the
                    // deleted-sheet message, from one never configured, which gets the configure
                    // prompt.
                    if (preferences.getBoolean("widgetInitialized" + appWidgetId, false)) {
                        views.setTextViewText(R.id.sheetDeleted, context.getString(R.string.widgetSheetDeleted));
                        views.setImageViewResource(R.id.sheetDeletedIcon, R.drawable.file_hidden);
                    } else {
                        views.setTextViewText(R.id.sheetDeleted, context.getString(R.string.configureSheetWidget));
                        views.setImageViewResource(R.id.sheetDeletedIcon, R.drawable.widgets);
                    }
                    views.setViewVisibility(R.id.sheetDeletedContainer, View.VISIBLE);

                    // Handle the click action in order to open the config activity
                    views.setOnClickPendingIntent(R.id.sheetDeletedContainer,
                            Utils.getPendingIntentActivity(context, SheetWidgetConfigActivity.class, "widgetConfig", appWidgetId));
                }

                // The list data is refreshed after the views are set, for every premium widget,
                // configured or not.
                Utils.updateWidgetList(context, appWidgetId);
            } else {
                // Signed in without active premium, only the premium panel shows, and tapping it
                // sends the widgetOpenPremium action.
                views.setViewVisibility(R.id.toolbarContainer, View.GONE);
                views.setViewVisibility(R.id.listViewContainer, View.GONE);
                views.setViewVisibility(R.id.sheetLocked, View.GONE);
                views.setViewVisibility(R.id.loginContainer, View.GONE);
                views.setViewVisibility(R.id.sheetDeletedContainer, View.GONE);
                views.setViewVisibility(R.id.premiumContainer, View.VISIBLE);

                views.setOnClickPendingIntent(R.id.premiumContainer,
                        Utils.getPendingIntentActivity(context, "widgetOpenPremium", appWidgetId));
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Every broadcast, widget updates included, goes through the base dispatch first and is
        // then passed to the shared list click handler with this widget's preference key, layout
        // and tracking event names.
        super.onReceive(context, intent);

        Utils.handleWidgetItemListClick(context, intent, "widgetSheetSelectedKey",
                R.layout.sheet_view_widget, "sheet_widget_edit_note_open",
                "sheet_widget_note_check");
    }
}
