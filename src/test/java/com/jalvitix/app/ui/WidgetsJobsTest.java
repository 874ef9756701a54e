/*
 * Exercises the home-screen widgets by placing them in Robolectric's widget manager, pressing
 * their views and launching the activities their intents name. The static helpers form one path:
 * place creates a widget, shown, seen and text read the views the host currently holds for it,
 * press clicks and returns the next started intent, and launch builds that activity. rows binds
 * WidgetListService and lays its rows out the way a launcher would. Test data goes straight into
 * the database through note and FirebaseUtils refs and is then read back through the widget. Hint
 * flags are set before each test, and database listener registrations are cleared after it.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Note;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** Home-screen widgets (J49-J53) and launching from them (J2), hosted by Robolectric's widget manager. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsJobsTest extends SheetJobsBase {

    /** A returning user has tapped the hints that pulse without end. */
    @Before
    public void hintsSeen() {
        // All three clicked flags are written true in one apply, before each test body runs.
        Utils.getSharedPreferences().edit().putBoolean("note_editor_menu_clicked", true)
                .putBoolean("selected_sheet_clicked", true).putBoolean("try_it_free_clicked", true).apply();
    }

    /** The screens of a finished test stop listening to the database, which lives on. */
    @After
    public void forgetListeners() {
        ((List<?>) ReflectionHelpers.getField(FirebaseDatabase.getInstance(), "registrations")).clear();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The shadow of the application's AppWidgetManager, which holds the placed widgets and the
     * views each currently shows.
     */
    static ShadowAppWidgetManager host() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /**
     * Puts a widget on the home screen. Robolectric hands an explicit broadcast to every receiver whose
     * filter holds its action, which a launcher never does, so the other provider leaves.
     */
    static int place(Class<? extends AppWidgetProvider> provider, int layout) {
        // Every registered receiver is checked, and widget providers of any other class are
        // unregistered, so the broadcast for this widget reaches only its own provider.
        for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof AppWidgetProvider && !provider.isInstance(receiver.broadcastReceiver)) {
                app().unregisterReceiver(receiver.broadcastReceiver);
            }
        }
        // createWidget returns the new widget id; idling first lets the provider's update work
        // finish before the id is handed back.
        int id = host().createWidget(provider, layout);
        idle();
        return id;
    }

    static View shown(int id, int view) {
        // Searches the views the host currently shows for that widget id.
        return host().getViewFor(id).findViewById(view);
    }

    static int seen(int id, int view) {
        return shown(id, view).getVisibility();
    }

    static String text(int id, int view) {
        return ((TextView) shown(id, view)).getText().toString();
    }

    /** Taps a view of a widget; returns the screen it asks for. */
    static Intent press(View view) {
        view.performClick();
        idle();
        // Returns null if the click started no activity; each call takes one started intent off
        // Robolectric's queue.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Opens the app as a widget's intent does, followed to the screen that stays. */
    static Activity launch(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's explicit component, so the intent must name one.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume before it is idled and
        // followed.
        Activity first = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return follow(first);
    }

    /**
     * The widget's rows as the launcher gets them: it binds WidgetListService for the widget, asks the factory
     * for data when the app says it changed, and lays the rows out in the widget's list.
     */
    static List<View> rows(int id) {
        // The widget id travels in EXTRA_APPWIDGET_ID, as a launcher's binding would pass it to
        // the factory.
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetListService.class)
                .onGetViewFactory(new Intent(app(), WidgetListService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // onDataSetChanged runs twice with an idle after each, and the rows read below reflect
        // what the factory holds after the second pass.
        for (int i = 0; i < 2; i++) {
            factory.onDataSetChanged();
            idle();
        }
        List<RemoteViews> views = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            views.add(factory.getViewAt(i));
            // Each row is marked as a child of a collection widget; reflection is used because
            // addFlags and FLAG_WIDGET_IS_COLLECTION_CHILD are not public.
            ReflectionHelpers.callInstanceMethod(views.get(i), "addFlags", ReflectionHelpers.ClassParameter.from(int.class,
                    ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
        }
        ListView list = (ListView) shown(id, R.id.listViewWidget);
        // Resource id 0 is never inflated because getView is overridden, and each row is built by
        // applying its RemoteViews into the list.
        list.setAdapter(new ArrayAdapter<RemoteViews>(app(), 0, views) {
            @Override
            public View getView(int position, View old, ViewGroup parent) {
                return getItem(position).apply(parent.getContext(), parent);
            }
        });
        // Without this measure and layout pass the ListView creates no children and getChildCount
        // is 0; only rows that fit in 2000 pixels are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static String texts(int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(id)) {
            // Reads each laid-out row's text view, giving strings like [Eggs, Milk].
            texts.add(((TextView) row.findViewById(R.id.text)).getText().toString());
        }
        return texts.toString();
    }

    static String note(String sheetKey, String text, long order) {
        Note note = new Note();
        note.setText(text);
        note.setOrder(order);
        // push makes a new unique key under sheet_notes/<sheetKey>, and that key is returned so
        // tests can address the stored note later.
        DatabaseReference ref = FirebaseUtils.getRef().child("sheet_notes").child(sheetKey).push();
        ref.setValue(note);
        // Idling after setValue lets the write be processed before callers read it.
        idle();
        return ref.getKey();
    }

    static TextView editorText(NoteDialog editor) {
        // Reaches the editor's text field as a sibling of its check box, through the check box's
        // parent.
        return ((View) editor.findViewById(R.id.checkBox).getParent()).findViewById(R.id.text);
    }

    /** Configures the widget from its own "configure" panel, picking the sheet with that name. */
    static Activity configure(int id, int panel, String sheetName) throws ClassNotFoundException {
        // The panel's click must ask for widgetConfig; the activity it names is then launched, and
        // the named sheet is chosen in the dialog that opens.
        Intent config = press(shown(id, panel));
        assertEquals("widgetConfig", config.getStringExtra("widgetActionExtra"));
        Activity activity = launch(config);
        row(dialog(), sheetName).performClick();
        idle();
        return activity;
    }

    @Test
    public void sheetWidgetShowsAndConfiguresItsSheet() throws Exception {
        int id = place(SheetWidgetProvider.class, R.layout.sheet_view_widget);
        // Before a trial the sheet widget shows a premium panel, and its intent opens the app on
        // PremiumDialog.
        assertEquals(View.VISIBLE, seen(id, R.id.premiumContainer));
        Intent premium = press(shown(id, R.id.premiumContainer));
        assertEquals("widgetOpenPremium", premium.getStringExtra("widgetActionExtra"));
        main = (MainActivity) launch(premium);
        assertTrue(dialog() instanceof PremiumDialog);
        dialog().dismiss();

        startTrial();
        // Once the trial starts, the widget asks to be configured and hides its progress bar.
        assertEquals(View.VISIBLE, seen(id, R.id.sheetDeletedContainer));
        assertEquals(View.GONE, seen(id, R.id.progressBarContainer));
        assertEquals(main.getString(R.string.configureSheetWidget), text(id, R.id.sheetDeleted));
        storeSheets(1, "Shop");
        String shop = (String) sheet("Shop0").get("key");
        note(shop, "Milk", 1);
        // The expected list puts Eggs (order 2) ahead of Milk (order 1) and shows the stored text
        // without its bold tags.
        note(shop, "<b>Eggs</b>", 2);
        Activity config = configure(id, R.id.sheetDeletedContainer, "Shop0");
        // Configuration ends with RESULT_OK on the config activity; the widget then shows the
        // sheet's name and its list and hides the lock notice.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals("Shop0", text(id, R.id.sheetSelectedText));
        assertEquals(View.VISIBLE, seen(id, R.id.listViewWidget));
        assertEquals(View.GONE, seen(id, R.id.sheetLocked));
        assertEquals("[Eggs, Milk]", texts(id));
    }

    @Test
    public void actFromTheSheetWidget() throws Exception {
        startTrial();
        storeSheets(1, "Shop");
        String shop = (String) sheet("Shop0").get("key");
        String milk = note(shop, "Milk", 1);
        int id = place(SheetWidgetProvider.class, R.layout.sheet_view_widget);
        configure(id, R.id.sheetDeletedContainer, "Shop0");

        // A row opens the app on the widget's sheet with the note in the editor.
        Intent open = press(rows(id).get(0).findViewById(R.id.noteContainer));
        // The row's intent goes through WidgetSplashActivity, and launch follows it to
        // MainActivity on the widget's sheet with the note's editor open.
        assertEquals(WidgetSplashActivity.class.getName(), open.getComponent().getClassName());
        main = (MainActivity) launch(open);
        assertEquals("Shop0", header());
        NoteDialog editor = dialog(NoteDialog.class);
        assertEquals("Milk", editorText(editor).getText().toString());
        editor.dismiss();
        idle();

        // The check box writes the note's check.
        press(rows(id).get(0).findViewById(R.id.checkedIcon));
        @SuppressWarnings("unchecked")
        Map<String, Object> stored = (Map<String, Object>) value("sheet_notes/" + shop + "/" + milk);
        // Pressing the check icon writes checked true and checked_inverse false together on the
        // note's node.
        assertEquals(true, stored.get("checked"));
        assertEquals(false, stored.get("checked_inverse"));

        // The add button opens the app with a new note in the widget's sheet.
        main = (MainActivity) launch(press(shown(id, R.id.fabContainer)));
        assertEquals("Shop0", header());
        // The new-note flow shows as a child fragment tagged newAdd on the first fragment.
        assertTrue(main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                .findFragmentByTag("newAdd") != null);

        // The open-app icon launches the app on the widget's sheet, and tapping the sheet name
        // goes back to configuration.
        Intent home = press(shown(id, R.id.openAppIcon));
        assertEquals("widgetSheetOpenApp", home.getStringExtra("widgetActionExtra"));
        assertEquals("Shop0", ((TextView) launch(home).findViewById(R.id.sheetSelectedText)).getText().toString());
        assertEquals("widgetConfig", press(shown(id, R.id.sheetSelectedContainer)).getStringExtra("widgetActionExtra"));
    }

    @Test
    public void noteWidgetShowsTheNotePickedOrMadeInItsPicker() throws Exception {
        startTrial();
        String sheetKey = (String) sheet(header()).get("key");
        note(sheetKey, "Milk", 1);
        note(sheetKey, "Eggs", 2);
        int id = place(NoteWidgetProvider.class, R.layout.list_view_widget);
        // An unconfigured note widget shows the configure prompt in its empty state; after the
        // sheet is chosen, configuring opens a NotesDialog picker.
        assertEquals(main.getString(R.string.configureNoteWidget), text(id, R.id.emptyState));
        Activity config = configure(id, R.id.emptyStateContainer, header());
        NotesDialog picker = dialog(NotesDialog.class);
        // Walks every view under the picker's decor view and clicks the text view that reads Milk.
        for (View view : NotesTestBase.views(picker.getWindow().getDecorView(), new ArrayList<View>())) {
            if (view.getId() == R.id.text && "Milk".equals(((TextView) view).getText().toString())) {
                view.performClick();
            }
        }
        idle();
        // Picking a note ends configuration with RESULT_OK, and the widget's list shows only that
        // note.
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(View.VISIBLE, seen(id, R.id.listViewWidget));
        assertEquals(View.GONE, seen(id, R.id.emptyStateContainer));
        assertEquals("[Milk]", texts(id));

        // A note written in the picker is saved in the sheet and shown.
        int second = place(NoteWidgetProvider.class, R.layout.list_view_widget);
        // The second widget is configured the same way, but a new note is typed in the picker's
        // editor and saved with miniSave, so the sheet then holds three notes.
        configure(second, R.id.emptyStateContainer, header());
        tap(dialog(NotesDialog.class), R.id.newNoteContainer);
        NoteDialog editor = dialog(NoteDialog.class);
        editorText(editor).setText("Bread");
        tap(editor, R.id.miniSave);
        assertEquals("[Bread]", texts(second));
        assertEquals(3, ((Map<?, ?>) value("sheet_notes/" + sheetKey)).size());
    }

    @Test
    public void sheetWidgetFollowsLockDeletionAndSignOut() throws Exception {
        startTrial();
        setPassword("1234");
        storeSheets(2, "S");
        String locked = (String) sheet("S0").get("key");
        // S0 is locked by writing is_locked under the user's sheets; with a password set, the
        // widget configured on it shows the lock notice, hides the add button and lists no rows.
        FirebaseUtils.getRef().child("user_sheets").child(uid()).child(locked).child("is_locked").setValue(true);
        note(locked, "Secret", 1);
        int safe = place(SheetWidgetProvider.class, R.layout.sheet_view_widget);
        configure(safe, R.id.sheetDeletedContainer, "S0");
        unlock("1234");
        assertEquals(View.VISIBLE, seen(safe, R.id.sheetLocked));
        assertEquals(View.GONE, seen(safe, R.id.fabContainer));
        assertTrue(rows(safe).isEmpty());
        // The lock notice's intent carries widgetSheetLockedOpenApp.
        assertEquals("widgetSheetLockedOpenApp", press(shown(safe, R.id.sheetLocked)).getStringExtra("widgetActionExtra"));

        // The app deletes a widget's sheet: the widget says so.
        int gone = place(SheetWidgetProvider.class, R.layout.sheet_view_widget);
        configure(gone, R.id.sheetDeletedContainer, "S1");
        android.app.Dialog sheets = sheets();
        // A long press selects S1 in the sheets dialog before the delete is confirmed, and the
        // widget configured on it then reports widgetSheetDeleted.
        row(sheets, "S1").performLongClick();
        idle();
        tap(sheets, R.id.selectionDelete);
        ok();
        assertEquals(View.VISIBLE, seen(gone, R.id.sheetDeletedContainer));
        assertEquals(main.getString(R.string.widgetSheetDeleted), text(gone, R.id.sheetDeleted));
        sheets.dismiss();

        // Signing out turns every widget into a sign-in prompt that opens the login screen.
        menu(R.id.action_settings);
        // After logging out from settings, the first widget shows the login container and hides
        // its toolbar, and the second widget's login intent leads to LoginActivity.
        tap(dialog(), R.id.logOut);
        assertEquals(View.VISIBLE, seen(safe, R.id.loginContainer));
        assertEquals(View.GONE, seen(safe, R.id.toolbarContainer));
        assertTrue(launch(press(shown(gone, R.id.loginContainer))) instanceof LoginActivity);
    }
}
