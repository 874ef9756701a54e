/*
 * Supplies the rows of a home-screen widget list, either a single selected note or every note of a
 * selected sheet, read from Firebase. The widget's selection is read from preferences keyed by the
 * widget id, both at construction and again on each onDataSetChanged. onDataSetChanged works in
 * two passes guarded by updating: the first pass shows the progress state and starts a one-shot
 * Firebase read, whose callback refills listItemList and calls notifyAppWidgetViewDataChanged,
 * which makes the host call onDataSetChanged again. The second pass clears updating and sets the
 * list, progress bar and completion text; while updating is true getViewAt returns null. The
 * shared preference widgetProcessingAction marks a load in progress between these passes.
 */
package com.jalvitix.app.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Note;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.Theme;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Utils;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class WidgetListProvider implements RemoteViewsService.RemoteViewsFactory {

	private Context context;
	/**
	 * Non-null means the widget shows one note; null means it shows a whole sheet.
	 */
	private String selectedNoteKey;
	/**
	 * In note mode this is the sheet holding the selected note; in sheet mode it is the selected
	 * sheet.
	 */
	private String selectedSheetKey;
	private int appWidgetId;
	/**
	 * List size just before the last sheet reload, compared afterwards to decide whether to scroll
	 * to the end.
	 */
	private int previousLength;

	/**
	 * Handler on a dedicated background thread, used for the delayed scroll; its looper is quit in
	 * onDestroy.
	 */
	private final Handler sWorkerQueue;

	/**
	 * True from the moment a Firebase read starts until the following onDataSetChanged pass
	 * finishes it.
	 */
	private boolean updating;

	private ArrayList<Note> listItemList = new ArrayList<>();

	private final DatabaseReference firebase = FirebaseUtils.getRef();

	WidgetListProvider(Context context, Intent intent) {
		this.context = context;
		this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		SharedPreferences prefs = Utils.getSharedPreferences();

		selectedNoteKey = prefs.getString("widgetNoteSelectedKey" + appWidgetId, null);
		if(selectedNoteKey != null){
			selectedSheetKey = prefs.getString("widgetNoteSelectedSheetKey" + appWidgetId, null);
		}else{
			selectedSheetKey = prefs.getString("widgetSheetSelectedKey" + appWidgetId, null);
		}

		HandlerThread sWorkerThread = new HandlerThread("MyWidgetProvider-worker");
		sWorkerThread.start();
		sWorkerQueue = new Handler(sWorkerThread.getLooper());
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onDestroy() {
		sWorkerQueue.getLooper().quitSafely();
	}

	@Override
	public int getCount() {
		return listItemList.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		//Nothing to show while updating or when the position is out of range
		if(updating || position + 1 > listItemList.size()) return null;

		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.note_view_widget);

		Note item;
		// A failed lookup is reported to Crashlytics with the position and list size, and the row
		// is skipped instead of crashing the widget.
		try{
			item = listItemList.get(position);
		}catch(Exception e){
			FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("WidgetListProvider.getViewAt: " + e.getMessage() + " (position: " + position + ", size: " + listItemList.size() + ")"));
			return null;
		}

		// All four text views are hidden first so that only the one matching the note's alignment
		// is shown and filled.
		int id = R.id.text;
		rv.setViewVisibility(R.id.text, View.GONE);
		rv.setViewVisibility(R.id.textLeft, View.GONE);
		rv.setViewVisibility(R.id.textCenter, View.GONE);
		rv.setViewVisibility(R.id.textRight, View.GONE);

		if(item.getAlign() == null){
			id = R.id.text;
			rv.setViewVisibility(R.id.text, View.VISIBLE);
		}else if(item.getAlign().equals("left")){
			id = R.id.textLeft;
			rv.setViewVisibility(R.id.textLeft, View.VISIBLE);
		}else if(item.getAlign().equals("center")){
			id = R.id.textCenter;
			rv.setViewVisibility(R.id.textCenter, View.VISIBLE);
		}else if(item.getAlign().equals("right")){
			id = R.id.textRight;
			rv.setViewVisibility(R.id.textRight, View.VISIBLE);
		}

		int linkColorInt = ContextCompat.getColor(context, ThemeUtils.getColorPrimaryRes());
		// Expanded notes show all lines; collapsed notes are cut to four lines with a
		// theme-matched gradient overlay.
		if(item.isExpanded()){
			rv.setInt(id, "setMaxLines", Integer.MAX_VALUE);
			rv.setViewVisibility(R.id.gradientView, View.GONE);
		}else{
			rv.setInt(id, "setMaxLines", 4);
			rv.setViewVisibility(R.id.gradientView, View.VISIBLE);
			rv.setInt(R.id.gradientView, "setBackgroundResource", Theme.getTheme().isDark() ? R.drawable.see_more_bg_gradient_dark : R.drawable.see_more_bg_gradient);
		}
		// Checked notes get a faded link color using the highlight alpha.
		rv.setInt(id, "setLinkTextColor", item.isChecked() ? ColorUtils.setAlphaComponent(linkColorInt, StrUtils.getHighLightAlpha()) : linkColorInt);

		rv.setTextViewText(id, StrUtils.applyBackgroundAlpha(new SpannableString(StrUtils.fromHtml(item.getText())), item.isChecked()));
		int colorHintInt = ContextCompat.getColor(context, ThemeUtils.getTextColorHintRes());
		int textColorInt = ContextCompat.getColor(MyApplication.getAppContext(), ThemeUtils.getTextColorRes());
		rv.setTextColor(id, item.isChecked() ? colorHintInt : textColorInt);
		rv.setInt(R.id.container, "setBackgroundColor", ContextCompat.getColor(context, ThemeUtils.getMainBackgroundColorRes()));

		// A color of 0 means the note has none, so the theme's default note color is used; alpha
		// 102 gives about 40% opacity for checked notes and 204 about 80% otherwise.
		int color = item.getColor() == 0 ? ContextCompat.getColor(context, ThemeUtils.getDefaultNoteColorRes()) : item.getColor();
		rv.setInt(R.id.noteColor, "setBackgroundColor", ColorUtils.setAlphaComponent(color, item.isChecked() ? 102 : 204));

		rv.setViewVisibility(R.id.checkedIcon, View.VISIBLE);
		rv.setImageViewResource(R.id.checkedIcon, ThemeUtils.getCheckboxResWidget(item.isChecked()));

		// Sheet mode shows separators between rows. Note mode stretches the text to the widget's
		// maximum height, converted from dp to pixels (for example 200 dp at density 2 gives 400
		// px), and hides the check icon when the minimum width fits only one cell.
		if(selectedNoteKey == null) {
			rv.setViewVisibility(R.id.noteSeparator, View.VISIBLE);
		}else{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
			int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, Resources.getSystem().getDisplayMetrics());
			rv.setInt(id, "setMinHeight", height);
			boolean hideCheck = Utils.getCellsForSize(width) == 1;
			rv.setViewVisibility(R.id.checkedIcon, hideCheck ? View.GONE : View.VISIBLE);
		}

		if(item.hasReminder()){
			rv.setViewVisibility(R.id.reminderContainer, View.VISIBLE);
			rv.setImageViewResource(R.id.reminderIcon, Theme.getTheme().isDark() ? R.drawable.bell : R.drawable.bell_white);

			// Reminders still more than a minute away, or repeating ones, use the primary color
			// (faded for checked notes); past ones fall back to the hint and reminder icon colors.
			if(item.getReminder().getTime() - DateUtils.MINUTE_IN_MILLIS > Utils.getTime() || item.getReminder().hasRepeat()){
				int primaryColorInt = ContextCompat.getColor(context, ThemeUtils.getColorPrimaryRes());
				if(item.isChecked()) primaryColorInt = ColorUtils.setAlphaComponent(primaryColorInt, 102);
				rv.setTextColor(R.id.reminderText, primaryColorInt);
				rv.setInt(R.id.reminderIcon, "setColorFilter", primaryColorInt);
			}else{
				rv.setTextColor(R.id.reminderText, colorHintInt);
				rv.setInt(R.id.reminderIcon, "setColorFilter", ContextCompat.getColor(context, ThemeUtils.getReminderIconColorRes()));
			}

			// Repeating reminders show the time with their repeat days; others show a full date
			// and time.
			if(StrUtils.isNotEmpty(item.getReminder().getRepeat())){
				String repeatString = Utils.getTimeWithRepeatDaysString(item.getReminder().getTime(), item.getReminder().getRepeat());
				rv.setTextViewText(R.id.reminderText, repeatString);
			}else{
				rv.setTextViewText(R.id.reminderText, Utils.getDateTimeString(item.getReminder().getTime()));
			}
		}else{
			rv.setViewVisibility(R.id.reminderContainer, View.GONE);
		}

		// Fill-in intents are merged into the widget's click template; tapping the row sends the
		// note key.
		Intent intent = new Intent();
		intent.putExtra("widgetNoteInfo", item.getKey());
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		rv.setOnClickFillInIntent(R.id.noteContainer, intent);

		Intent intentCheck = new Intent();
		// The suffix is the new checked state: a checked note with key k sends k + "0", an
		// unchecked one k + "1".
		intentCheck.putExtra("widgetNoteCheck", item.getKey() + (item.isChecked() ? "0" : "1"));
		intentCheck.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		rv.setOnClickFillInIntent(R.id.checkedIcon, intentCheck);

		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Placeholder row shown by the host before getViewAt returns: empty text, progress
		// visible, everything else hidden.
		final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.note_view_widget);
		rv.setTextColor(R.id.text, ContextCompat.getColor(MyApplication.getAppContext(), ThemeUtils.getTextColorRes()));
		rv.setInt(R.id.text, "setLinkTextColor", ContextCompat.getColor(context, ThemeUtils.getColorPrimaryRes()));
		rv.setTextViewText(R.id.text, "");
		rv.setViewVisibility(R.id.text, View.VISIBLE);
		rv.setViewVisibility(R.id.textLeft, View.GONE);
		rv.setViewVisibility(R.id.textCenter, View.GONE);
		rv.setViewVisibility(R.id.textRight, View.GONE);
		rv.setViewVisibility(R.id.gradientView, View.GONE);
		rv.setInt(R.id.noteColor, "setBackgroundColor", Color.TRANSPARENT);
		rv.setInt(R.id.container, "setBackgroundColor", ContextCompat.getColor(context, ThemeUtils.getMainBackgroundColorRes()));
		rv.setViewVisibility(R.id.noteSeparator, View.GONE);
		rv.setViewVisibility(R.id.checkedIcon, View.GONE);
		rv.setViewVisibility(R.id.reminderContainer, View.GONE);
		rv.setViewVisibility(R.id.progressBarContainer, View.VISIBLE);
		return rv;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Ids are the row positions, which the host is told are stable.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onDataSetChanged() {
		// Only real premium users whose trial is not finished get the list; anyone else has the
		// processing flag cleared and both widget types refreshed.
		if(Utils.isRealPremium(true) && !Utils.isRealTrialFinished()) {
			final SharedPreferences prefs = Utils.getSharedPreferences();
			// Kept to tell whether the preferences now point to a different sheet.
			final String previousKey = selectedSheetKey;

			selectedNoteKey = prefs.getString("widgetNoteSelectedKey" + appWidgetId, null);
			if(selectedNoteKey != null){
				selectedSheetKey = prefs.getString("widgetNoteSelectedSheetKey" + appWidgetId, null);
			}else{
				selectedSheetKey = prefs.getString("widgetSheetSelectedKey" + appWidgetId, null);
			}
			// A switch clears the old rows and raises widgetProcessingAction so the progress state
			// stays up until the new read finishes.
			final boolean isSwitchingSheets = selectedSheetKey != null && !selectedSheetKey.equals(previousKey);

			if(isSwitchingSheets) {
				listItemList.clear();

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("widgetProcessingAction", true);
				editor.apply();
			}

			if (selectedSheetKey != null) {
				final RemoteViews rv;
				if (selectedNoteKey != null) {
					rv = new RemoteViews(context.getPackageName(), R.layout.list_view_widget);
				} else {
					rv = new RemoteViews(context.getPackageName(), R.layout.sheet_view_widget);
				}

				// Progress shows while a load is flagged, while a read is about to start (not yet
				// updating), or during a sheet switch; the empty state shows only when the list is
				// empty and no progress is shown.
				boolean isProcessingAction = Utils.getSharedPreferences().getBoolean("widgetProcessingAction", false) || !updating || isSwitchingSheets;
				rv.setViewVisibility(R.id.progressBarContainer, isProcessingAction ? View.VISIBLE : View.GONE);
				rv.setViewVisibility(R.id.emptyStateContainer, listItemList.isEmpty() && !isProcessingAction ? View.VISIBLE : View.GONE);
				boolean hideList = listItemList.isEmpty() || updating;
				rv.setViewVisibility(R.id.listViewWidget, (hideList ? View.GONE : View.VISIBLE));
				if (hideList) {
					rv.setViewVisibility(R.id.everythingDoneText, View.GONE);
					rv.setViewVisibility(R.id.listProgressBackground, View.GONE);
				}
				AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, rv);
			}

			boolean sortNotesAbove = prefs.getBoolean("sort_notes_above", true);

			// A read starts only when none is pending, so repeated calls during a load do not
			// stack Firebase listeners.
			if (selectedSheetKey != null && !updating) {
				updating = true;

				if (selectedNoteKey != null) {
					// Reads sheet_notes/sheet/note once; the list becomes that one note, or stays
					// empty if nothing is stored there.
					firebase.child("sheet_notes").child(selectedSheetKey).child(selectedNoteKey).addListenerForSingleValueEvent(new DefaultValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							listItemList.clear();

							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("widgetProcessingAction", false);
							editor.apply();

							Note object = dataSnapshot.getValue(Note.class);

							if (object != null) {
								object.setKey(dataSnapshot.getKey());
								listItemList.add(object);
							}

							// Triggers the second onDataSetChanged pass.
							AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(new int[]{appWidgetId}, R.id.listViewWidget);
						}
					});
				} else {
					DefaultValueEventListener valueEventListener = new DefaultValueEventListener() {
						@Override
						public void onDataChange(DataSnapshot dataSnapshot) {
							// Recorded before clearing so the second pass can compare the old and
							// new counts.
							previousLength = listItemList.size();

							listItemList.clear();

							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("widgetProcessingAction", false);
							editor.apply();

							// A locked sheet leaves the list empty.
							if(!prefs.getBoolean("widgetSheetSelectedLocked" + appWidgetId, false)) {
								for (final DataSnapshot objectSnapshot : dataSnapshot.getChildren()) {
									Note object = objectSnapshot.getValue(Note.class);
									if (object != null) {
										object.setKey(objectSnapshot.getKey());
										// Inserting at index 0 reverses the query order: results
										// A, B, C become C, B, A.
										if (sortNotesAbove) {
											listItemList.add(0, object);
										} else {
											listItemList.add(object);
										}
									}
								}
							}

							AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(new int[]{appWidgetId}, R.id.listViewWidget);
						}
					};
					getQueryBySortKey(sortNotesAbove).addListenerForSingleValueEvent(valueEventListener);
				}
			} else if (updating) {
				updating = false;

				final RemoteViews rv = new RemoteViews(context.getPackageName(), selectedNoteKey == null ? R.layout.sheet_view_widget : R.layout.list_view_widget);

				// The progress indicator is only hidden once the read callback has cleared the
				// processing flag.
				if (!prefs.getBoolean("widgetProcessingAction", false)) {
					rv.setViewVisibility(R.id.progressBarContainer, View.GONE);
				}

				// The bar shows the unchecked share, with the view picked by theme: 3 of 4 checked
				// gives 75, so the bar is filled to 25 of 100.
				int percentage = getListProgressPercentage();
				if (percentage > 0) {
					rv.setViewVisibility(R.id.listProgressBackground, View.VISIBLE);
					rv.setInt(R.id.listProgressBackground, "setBackgroundColor", ContextCompat.getColor(context, ThemeUtils.getColorPrimaryRes()));
					boolean darkTheme = Theme.getTheme().isDark();
					rv.setViewVisibility(darkTheme ? R.id.listProgress : R.id.listProgressDark, View.GONE);
					rv.setViewVisibility(darkTheme ? R.id.listProgressDark : R.id.listProgress, View.VISIBLE);
					rv.setProgressBar(darkTheme ? R.id.listProgressDark : R.id.listProgress, 100, 100 - percentage, false);
				} else {
					rv.setViewVisibility(R.id.listProgressBackground, View.GONE);
				}

				// Every note checked shows the completion text over a gradient matching the theme.
				if (percentage == 100) {
					rv.setViewVisibility(R.id.everythingDoneText, View.VISIBLE);
					rv.setTextColor(R.id.everythingDoneText, ContextCompat.getColor(context, ThemeUtils.getColorPrimaryRes()));
					rv.setInt(R.id.everythingDoneText, "setBackgroundResource", Theme.getTheme().isDark() ? R.drawable.see_more_bg_gradient_dark : R.drawable.see_more_bg_gradient);
				} else {
					rv.setViewVisibility(R.id.everythingDoneText, View.GONE);
				}

				boolean hideList = listItemList.isEmpty() || selectedSheetKey == null;

				rv.setViewVisibility(R.id.listViewWidget, (hideList ? View.GONE : View.VISIBLE));

				if (hideList) {
					rv.setViewVisibility(R.id.everythingDoneText, View.GONE);
					rv.setViewVisibility(R.id.listProgressBackground, View.GONE);
				}

				// When new notes go to the bottom and the count changed, the list scrolls to the
				// last row after one second on the worker thread.
				if (!sortNotesAbove && previousLength != listItemList.size()) {
					//Scroll to the last item after a delay
					sWorkerQueue.postDelayed(new Runnable() {
						@Override
						public void run() {
							rv.setScrollPosition(R.id.listViewWidget, getCount() - 1);
							AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, rv);
						}
					}, 1000);
				} else {
					AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, rv);
				}
			}
		}else{
			SharedPreferences.Editor editor = Utils.getSharedPreferences().edit();
			editor.putBoolean("widgetProcessingAction", false);
			editor.apply();

			Utils.updateWidget(context, SheetWidgetProvider.class);
			Utils.updateWidget(context, NoteWidgetProvider.class);
		}
	}

	/**
	 * Integer division rounds down: 1 checked of 3 gives 33. An empty list returns 0, avoiding a
	 * division by zero.
	 */
	private int getListProgressPercentage(){
		int checked = 0;

		if(!listItemList.isEmpty()) {
			for (int position = 0; position < listItemList.size(); position++) {
				if (listItemList.get(position).isChecked()) checked++;
			}

			return checked * 100 / listItemList.size();
		}else{
			return 0;
		}
	}

	/**
	 * The stored sort_selected_key chooses the sort used for the sheet query.
	 */
	private Query getQueryBySortKey(boolean sortNotesAbove){
		String selectedKey = Utils.getSharedPreferences().getString("sort_selected_key", null);
		return Utils.getQueryBySortKey(firebase, selectedSheetKey, selectedKey, sortNotesAbove, false);
	}
}
