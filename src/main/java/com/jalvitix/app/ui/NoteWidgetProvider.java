/*
 * Renders each note widget in one of three states: a login prompt when no user is signed in, an
 * upgrade prompt when the user is not premium or the trial has ended, or the note list. The list
 * state is driven by per-widget preferences keyed with the widget id: the selected note key,
 * whether the widget was initialized and whether its sheet is locked. Rows come from
 * WidgetListService, and both updates and resize events call Utils.updateWidgetList for the
 * widget.
 */
package com.jalvitix.app.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Utils;

public class NoteWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Evaluated once per broadcast and shared by every widget id in it.
        boolean isPremium = Utils.isRealPremium(true) && !Utils.isRealTrialFinished();
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, isPremium, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void updateAppWidget(Context context, boolean isPremium, AppWidgetManager appWidgetManager, int appWidgetId) {
        // RemoteViews are built from scratch each time, so each branch sets every container's
        // visibility explicitly.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.list_view_widget);
        // Progress visibility follows the widgetProcessingAction preference; the premium branch
        // then forces it hidden.
        views.setViewVisibility(R.id.progressBarContainer, Utils.getSharedPreferences().getBoolean("widgetProcessingAction", false) ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.everythingDoneText, View.GONE);
        views.setViewVisibility(R.id.listProgressBackground, View.GONE);
        if (FirebaseUtils.getUid() == null) {
            views.setViewVisibility(R.id.listViewContainer, View.GONE);
            views.setViewVisibility(R.id.premiumContainer, View.GONE);
            views.setViewVisibility(R.id.loginContainer, View.VISIBLE);
            views.setOnClickPendingIntent(R.id.loginContainer, Utils.getPendingIntentActivity(context, "widgetOpenLogin", appWidgetId));
        } else {
            if (isPremium) {
                Intent intent = new Intent(context, WidgetListService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Puts the extras into the intent's data URI so intents for different widget ids
                // stay distinct; Intent equality ignores extras, so otherwise the system would
                // reuse one adapter.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                // API 16 and below use the older overload that also takes the widget id.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    views.setRemoteAdapter(appWidgetId, R.id.listViewWidget, intent);
                } else {
                    views.setRemoteAdapter(R.id.listViewWidget, intent);
                }

                // One template serves all list rows, as collection views require; each row adds
                // its own fill-in data.
                views.setPendingIntentTemplate(R.id.listViewWidget, Utils.getPendingIntentForWidgetList(context, getClass(), "widgetListItemClick"));

                views.setViewVisibility(R.id.premiumContainer, View.GONE);
                views.setViewVisibility(R.id.loginContainer, View.GONE);
                views.setViewVisibility(R.id.toolbarContainer, View.VISIBLE);
                views.setViewVisibility(R.id.listViewContainer, View.VISIBLE);
                // The list starts hidden and is shown below only when a note is selected and its
                // sheet is not locked.
                views.setViewVisibility(R.id.listViewWidget, View.GONE);
                views.setViewVisibility(R.id.fabContainer, View.GONE);
                views.setViewVisibility(R.id.progressBarContainer, View.GONE);

                SharedPreferences prefs = Utils.getSharedPreferences();

                views.setInt(R.id.toolbarContainer, "setBackgroundColor", ContextCompat.getColor(context, ThemeUtils.getColorPrimaryRes()));

                views.setInt(R.id.listViewWidget, "setBackgroundColor", ContextCompat.getColor(context, ThemeUtils.getMainBackgroundColorRes()));
                views.setViewPadding(R.id.listViewWidget, 0, 0, 0, 0);

                views.setInt(R.id.listViewContainer, "setBackgroundColor", ContextCompat.getColor(context, ThemeUtils.getMainBackgroundColorRes()));

                views.setInt(R.id.emptyStateIcon, "setColorFilter", ContextCompat.getColor(context, ThemeUtils.getTextColorRes()));

                // With no note selected, the message depends on whether this widget was
                // initialized before: a deleted-note notice if so, a setup prompt if not; tapping
                // opens NoteWidgetConfigActivity.
                if (prefs.getString("widgetNoteSelectedKey" + appWidgetId, null) == null) {
                    views.setViewVisibility(R.id.emptyStateContainer, View.VISIBLE);
                    if (prefs.getBoolean("widgetInitialized" + appWidgetId, false)) {
                        views.setTextViewText(R.id.emptyState, context.getString(R.string.widgetNoteDeleted));
                        views.setImageViewResource(R.id.emptyStateIcon, R.drawable.file_hidden);
                    } else {
                        views.setTextViewText(R.id.emptyState, context.getString(R.string.configureNoteWidget));
                        views.setImageViewResource(R.id.emptyStateIcon, R.drawable.widgets);
                    }
                    views.setTextColor(R.id.emptyState, ContextCompat.getColor(context, ThemeUtils.getTextColorHintRes()));
                    views.setOnClickPendingIntent(R.id.emptyStateContainer, Utils.getPendingIntentActivity(context, NoteWidgetConfigActivity.class, "widgetConfig", appWidgetId));
                } else {
                    views.setViewVisibility(R.id.emptyStateContainer, View.GONE);
                    // A locked sheet replaces the list with a tappable banner.
                    if (prefs.getBoolean("widgetNoteSelectedSheetLocked" + appWidgetId, false)) {
                        views.setViewVisibility(R.id.listViewWidget, View.GONE);
                        views.setInt(R.id.sheetLocked, "setBackgroundColor", ContextCompat.getColor(context, ThemeUtils.getColorPrimaryDarkRes()));
                        views.setViewVisibility(R.id.sheetLocked, View.VISIBLE);
                        views.setOnClickPendingIntent(R.id.sheetLocked, Utils.getPendingIntentActivity(context, "widgetNoteLockedOpenApp", appWidgetId));
                    } else {
                        views.setViewVisibility(R.id.listViewWidget, View.VISIBLE);
                        views.setViewVisibility(R.id.sheetLocked, View.GONE);
                    }
                }

                // Runs for every premium render, including the empty and locked states.
                Utils.updateWidgetList(context, appWidgetId);
            } else {
                views.setViewVisibility(R.id.listViewContainer, View.GONE);
                views.setViewVisibility(R.id.loginContainer, View.GONE);
                views.setViewVisibility(R.id.premiumContainer, View.VISIBLE);
                views.setOnClickPendingIntent(R.id.premiumContainer, Utils.getPendingIntentActivity(context, "widgetOpenPremium", appWidgetId));
            }
        }

        // Applies the full RemoteViews, replacing whatever the widget showed before.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // The base call dispatches standard widget broadcasts to onUpdate and the other callbacks;
        // every intent, row taps included, then also goes to the shared list-click handler with
        // the note widget's preference key, layout and event names.
        Utils.handleWidgetItemListClick(context, intent, "widgetNoteSelectedSheetKey",
                R.layout.list_view_widget, "note_widget_edit_note_open", "note_widget_note_check");
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A size change refreshes the list for that widget without rebuilding its RemoteViews
        // here.
        Utils.updateWidgetList(context, appWidgetId);
    }
}
