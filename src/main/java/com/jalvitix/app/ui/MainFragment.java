/*
 * Runs the main notes screen. It picks the user's folder and sheet from shared preferences and the
 * Firebase Realtime Database, then lists that sheet's notes through a NoteAdapter built from a
 * sort-dependent query, keeping sheet tabs, the selection and search bars, tips, banners and
 * widgets in step. onCreateView wires the toolbar and actions; onViewCreated resolves the main
 * folder, and initializeSheet, selectExistentSheet and initView then build the adapter, whose
 * onInitialized callback picks list or empty state. Every adapter rebuild reads selectedSheetKey,
 * selectedSortKey, isAddingNotesAbove and selectedKeys, so these must be set first.
 */
package com.jalvitix.app.ui;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Note;
import com.jalvitix.app.domain.NoteWidget;
import com.jalvitix.app.domain.Reminder;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.domain.User;
import com.jalvitix.app.utils.CalendarUtils;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.Mouth;
import com.jalvitix.app.utils.OnFinishedListener;
import com.jalvitix.app.utils.PremiumState;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.Theme;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Tip;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receives callbacks from the note adapter, the sort, promo, sheet, note, reminder and theme
 * dialogs, the tab strip and its drag handles. Many handlers use adapter, selectedSheet and
 * selectedSheetKey directly, and those are set by initializeSheet, selectExistentSheet and
 * initView.
 */
public class MainFragment extends Fragment implements
        NoteAdapter.OnNoteChangedListener,
        SortDialog.OnSortSelected,
        PromoDialog.OnNoteInsightsListener,
        Toolbar.OnMenuItemClickListener,
        SheetsDialog.OnSheetSelected,
        NoteDialog.OnAddListener,
        NoteDialog.OnEditListener,
        ReminderDialog.OnAddListener,
        ReminderDialog.OnEditListener,
        ThemesDialog.OnThemeSelectedListener,
        SheetTabsAdapter.OnSheetTabSelectedListener,
        OnStartDragListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView and onViewCreated
     * after the fragment is recreated.
     */
    private static final String IS_SEARCH_VIEW_OPEN = "isSearchViewOpen";
    private static final String SELECTION_CONTAINS_REMINDER = "selectionContainsReminder";
    private static final String SELECTED_KEYS = "selectedKeys";
    private static final String IS_SHARED_DIALOG_SHOWED = "isSharedDialogShowed";
    private static final String IS_RATE_BANNER_VISIBLE = "isRateBannerVisible";
    private static final String IS_NOTE_INSIGHTS_BANNER_VISIBLE = "isNoteInsightsBannerVisible";
    public static final String COPYING_NOTES = "copyingNotes";
    private static final String HAS_NEW_TIP = "hasNewTip";
    private static final String IS_FIRST_SHEET_CREATED = "isFirstSheetCreated";

    /**
     * True while the search bar is open; it hides select-all, turns off note dragging and changes
     * the colors the selection bar animates between.
     */
    private boolean isSearchViewOpen = false;
    /**
     * Holds the selected note keys. The same list object is passed to every NoteAdapter built
     * here, survives rotation through the bundle, and is read directly by the selection share
     * action.
     */
    private ArrayList<String> selectedKeys = new ArrayList<>();
    /**
     * Only used right after a restore, to set the selection bar's reminder icons;
     * onSaveInstanceState writes the adapter's current value into the bundle.
     */
    private boolean selectionContainsReminder = false;

    private View v;
    private FloatingActionButton fabAddNew;
    private NoteAdapter adapter;
    private SheetTabsAdapter sheetTabsAdapter;
    private RecyclerView recyclerView;
    private RecyclerView sheetTabsRecyclerView;
    private ViewGroup showSheetTabs;
    private ViewGroup sheetTabsContainer;
    private ViewGroup emptyStateContainer;
    private ViewGroup emptyStateTexts;
    private ViewGroup loading;
    private Dialog loadingDialog;
    private ImageView loadingText1;
    private ImageView loadingText2;
    private ImageView loadingText3;
    private DatabaseReference firebase;
    private LinearLayoutManager layoutManager;
    private Toolbar toolbar;
    private View everythingDoneText;
    private ProgressBar listProgress;
    private ViewGroup listProgressContainer;
    /**
     * Current sort key such as "sort_manual", "sort_edited" or "sort_color"; it chooses the note
     * query, whether drag-to-reorder is on, and where onNoteMoved scrolls.
     */
    private String selectedSortKey;
    private String selectedSheetKey;
    private Sheet selectedSheet;
    /**
     * Set only when no sheet key was ever stored and the sheet header was never clicked; onAddNote
     * then starts a repeating hint animation on it, and the first header click hides it for good.
     */
    private View selectedSheetAnimated;
    private ImageView sheetSelectedIcon;
    private TextView sheetSelectedText;
    private ViewGroup sheetSelectedContainer;
    /**
     * When true the notes layout is reversed and stacked from the end, so adapter position 0 sits
     * at the bottom; it also decides the order values given to new notes, the PDF layout and
     * scroll targets.
     */
    private boolean isAddingNotesAbove;
    private String uid;
    /**
     * Created on the first query change and reused, so each keystroke can cancel the previous
     * pending search.
     */
    private Handler mHandler;
    /**
     * Latest query text; the delayed search runnable reads this field when it runs, not the text
     * from when it was posted.
     */
    private String mQueryString;
    /**
     * Drag helper for notes, built once in updateManualSortingEnabled and then attached or
     * detached as the sort changes.
     */
    private ItemTouchHelper ith;
    /**
     * Drag helper for the sheet tabs, built once in initSheetTabs; its callback reads the
     * sheetTabsAdapter field each time, so it keeps working after the tab adapter is replaced.
     */
    private ItemTouchHelper ithSheetTabs;
    private EditText invisibleEditText;
    private SearchView searchView = null;
    private SearchView.OnQueryTextListener queryTextListener;
    /**
     * Back-to-exit guard: the first back press with nothing else to close sets it and shows a
     * toast, the second lets the activity close. onResume and opening a note dialog reset it.
     */
    private boolean triedToClose = false;
    /**
     * Kept in the bundle and in restartActivity's intent, so the rate banner comes back after
     * rotation or a restart.
     */
    private boolean isRateBannerVisible = false;
    private boolean isNoteInsightsBannerVisible = false;
    /**
     * Makes shared text from the launch intent open the add dialog only once, including across
     * rotation.
     */
    private boolean isSharedDialogShowed;
    /**
     * True when the stored "previousUid" matches the signed-in user; otherwise the per-user
     * preferences are cleared and a stored sheet key is not searched for in initializeSheet.
     */
    private boolean isPreviousUser;
    private TextView yesTextView;
    private TextView noTextView;
    private TextView rateTextView;
    private View rateBannerView;

    private ViewGroup noteInsightsContainer;
    private View showNoteInsights;

    private ImageView selectionDiscardReminders;
    private ImageView selectionReminder;
    private ImageView selectionMenu;
    private TextView selectionText;
    private ViewGroup selectionAppBar;
    private ColorBarPicker colorBarPicker;
    private ViewGroup premiumBanner;
    private TextView premiumBannerButton;
    /**
     * Pending-dialog flags. Each is set when its dialog is due and cleared by the matching
     * ...IfApply method once the fragment is attached and no unlock dialog shows, so a dialog
     * blocked now can be shown by a later call.
     */
    private boolean shouldShowPremiumFinishedDialog;
    private boolean shouldShowTrialStartedDialog;
    private boolean shouldShowPremiumStartedDialog;
    private ViewGroup noResultsContainer;
    private EditText searchSourceText;
    /**
     * Set when a note edit dialog is opened from a widget; scrollToNoteIfApply consumes it after
     * the edit is saved.
     */
    private boolean isEditFromWidget;
    private ViewGroup tipContainer;
    private TextView tipTitle;
    private TextView tipDescription;
    private View closeTip;
    private TextView sheetTabsEmptyStateText;
    /**
     * Trial end time received in onTrialStarted, turned into the trial message in
     * showTrialStartedDialogIfApply.
     */
    private long serverTrialExpirationTimestamp;
    /**
     * Set by the selection "copy to" action so the next onSheetSelected copies the selected notes
     * into the chosen sheet instead of switching to it.
     */
    private boolean copyingNotes;
    /**
     * Load watchdog posted on recyclerView after each adapter build. If the list is still GONE
     * when it fires, the sheet never loaded and a restart is offered. Menu clicks, sheet dialogs,
     * new notes, onPause and each new post remove it.
     */
    private Runnable internetConnectionRunnable;
    private ImageView assistantMouth;
    /**
     * A tip was unlocked but its introduction has not been shown yet; showNewTipMessage clears it.
     */
    private boolean hasNewTip;
    private TipsProgressView tipsProgressView;
    /**
     * Set when initializeSheet creates the user's first sheet, so onInitialized greets with the
     * welcome tip instead of the regular tips.
     */
    private boolean isFirstSheetCreated;
    /**
     * Set when the add-tab button opens the sheets dialog; the next confirmed onSheetSelected
     * gives the chosen sheet a tab_order of 1, and onTabAdded clears it.
     */
    private boolean addingSheetTab;


    /**
     * Builds the view hierarchy and every handler that does not need a loaded sheet; sheet loading
     * starts later in onViewCreated. State from savedInstanceState is applied here before the
     * selection bar is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Keeps this fragment instance, and with it the adapter and fields, across configuration
        // changes instead of creating a new one.
        this.setRetainInstance(true);

        View root = inflater.inflate(R.layout.fragment_main, container, false);

        CoordinatorLayout coordinatorLayout = root.findViewById(R.id.coordinatorLayout);
        coordinatorLayout.setBackgroundResource(ThemeUtils.getMainBackgroundColorRes());

        root.findViewById(R.id.coordinatorLayoutContainer).setBackgroundResource(ThemeUtils.getColorPrimaryRes());

        loadingDialog = DialogUtils.buildLoadingDialog(getActivity());

        // A non-premium user in the INITIAL_OFF state with neither a main folder key nor the flag
        // is marked as having seen the premium-finished dialog, so
        // showPremiumFinishedDialogIfApply stays silent. This reads preferences before
        // clearSelectedSheetPref, further down, may remove both keys for a new user.
        SharedPreferences sharedPref = Utils.getSharedPreferences(); // Default sharedPref
        if(!Utils.isPremium()
                && Utils.getPremiumState().equals(PremiumState.INITIAL_OFF)
                && !sharedPref.contains("mainFolderKey")
                && !sharedPref.contains("premiumFinishedShowed")) {

            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putBoolean("premiumFinishedShowed", true);
            edit.apply();
        }

        // Toolbar
        toolbar = root.findViewById(R.id.appBar);
        toolbar.setPopupTheme(ThemeUtils.getPopupMenuStyleRes());
        toolbar.inflateMenu(R.menu.main_menu); // Inflate menu items
        Utils.showMenuIcons(toolbar.getMenu());
        ThemeUtils.setMenuIconsColor(toolbar.getMenu());
        setHasOptionsMenu(true);
        toolbar.setOnMenuItemClickListener(this);
        // Until the theme badge has been opened once, the theme item shows a custom action view
        // whose click hides the badge, stores the flag and opens the dialog; afterwards the action
        // view is removed so the plain item reaches onMenuItemClick.
        if (sharedPref.getBoolean("newFreeThemeOpened", false)) {

            toolbar.getMenu().findItem(R.id.action_theme).setActionView(null);
        } else {

            toolbar.getMenu().findItem(R.id.action_theme).getActionView().setOnClickListener(

                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            v.findViewById(R.id.badgeText).setVisibility(View.GONE);
                            Utils.getSharedPreferences().edit().putBoolean("newFreeThemeOpened", true).apply();

                            showThemeDialog();
                        }
                    });
        }

        // The selected-sheet hint view is only kept for users with no stored sheet and no recorded
        // header click.
        if(sharedPref.getString("sheetSelectedKey", null) == null
                && !sharedPref.getBoolean("selected_sheet_clicked", false)) {

            selectedSheetAnimated = root.findViewById(R.id.selectedSheetAnimated);
        }

        // Fires after Utils.getLoadingDelay() unless removed. A GONE list means neither notes nor
        // the empty state were shown, since setNotesViewState makes the list INVISIBLE under the
        // empty state, so the sheet is treated as uncached while offline; confirming restarts
        // MainActivity.
        internetConnectionRunnable = new Runnable() {
            @Override
            public void run() {

                if(isAttached()) {

                    if (recyclerView.getVisibility() == View.GONE) {

                        // Re-enables the FAB that stays disabled while a sheet loads, so the user
                        // is not stuck behind the dialog.
                        setFabEnabled(true);
                        recyclerView.removeCallbacks(internetConnectionRunnable);
                        TrackUtils.sendEvent("no_internet_connection_uncached_sheet");

                        DialogUtils.showConfirm(getActivity(), getString(R.string.checkConnection),
                                getString(R.string.checkConnectionMsg),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent intent = new Intent(getActivity(), MainActivity.class);
                                        startActivity(intent);
                                        getActivity().finish();
                                    }
                                });
                    }
                }
            }
        };

        // Restore the state saved before a configuration change
        if (savedInstanceState != null) {

            // Replaces the initial empty list with the restored selection before any adapter is
            // built from it.
            selectedKeys = (ArrayList<String>) savedInstanceState.getSerializable(SELECTED_KEYS);
            isSearchViewOpen = savedInstanceState.getBoolean(IS_SEARCH_VIEW_OPEN);
            selectionContainsReminder = savedInstanceState.getBoolean(SELECTION_CONTAINS_REMINDER);
            copyingNotes = savedInstanceState.getBoolean(COPYING_NOTES);
            isSharedDialogShowed = savedInstanceState.getBoolean(IS_SHARED_DIALOG_SHOWED);
            hasNewTip = savedInstanceState.getBoolean(HAS_NEW_TIP);
            isFirstSheetCreated = savedInstanceState.getBoolean(IS_FIRST_SHEET_CREATED);
        }

        selectionAppBar = root.findViewById(R.id.selectionAppBar);
        selectionText = root.findViewById(R.id.selectionText);
        colorBarPicker = root.findViewById(R.id.colorBarPicker);
        premiumBanner = root.findViewById(R.id.premiumBanner);
        ThemeUtils.setGradientTheme(getActivity(), premiumBanner);
        premiumBannerButton = root.findViewById(R.id.premiumBannerButton);
        sheetTabsRecyclerView = root.findViewById(R.id.sheetTabsRecyclerView);
        // With no item animator, tabs are added, moved and removed without animation.
        sheetTabsRecyclerView.setNestedScrollingEnabled(false);
        sheetTabsRecyclerView.setItemAnimator(null);
        sheetTabsContainer = root.findViewById(R.id.sheetTabsContainer);
        sheetTabsContainer.setBackgroundResource(ThemeUtils.getDialogBackgroundColorRes());
        root.findViewById(R.id.sheetTabsContainerRoot).setBackgroundResource(ThemeUtils.getDialogBackgroundColorRes());
        root.findViewById(R.id.coordinatorLayoutContainer).setBackgroundResource(ThemeUtils.getMainBackgroundColorRes());

        // Opens the promo dialog with this fragment as listener; onNoteInsightsActivated then
        // hides both banner views.
        root.findViewById(R.id.noteInsightsButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new PromoDialog(getActivity(), MainFragment.this).show();
            }
        });

        // Tab strip visibility is saved under "sheetTabsVisibility", visible by default, and
        // applied a few lines below on every creation.
        root.findViewById(R.id.hideSheetTabs).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                sheetTabsContainer.setVisibility(View.GONE);
                showSheetTabs.setVisibility(View.VISIBLE);
                sharedPref.edit().putBoolean("sheetTabsVisibility", false).apply();
            }
        });

        showSheetTabs = root.findViewById(R.id.showSheetTabs);
        ImageView bg = root.findViewById(R.id.showSheetTabsBg);
        bg.setColorFilter(ContextCompat.getColor(getContext(), ThemeUtils.getDialogBackgroundColorRes()));
        showSheetTabs.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                sheetTabsContainer.setVisibility(View.VISIBLE);
                showSheetTabs.setVisibility(View.GONE);
                sharedPref.edit().putBoolean("sheetTabsVisibility", true).apply();
            }
        });

        // Shared by the add button and the empty-state text; it does nothing until a sheet has
        // been loaded. addingSheetTab tells onSheetSelected to turn the chosen sheet into a tab.
        OnClickListener addSheetTabClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(selectedSheet != null && selectedSheetKey != null) {

                    addingSheetTab = true;
                    SheetsDialogFragment.show(selectedSheet, selectedSheetKey, getChildFragmentManager());
                }
            }
        };
        root.findViewById(R.id.addSheetTabs).setOnClickListener(addSheetTabClickListener);
        sheetTabsEmptyStateText = root.findViewById(R.id.sheetTabsEmptyState);
        sheetTabsEmptyStateText.setOnClickListener(addSheetTabClickListener);
        if(sharedPref.getBoolean("sheetTabsVisibility", true)) {

            sheetTabsContainer.setVisibility(View.VISIBLE);
            showSheetTabs.setVisibility(View.GONE);
        } else {

            sheetTabsContainer.setVisibility(View.GONE);
            showSheetTabs.setVisibility(View.VISIBLE);
        }

        // Same two-step order as onBackPressed: an open color picker closes first, the next press
        // leaves selection mode.
        root.findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(colorBarPicker.getVisibility() == View.VISIBLE) {

                    colorBarPicker.hide();
                } else {

                    showSelectionAppBar(false);
                    adapter.deselectNotes();
                }
            }
        });
        noResultsContainer = root.findViewById(R.id.noResultsContainer);
        TextView text = root.findViewById(R.id.noResultsText);
        text.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getTextColorHintRes()));
        ImageView icon = root.findViewById(R.id.noResultsIcon);
        icon.setColorFilter(ContextCompat.getColor(getContext(), ThemeUtils.getTextColorRes()));
        selectionReminder = root.findViewById(R.id.selectionReminder);
        selectionReminder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // When showCalendarPermission returns false the dialog opens at once; otherwise
                // nothing more happens here and the request code names this action.
                if(!Utils.showCalendarPermission(getActivity(), ReminderDialog.REQUEST_PERMISSION_WRITE_CALENDAR_FROM_SELECTION_MENU)) {

                    showReminderDialog();
                }
            }
        });

        selectionReminder.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                Utils.showTopMenuToast(getString(R.string.reminder));
                return true;
            }
        });

        selectionDiscardReminders = root.findViewById(R.id.selectionDiscardReminder);
        selectionDiscardReminders.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!Utils.showCalendarPermission(getActivity(), ReminderDialog.REQUEST_PERMISSION_WRITE_CALENDAR_FROM_DISCARD_REMINDERS)) {

                    showDiscardRemindersMessage();
                }
            }
        });

        selectionDiscardReminders.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                Utils.showTopMenuToast(getString(R.string.discardReminders));
                return true;
            }
        });

        View selectionDelete = root.findViewById(R.id.selectionDelete);

        selectionDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The title is pluralised by the selected count, so one note gives the singular
                // form with 1.
                DialogUtils.showConfirm(getActivity(),
                                getResources().getQuantityString(R.plurals.deleteNotes, adapter.getSelectedNotesKeys().size(),
                                        adapter.getSelectedNotesKeys().size()),
                                getString(R.string.deleteSelectedNotesConfirmationMsg, StrUtils.getDeletePermanentlyWithBoldItalic(getContext())),
                        true, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                TrackUtils.sendEvent(adapter.getSelectedNotesKeys().size() == 1 ?
                                        "selection_single_deleted" : "selection_multiple_deleted");

                                // Without calendar permission and with any selected reminder, a
                                // second dialog asks for permission. Its positive button only
                                // requests permission; the notes are deleted from here only when
                                // that dialog is cancelled, passing the permission state at that
                                // moment.
                                if(!Utils.hasCalendarPermission(getActivity())
                                        && adapter.selectedNotesHasAnyReminder()) {

                                    DialogUtils.showConfirm(getActivity(),
                                            getActivity().getString(R.string.noteReminders),
                                            getActivity().getString(R.string.noteRemindersPermission),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    Utils.showCalendarPermission(getActivity(), ReminderDialog.REQUEST_PERMISSION_WRITE_ONLY);
                                                }
                                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {

                                            adapter.deleteSelectedNotes(Utils.hasCalendarPermission(getActivity()));
                                        }
                                    });
                                } else {

                                    // The flag tells deleteSelectedNotes whether calendar events
                                    // can be touched.
                                    adapter.deleteSelectedNotes(Utils.hasCalendarPermission(getActivity()));
                                }
                            }
                        });

            }
        });

        selectionDelete.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                Utils.showTopMenuToast(getResources().getQuantityString(R.plurals.deleteNotes, adapter.getSelectedNotesKeys().size(),
                        adapter.getSelectedNotesKeys().size()));
                return true;
            }
        });

        selectionMenu = root.findViewById(R.id.selectionMenu);
        selectionMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The popup is rebuilt on every click through a themed wrapper context, so item
                // visibility always matches the current selection.
                ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), ThemeUtils.getPopupMenuStyleRes());

                PopupMenu popup = new PopupMenu(wrapper, selectionMenu);

                Menu menu = popup.getMenu();
                // Inflating the Popup using xml file
                getActivity().getMenuInflater().inflate(R.menu.selection_menu, menu);
                Utils.showPopupIcons(popup);
                ThemeUtils.setMenuIconsColor(menu);

                // Select-all is pointless when everything is selected, and is hidden while
                // searching.
                if(adapter.isAllNotesSelected() || isSearchViewOpen) {

                    menu.findItem(R.id.action_select_all).setVisible(false);
                }

                if(adapter.getSelectedNotesKeys().size() == 1) {

                    // Details describe exactly one note, so they appear only for a single
                    // selection.
                    menu.findItem(R.id.action_details).setVisible(true);
                }

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                    menu.findItem(R.id.action_pdf).setVisible(false);
                }

                // registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {


                        // Every action needs an adapter; without one the click is ignored.
                        // Returning false keeps the menu's default handling.
                        if(adapter != null) {

                            switch (item.getItemId()) {

                                case R.id.action_color:

                                    colorBarPicker.show(2, new ColorBarPicker.OnColorPickedListener() {
                                        @Override
                                        public void onColorPicked(int color) {

                                            TrackUtils.sendEvent(adapter.getSelectedNotesKeys().size() == 1 ?
                                                    "selection_single_color_selected" : "selection_multiple_color_selected");
                                            adapter.colorSelectedNotes(color);
                                            Utils.updateWidgetLists(getActivity());
                                        }
                                    });
                                    break;
                                case R.id.action_share:

                                    TrackUtils.sendEvent(adapter.getSelectedNotesKeys().size() == 1 ?
                                            "selection_single_shared" : "selection_multiple_shared");

                                    // Each selected note is inserted at the front, so the text
                                    // lists notes in reverse adapter order. With A then B selected
                                    // in adapter order, the result is B's line, a blank line, A's
                                    // line, a blank line; each line starts with ✅ when checked and
                                    // ⚪ otherwise.
                                    StringBuilder builder = new StringBuilder();

                                    for (int i = 0; i < adapter.getItemCount(); i++) {

                                        // Matches against the selectedKeys field rather than
                                        // asking the adapter for its selection.
                                        if (selectedKeys.contains(adapter.getRef(i).getKey())) {

                                            Note note = adapter.getItem(i);
                                            builder.insert(0, "\n\n");
                                            builder.insert(0, StrUtils.fromHtml(note.getText()));
                                            builder.insert(0, note.isChecked() ? "✅ " : "⚪ ");
                                        }
                                    }

                                    String fullNoteText = builder.toString();

                                    // The current sheet's header text is used as the share title.
                                    Utils.share(getActivity(), sheetSelectedText.getText().toString(), fullNoteText, loadingDialog);
                                    break;
                                case R.id.action_copy_to:

                                    copyingNotes = true;
                                    TrackUtils.sendEvent(adapter.getSelectedNotesKeys().size() == 1 ?
                                            "selection_single_copy_to_open" : "selection_multiple_copy_to_open");
                                    // The sheets dialog answers through onSheetSelected, which
                                    // sees copyingNotes and copies instead of switching.
                                    SheetsDialogFragment.show(selectedSheet, selectedSheetKey, getChildFragmentManager());
                                    break;
                                case R.id.action_select_all:

                                    TrackUtils.sendEvent(adapter.getSelectedNotesKeys().size() == 1 ?
                                            "selection_single_select_all" : "selection_multiple_select_all");
                                    adapter.selectAllNotes();
                                    break;
                                case R.id.action_deselect_all:

                                    TrackUtils.sendEvent("selection_unselect_all");

                                    showSelectionAppBar(false);
                                    adapter.deselectNotes();
                                    break;
                                case R.id.action_details:

                                    TrackUtils.sendEvent("main_note_details");

                                    Note note = adapter.getSelectedNote();
                                    // The owner name is added to the details only when the note
                                    // has a non-empty one.
                                    if (note.getOwnerName() != null && !note.getOwnerName().isEmpty()) {

                                        DialogUtils.showMessage(getActivity(), getContext().getString(R.string.noteDetails),
                                                getContext().getString(R.string.detailInfoWithAuthor,
                                                        Utils.getDateRelativeString(note.getCreated()),
                                                        Utils.getDateRelativeString(note.getEdited()),
                                                        note.getOwnerName()
                                                ));
                                    } else {

                                        DialogUtils.showMessage(getActivity(), getContext().getString(R.string.noteDetails),
                                                getContext().getString(R.string.detailInfo,
                                                        Utils.getDateRelativeString(note.getCreated()),
                                                        Utils.getDateRelativeString(note.getEdited())
                                                ));
                                    }
                                    break;
                                case R.id.action_pdf:

                                    if (Utils.isPremium()) {

                                        Intent intent = new Intent(getActivity(), PdfActivity.class);

                                        StringBuilder pdfBuilder = new StringBuilder();
                                        String pdfText = null;
                                        Note prevNote = null;
                                        // isFirst is true for the first selected note only when
                                        // notes are added below; with notes added above, no note
                                        // is marked first during the loop.
                                        boolean isFirst = !isAddingNotesAbove;
                                        // Get all the selected items of list
                                        for (int i = 0; i < adapter.getItemCount(); i++) {

                                            // Walks the whole adapter in position order and keeps
                                            // only selected notes; prevNote and pdfText end as the
                                            // last selected note and the text produced for it.
                                            if (adapter.getSelectedNotesKeys().contains(adapter.getRef(i).getKey())) {

                                                prevNote = adapter.getItem(i);
                                                pdfText = StrUtils.formatPdfString(getContext(), pdfBuilder, prevNote, isAddingNotesAbove, isFirst);
                                                isFirst = false;
                                            }
                                        }

                                        // Add created at to first note, but first remove it and add it again with created at
                                        if (isAddingNotesAbove && prevNote != null && pdfText != null) {

                                            // Deleting pdfText.length() characters from index 0
                                            // relies on formatPdfString putting that last note at
                                            // the front of the builder when isAddingNotesAbove is
                                            // true.
                                            pdfBuilder.delete(0, pdfText.length());
                                            StrUtils.formatPdfString(getContext(), pdfBuilder, prevNote, isAddingNotesAbove, true);
                                        }

                                        // The HTML reaches PdfActivity through the static
                                        // MyApplication.pdfHtmlContent field, not through intent
                                        // extras.
                                        MyApplication.pdfHtmlContent = pdfBuilder.toString();

                                        startActivity(intent);
                                    } else {

                                        new PremiumDialog(getActivity(), R.id.featurePdf).show();
                                    }
                                    break;
                            }
                        }
                        return false;
                    }
                });

                popup.show(); // showing popup menu
            }
        });

        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        if (item != null) {

            // If the menu has no search item, searchView stays null and the search setup below is
            // skipped.
            searchView = (SearchView) item.getActionView();
            searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }

        if (searchView != null) {

            // Binds the activity's searchable configuration to the view.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

            // Set the text of searchview to grey
            searchSourceText = searchView.findViewById(R.id.search_src_text);

            ImageView closeButton = searchView.findViewById(R.id.search_close_btn);

            // The close button is tinted black at 40% alpha; unlimited max width lets the field
            // fill the toolbar.
            closeButton.setColorFilter(Color.BLACK);
            closeButton.setAlpha(.4f);
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            searchView.setOnQueryTextFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Only focus gain is handled here; closing goes through the close listener or
                    // onBackPressed.
                    if (hasFocus) {

                        TrackUtils.sendEvent("search_open");

                        // Set grey color to text and hint of searchview when open
                        int greyColor = ContextCompat.getColor(getActivity(), R.color.darkGray);
                        searchSourceText.setTextColor(greyColor);
                        searchSourceText.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.transparentBlack));

                        showSearchViewAppBar(true);
                    }
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {

                    TrackUtils.sendEvent("search_close");

                    if (adapter != null) {

                        adapter.clearSearchText();
                    }

                    noResultsContainer.setVisibility(View.GONE);
                    showSearchViewAppBar(false);
                    // Returning false keeps SearchView's own close behaviour after the list is
                    // reset.
                    return false;
                }
            });

            // Debounces typing. Each change cancels the pending run and posts a new one 300 ms
            // later that reads mQueryString. Typing "a" then "ab" quickly applies only "ab"; text
            // shorter than two characters, or empty, clears the search.
            queryTextListener = new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {

                    if (adapter != null) {

                        mQueryString = newText;

                        /*Handler used for reducing lags when typing, needing to show and hide progress*/
                        /*Timer used for canceling and starting another one as long the user is typing*/
                        if (mHandler == null) {

                            mHandler = new Handler();
                        } else {

                            // Removing all callbacks is fine because this handler only ever
                            // carries the search runnable.
                            mHandler.removeCallbacksAndMessages(null);
                        }

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (StrUtils.isNotEmpty(mQueryString)
                                        && mQueryString.length() >= 2) {

                                    adapter.setSearchText(mQueryString);
                                    // The no-results view is made visible whenever a search is
                                    // active and hidden when the search clears.
                                    noResultsContainer.setVisibility(View.VISIBLE);
                                } else {

                                    adapter.clearSearchText();
                                    noResultsContainer.setVisibility(View.GONE);
                                }

                            }
                        }, 300);
                    }
                    return true;
                }

                // Filtering is live, so submit does nothing beyond reporting it handled.
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }
            };

            searchView.setOnQueryTextListener(queryTextListener);
        }


        selectedSortKey = sharedPref.getString("sort_selected_key", null);
        isAddingNotesAbove = sharedPref.getBoolean("sort_notes_above", true);
        String previousUid = sharedPref.getString("previousUid", null);
        // Only a stored uid equal to the current one counts as the same user; a null stored uid or
        // a first launch counts as new.
        isPreviousUser = previousUid != null && previousUid.equals(FirebaseUtils.getUid());

        if(!isPreviousUser) {

            // A new user must not inherit the last user's sheet, folder, premium and widget
            // settings, so they are cleared before sheetSelectedKey is read below.
            clearSelectedSheetPref();
        }

        selectedSheetKey = sharedPref.getString("sheetSelectedKey", null);

        // After a restore with a selection, the selection bar comes back with the saved count and
        // reminder state.
        if(!selectedKeys.isEmpty()) {
            showSelectionAppBar(true);
            updateSelectionOptions(selectedKeys.size(), selectionContainsReminder);
        }

        // Orientation and window-mode events are sent only on first creation, not after rotation.
        if(savedInstanceState == null) {

            if(Utils.isInLandscape(getActivity())) {

                TrackUtils.sendEvent("screen_landscape_initial");
            } else {

                TrackUtils.sendEvent("screen_portrait_initial");
            }

            if(Utils.isInMultiWindowMode(getActivity())) {

                TrackUtils.sendEvent("screen_mode_multiwindow_initial");
            } else {

                TrackUtils.sendEvent("screen_mode_normal_initial");
            }
        }

        return root;
    }

    /**
     * Rebuilds the tab strip over user_sheets ordered by tab_order from 1, so only sheets with
     * tab_order 1 or more are tabs. onTabRemove drops a tab by removing the field, and
     * onSheetSelected adds one by setting it.
     */
    private void initSheetTabs() {

        if(sheetTabsAdapter != null) {

            // The previous tab adapter is cleaned up before it is replaced.
            sheetTabsAdapter.cleanup();
        }

        sheetTabsAdapter = new SheetTabsAdapter(getActivity(), this, selectedSheetKey, FirebaseUtils.getRef()
                .child("user_sheets")
                .child(FirebaseUtils.getUid())
                .orderByChild("tab_order")
                .startAt(1));

        SpeedyLinearLayoutManager layoutManager = new SpeedyLinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        sheetTabsRecyclerView.setLayoutManager(layoutManager);
        // Passing true removes and recycles the old adapter's views.
        sheetTabsRecyclerView.swapAdapter(sheetTabsAdapter, true);

        // The helper is created once per fragment instance; later calls only swap the adapter.
        if (ithSheetTabs == null) {

            ItemTouchHelper.Callback callback =
                    new ItemTouchHelper.Callback() {

                        // Positions swap live as the tab moves; the new order is written only when
                        // the drag ends.
                        @Override
                        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

                            // Notify their move
                            sheetTabsAdapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());

                            // Update list order
                            sheetTabsAdapter.swapItems(source.getAdapterPosition(), target.getAdapterPosition());
                            return true;
                        }

                        @Override
                        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                            super.onSelectedChanged(viewHolder, actionState);

                            // The adapter is told the current drag state on every change.
                            sheetTabsAdapter.setState(actionState);

                            // If action is ACTION_STATE_IDLE, draggin action has finished, call adapter to update order in Firebase
                            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {

                                // Update entire list order
                                sheetTabsAdapter.saveOrder();
                            }
                        }

                        @Override
                        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                            // Dragging is allowed in all four directions and no swipe flags are
                            // set, so onSwiped has nothing to do.
                            return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                                    ItemTouchHelper.DOWN |
                                    ItemTouchHelper.UP |
                                    ItemTouchHelper.START |
                                    ItemTouchHelper.END);
                        }

                        @Override
                        public boolean isLongPressDragEnabled() {

                            // A long press starts a drag; onStartDrag can also start one from a
                            // handle.
                            return true;
                        }

                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        }
                    };
            ithSheetTabs = new ItemTouchHelper(callback);
            ithSheetTabs.attachToRecyclerView(sheetTabsRecyclerView);
        }
    }

    @Override
    public void onTabsInitialized() {

        // Called by the tab adapter once its data is in, to bring the selected sheet's tab into
        // view.
        scrollToSelectedSheet();
    }

    /**
     * Posting defers the scroll until after the pending layout pass, when the tab views exist.
     */
    private void scrollToSelectedSheet() {

        if (sheetTabsAdapter != null && sheetTabsRecyclerView != null) {

            updateSheetTabsEmptyState();
            sheetTabsRecyclerView.post(new Runnable() {
                @Override
                public void run() {

                    sheetTabsAdapter.scrollToSelectedTab(sheetTabsRecyclerView);
                }
            });
        }
    }

    /**
     * The empty-state text appears when there are no tabs; tapping it opens the add-tab dialog.
     */
    private void updateSheetTabsEmptyState() {
        if (sheetTabsAdapter.getItemCount() > 0) {
            sheetTabsEmptyStateText.setVisibility(View.GONE);
        } else {
            sheetTabsEmptyStateText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes everything tied to the previous account: sheet and folder selection and trial and
     * premium markers. Subscription states, monthly or yearly, on or off, are kept; any other
     * state is recomputed. Widget settings are cleared in the background.
     */
    private void clearSelectedSheetPref() {

        SharedPreferences defaultPref = Utils.getSharedPreferences();
        defaultPref.edit()
                .remove("mainFolderKey")
                .remove("sheetSelectedKey")
                .remove("sheetSelectedFolderKey")
                .remove("isSheetSelectedLocked")
                .remove("premiumState")
                .remove("tryItFreeCount")
                .remove("currentTrialDurationType")
                .remove("shouldShowPremiumStarted")
                .remove("premiumFinishedShowed")
                .remove("serverTrialExpirationTimestamp")
                .apply();

        if (!Utils.getPremiumState().equals(PremiumState.MONTHLY_ON)
                && !Utils.getPremiumState().equals(PremiumState.YEARLY_ON)
                && !Utils.getPremiumState().equals(PremiumState.MONTHLY_OFF)
                && !Utils.getPremiumState().equals(PremiumState.YEARLY_OFF)) {

            Utils.updatePremiumState();
        }

        new ClearWidgets().execute();
    }

    /**
     * Static, so the task holds no reference to the fragment. Removes every preference whose key
     * starts with "widget", such as the per-widget sheet and note keys read in initializeSheet and
     * onNoteDeleted. Failures are only recorded to Crashlytics.
     */
    private static class ClearWidgets extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                SharedPreferences defaultPref = Utils.getSharedPreferences();
                SharedPreferences.Editor edit = defaultPref.edit();

                Map<String, ?> prefsMapNoteWidget = defaultPref.getAll();
                for (String key : prefsMapNoteWidget.keySet()) {
                    if (key.startsWith("widget")) {
                        edit.remove(key);
                    }
                }

                edit.apply();

            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("MainFragment.ClearWidgets: " + e.getMessage()));
            }
            return null;
        }
    }

    @Override
    public void onTabClick(Sheet sheet, String key, boolean isNewSheet) {

        // Switching to another sheet first leaves selection and search; tapping the current tab
        // keeps them.
        if(!key.equals(selectedSheetKey)) {

            closeNoteSelectionOrSearchIfApply();
        }

        updateSelectedSheet(sheet, key, Utils.getSharedPreferences(), isNewSheet);
    }

    /**
     * Uses 100 ms animations instead of the usual 400 ms because a sheet change follows at once.
     */
    private void closeNoteSelectionOrSearchIfApply() {

        if(adapter.getSelectedNotesKeys().size() > 0) {

            showSelectionAppBar(false, 100);
            adapter.deselectNotes(false);
        }

        if(isSearchViewOpen) {

            showSearchViewAppBar(false, 100);
            // Collapsing the view also clears its query.
            searchView.onActionViewCollapsed();
        }
    }

    @Override
    public void onTabAdded(Sheet sheet, String sheetKey) {

        // A just-added tab becomes the selected one; saving the order is posted so the new tab's
        // view is laid out first.
        updateSheetTabsEmptyState();
        sheetTabsAdapter.updateSelectedTab(sheetKey);

        sheetTabsRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                sheetTabsAdapter.saveOrder(true, sheetTabsRecyclerView);
            }
        });

        // Ends the add-tab flow started by the add button.
        addingSheetTab = false;
    }

    /**
     * Keeps the tab strip in step after the selected sheet changes, creating the tab adapter if
     * none exists yet.
     */
    private void updateTabs() {

        closeNoteSelectionOrSearchIfApply();

        if(sheetTabsAdapter == null) {

            initSheetTabs();
        }

        sheetTabsAdapter.updateSelectedTab(selectedSheetKey);
        sheetTabsRecyclerView.post(new Runnable() {
            @Override
            public void run() {

                sheetTabsAdapter.scrollToSelectedTab(sheetTabsRecyclerView);
            }
        });
    }

    @Override
    public void onTabRemove(String key) {

        // Removing tab_order takes the sheet out of the tab query that starts at 1, without
        // touching the sheet itself. Nothing is written when no user is signed in.
        DialogUtils.showConfirm(getActivity(),
                getContext().getString(R.string.closeTab),
                getContext().getString(R.string.closeSheetTabMsg), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (FirebaseUtils.getUid() != null) {

                            FirebaseUtils.getRef()
                                    .child("user_sheets")
                                    .child(FirebaseUtils.getUid())
                                    .child(key)
                                    .child("tab_order")
                                    .removeValue()
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            // The empty-state text is refreshed once the server
                                            // write completes.
                                            updateSheetTabsEmptyState();
                                        }
                                    });
                        }
                    }
                });
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Tab drag handles start a drag through here; the call is ignored before initSheetTabs has
        // built the helper.
        if (ithSheetTabs != null) {
            ithSheetTabs.startDrag(viewHolder);
        }
    }

    @Override
    public void onNoteInsightsActivated() {

        // Both banner views are hidden, and the flag keeps restart intents and the bundle from
        // bringing the banner back.
        noteInsightsContainer.setVisibility(View.GONE);
        showNoteInsights.setVisibility(View.GONE);
        isNoteInsightsBannerVisible = false;
    }

    @Override
    public void onResume() {

        // Coming back to the screen restarts the back-to-exit count.
        triedToClose = false;

        // A loading dialog left open, for example by sharing, is closed on return.
        loadingDialog.dismiss();

        super.onResume();

        updateNewTipIfApply();

        // A pending tip introduction is shown only while the empty state is on screen.
        if (hasNewTip && emptyStateContainer.getVisibility() == View.VISIBLE) {

            showNewTipMessage();
        }

        if(adapter != null) {

            adapter.updateRemindersColorIfApply();
            // onPause removed the watchdog, so it is posted again.
            handleInternetConnection();
        }

        handleTrialDialogs();

        // The premium banner shows when isPremium is false but isRealPremium(true) is true, unless
        // MainActivity is already showing its premium-start dialog.
        if(!Utils.isPremium() && Utils.isRealPremium(true)
                && !((MainActivity) getActivity()).isPremiumStartDialogVisible()) {

            showPremiumBanner();
        }

        if (Utils.isPremiumAlreadyFinished()) {

            shouldShowPremiumFinishedDialog = true;
            showPremiumFinishedDialogIfApply();
        }
    }

    /**
     * Unlocks the next tip once the last enabled tip's expiration time has passed. This happens
     * only while the empty state is on screen and the tips are past their first run. The ordinal
     * never goes beyond the last Tip value, and WELCOME_TIP_ORDINAL blocks it entirely.
     */
    private void updateNewTipIfApply() {

        int lastEnabledOrdinal = Tip.getLastEnabledOrdinal();
        // hasNewTip blocks a second unlock before the first one has been introduced.
        if (!hasNewTip
                && emptyStateContainer.getVisibility() == View.VISIBLE
                && !Tip.isFirstTimeWithTips()
                && lastEnabledOrdinal != Tip.WELCOME_TIP_ORDINAL
                && lastEnabledOrdinal < Tip.values().length - 1
                && Utils.getTime() > Tip.getLastEnabledExpirationTimestamp()) {

            hasNewTip = true;
            // The old last enabled tip becomes active, so the next forward step lands on the new
            // one. With enabled 2 and its time passed: active becomes 2 and enabled 3.
            Tip.updateLastActiveOrdinal(lastEnabledOrdinal);
            Tip.updateLastEnabledOrdinal(lastEnabledOrdinal + 1);
            // A regular unlock gives back the one early extra tip that the assistant long press
            // can grant.
            Tip.setExtraTipUsed(false);
            tipsProgressView.updateState();
        }
    }

    /**
     * A confirmed discard removes reminders from every selected note; onDeleteReminder does not
     * read the null argument.
     */
    public void showDiscardRemindersMessage() {

        DialogUtils.showConfirm(getActivity(),
                        getContext().getString(R.string.discardReminders),
                        getContext().getString(R.string.discardRemindersConfirmationMsg), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                TrackUtils.sendEvent("selection_multiple_discard_reminders");
                                onDeleteReminder(null);
                            }
                        });
    }

    /**
     * Fragment tags keep a second reminder dialog from stacking. A single selected note with a
     * reminder opens the edit form; otherwise, including several notes, the add form opens.
     */
    public void showReminderDialog() {

        FragmentManager fm = getChildFragmentManager();

        if (adapter.getSelectedNotesKeys().size() == 1) {

            Note itemToEdit = adapter.getSelectedNote();

            if (itemToEdit.hasReminder() && fm.findFragmentByTag("reminderEdit") == null) {

                ReminderDialogFragment.newEdit(itemToEdit.getReminder()).show(fm, "reminderEdit");
            } else if (fm.findFragmentByTag("reminderAdd") == null) {

                ReminderDialogFragment.newAdd().show(fm, "reminderAdd");
            }
        } else if (fm.findFragmentByTag("reminderAdd") == null) {

            ReminderDialogFragment.newAdd().show(fm, "reminderAdd");
        }
    }

    /**
     * Needs a uid: it binds the empty-state, tip, rate and loading views, saves the user profile
     * on a fresh start, then resolves the main folder key and starts initializeSheet. Without a
     * uid the user is logged out instead.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        Utils.updateWidgetLoadingFlag();

        this.v = v;

        firebase = FirebaseUtils.getRef();
        uid = FirebaseUtils.getUid();

        if (uid == null) {
            // The log message is only passed when the screen was not opened from a widget.
            Utils.logoutAndGoToLogin(getActivity(), getWidgetId() == AppWidgetManager.INVALID_APPWIDGET_ID ? "MainFragment: Not logged in. " +
                    "LoginFragment will be shown." : null);
        } else {
            invisibleEditText = v.findViewById(R.id.invisibleEditText);
            yesTextView = v.findViewById(R.id.yes);
            noTextView = v.findViewById(R.id.no);
            rateTextView = v.findViewById(R.id.rateText);
            rateBannerView = v.findViewById(R.id.rateBanner);
            int textColor = ContextCompat.getColor(getContext(), ThemeUtils.getTextColorRes());
            loadingText1 = v.findViewById(R.id.loadingText1);
            loadingText2 = v.findViewById(R.id.loadingText2);
            loadingText3 = v.findViewById(R.id.loadingText3);
            loadingText1.setColorFilter(textColor);
            loadingText2.setColorFilter(textColor);
            loadingText3.setColorFilter(textColor);
            ImageView checkedIcon1 = v.findViewById(R.id.checkedIcon1);
            ImageView checkedIcon2 = v.findViewById(R.id.checkedIcon2);
            ImageView checkedIcon3 = v.findViewById(R.id.checkedIcon3);
            checkedIcon1.setImageResource(ThemeUtils.getCheckboxRes());
            checkedIcon2.setImageResource(ThemeUtils.getCheckboxRes());
            checkedIcon3.setImageResource(ThemeUtils.getCheckboxRes());
            tipContainer = v.findViewById(R.id.tipContainer);
            ViewGroup tipBg = v.findViewById(R.id.tipBackground);
            tipBg.setBackgroundResource(ThemeUtils.getTipBackgroundRes());
            ImageView tipArrow = v.findViewById(R.id.tipArrow);
            tipArrow.setColorFilter(ContextCompat.getColor(getActivity(), ThemeUtils.getDialogBackgroundColorRes()));
            emptyStateContainer = v.findViewById(R.id.emptyStateContainer);
            assistantMouth = v.findViewById(R.id.assistantMouth);
            tipsProgressView = v.findViewById(R.id.tipProgressView);
            emptyStateTexts = v.findViewById(R.id.emptyStateTexts);
            v.findViewById(R.id.assistant).setAlpha(ThemeUtils.getAssistantAlpha());
            tipTitle = v.findViewById(R.id.tipTitle);
            tipDescription = v.findViewById(R.id.tipDescription);
            // Tip descriptions are HTML; this makes their links tappable.
            tipDescription.setMovementMethod(LinkMovementMethod.getInstance());

            closeTip = v.findViewById(R.id.closeTip);
            closeTip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideTip();
                }
            });

            View assistantRight = v.findViewById(R.id.assistantRight);
            assistantRight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNextTip();
                }
            });
            assistantRight.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press unlocks one tip early. It needs a tip past the last enabled one,
                    // an enabled ordinal above WELCOME_TIP_ORDINAL, and either the extra tip
                    // unused or the current unlock time already passed.
                    int lastEnabledOrdinal = Tip.getLastEnabledOrdinal();
                    if (lastEnabledOrdinal < Tip.values().length - 1
                            && lastEnabledOrdinal > Tip.WELCOME_TIP_ORDINAL
                            && (!Tip.isExtraTipUsed() || Utils.getTime() > Tip.getLastEnabledExpirationTimestamp())) {

                        // Active is set to the old enabled ordinal. With enabled 3 this gives
                        // enabled 4 and active 3; the extra-tip message carries
                        // "no_more_tips_flag", yet the next forward step still shows tip 4 because
                        // active differs from enabled.
                        Tip.updateLastEnabledOrdinal(lastEnabledOrdinal + 1);
                        Tip.updateLastActiveOrdinal(lastEnabledOrdinal);
                        Tip.setExtraTipUsed(true);

                        showTip(getString(R.string.tipTitleExtraTip),
                                getString(R.string.tipDescriptionExtraTip), Mouth.getRandomHappyRes(),
                                "no_more_tips_flag", ThemeUtils.getTextColorRes());

                        TrackUtils.sendEvent("tips_extra");
                    }

                    return true;
                }
            });
            v.findViewById(R.id.assistantLeft).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPreviousTip();
                }
            });

            int emptyViewColorRes = ThemeUtils.getMainBackgroundColorRes();
            emptyStateContainer.setBackgroundResource(emptyViewColorRes);

            SharedPreferences sharedPref = Utils.getSharedPreferences();

            recyclerView = v.findViewById(R.id.recyclerView);
            loading = v.findViewById(R.id.loading);
            // The screen starts in the loading state until initView or onInitialized picks
            // another.
            setNotesViewState(loading);

            noteInsightsContainer = v.findViewById(R.id.noteInsightsContainer);
            showNoteInsights = v.findViewById(R.id.showNoteInsights);

            // Restore state on screen rotation
            if (savedInstanceState == null) {

                Intent intent = getActivity().getIntent();

                // restartActivity always puts this extra, so its presence means a restart from
                // here and the banner state comes from the intent; the extra is removed so a later
                // recreation does not reuse it.
                boolean isRestart = intent != null && intent.getExtras() != null &&
                        intent.getExtras().get("isRateBannerVisible") != null;

                if(isRestart) {

                    if (intent.getBooleanExtra("isRateBannerVisible", false)) {

                        isRateBannerVisible = true;
                        initRateButtons();
                    }

                    intent.removeExtra("isRateBannerVisible");
                } else {

                    // RATE this App stuff
                    int countDownToRate = sharedPref.getInt("countDownToRate", 0);

                    // -1 turns the rate banner off. Below 8 each fresh start adds one; at 8 the
                    // banner shows if never declined or declined more than 7 days ago. From 0,
                    // starts one to eight raise it to 8 and the ninth shows the banner.
                    if (countDownToRate > -1) {
                        if (countDownToRate == 8) {

                            long lastTimeRateDeclined = sharedPref.getLong("lastTimeRateDeclined", -1);

                            if (lastTimeRateDeclined == -1 || Utils.daysBetween(Utils.getTime(), lastTimeRateDeclined) > 7) {

                                isRateBannerVisible = true;
                                initRateButtons();
                            }
                        } else {

                            SharedPreferences.Editor edit = sharedPref.edit();
                            edit.putInt("countDownToRate", countDownToRate + 1);
                            edit.apply();
                        }
                    }
                }

                handleNoteInsightsVisibility(sharedPref, v);

                // The user's profile node is rewritten on every fresh start, and setValue replaces
                // the whole node; anonymous users get only device, locale and time.
                User userToBeSaved = new User();

                if (!FirebaseUtils.isAnonymousUser()) {

                    String name = "";
                    String photo = null;
                    UserInfo userGoogleInfo;

                    userGoogleInfo = FirebaseUtils.getUserGoogleInfo();

                    if (userGoogleInfo != null) {

                        name = userGoogleInfo.getDisplayName();

                        photo = userGoogleInfo.getPhotoUrl() != null ? userGoogleInfo.getPhotoUrl().toString() : null;
                    }

                    userToBeSaved.setName(name);
                    userToBeSaved.setPhoto(photo);
                    userToBeSaved.setEmail(FirebaseUtils.getUser().getEmail());
                }

                userToBeSaved.setDevice(Utils.getDeviceName());
                userToBeSaved.setCountry(Locale.getDefault().getCountry());
                userToBeSaved.setLanguage(Locale.getDefault().getLanguage());
                userToBeSaved.setLogged(Utils.getTime());

                firebase.child("users").child(uid).setValue(userToBeSaved);

                SharedPreferences.Editor edit = sharedPref.edit();
                // Lets the next launch recognise the same user and keep its preferences.
                edit.putString("previousUid", uid);
                edit.apply();
            } else {

                // After rotation the banners come from the bundle, not from the intent or the
                // countdowns.
                isRateBannerVisible = savedInstanceState.getBoolean(IS_RATE_BANNER_VISIBLE);
                if (isRateBannerVisible) {

                    initRateButtons();
                }

                isNoteInsightsBannerVisible = savedInstanceState.getBoolean(IS_NOTE_INSIGHTS_BANNER_VISIBLE);
                if (isNoteInsightsBannerVisible) {

                    showNoteInsightsBanner(sharedPref, v);
                }
            }

            // Signed-in accounts see settings; anonymous ones see login instead.
            if (!FirebaseUtils.isAnonymousUser()) {

                toolbar.getMenu().findItem(R.id.action_login).setVisible(false);
                toolbar.getMenu().findItem(R.id.action_settings).setVisible(true);
            } else {

                toolbar.getMenu().findItem(R.id.action_login).setVisible(true);
                toolbar.getMenu().findItem(R.id.action_settings).setVisible(false);
            }

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

                // Export PDF only available on Android 4.4 (19) and higher
                toolbar.getMenu().findItem(R.id.action_pdf).setVisible(false);
            }

            fabAddNew = v.findViewById(R.id.fabAddNew);
            setFabEnabled(false);
            everythingDoneText = v.findViewById(R.id.everythingDoneText);
            everythingDoneText.setBackgroundResource(ThemeUtils.getSeeMoreBgGradientRes());
            LinearLayout everythingDoneContainer = v.findViewById(R.id.everythingDoneContainer);
            // The interpolators and zero start delays make the done text appear and disappear
            // without a pause.
            LayoutTransition layoutTransition = everythingDoneContainer.getLayoutTransition();

            layoutTransition.setInterpolator(LayoutTransition.CHANGE_APPEARING, new DecelerateInterpolator());
            layoutTransition.setInterpolator(LayoutTransition.CHANGE_DISAPPEARING, new AccelerateInterpolator());

            layoutTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
            layoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
            layoutTransition.setStartDelay(LayoutTransition.APPEARING, 0);
            layoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 0);

            listProgress = v.findViewById(R.id.listProgress);
            listProgress.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), ThemeUtils.getColorPrimaryRes()), PorterDuff.Mode.SRC_ATOP);
            listProgressContainer = v.findViewById(R.id.listProgressBackground);
            listProgressContainer.setBackgroundResource(emptyViewColorRes);

            // Mini FAB in multi-window mode, matching onMultiWindowModeChanged.
            if (Utils.isInMultiWindowMode(getActivity())) {
                fabAddNew.setSize(FloatingActionButton.SIZE_MINI);
            } else {
                fabAddNew.setSize(FloatingActionButton.SIZE_NORMAL);
            }

            final String mainFolderKey = sharedPref.getString("mainFolderKey", null);
            final String selectedFolderKey = sharedPref.getString("sheetSelectedFolderKey", null);
            // Without a stored main folder key the folders are read from the server, which needs a
            // connection. With a key, initializeSheet starts at once, preferring the stored
            // selected folder.
            if (mainFolderKey == null) {

                if (Utils.isNetworkAvailable()) {

                    // We need the mainFolderKey to load sheets in main fragment
                    firebase.child("user_folders").child(uid).addListenerForSingleValueEvent(new DefaultValueEventListener() {

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            if (isAttached()) {
                                String newMainFolderKey = null;
                                boolean hasMainFolderKey = false;
                                boolean hasSelectedFolderKey = false;

                                SharedPreferences.Editor edit = sharedPref.edit();

                                // A user with no folders gets a main folder under a locally made
                                // push key; initializeSheet gets true so existing sheets are moved
                                // into it, or a first sheet is made if none exists.
                                if (dataSnapshot.getChildrenCount() == 0) {

                                    // No folders are created, the first sheet goes inside a "Main Folder".
                                    DatabaseReference ref = firebase.child("user_folders").child(uid).push();
                                    Sheet sheet = new Sheet();
                                    sheet.setName(getString(R.string.mainFolderName));
                                    sheet.setOwner(uid);
                                    sheet.setOwnerName(FirebaseUtils.getUser().getDisplayName());
                                    sheet.setCreated(Utils.getTime());
                                    sheet.setEdited(Utils.getTime());
                                    sheet.setIsFolder(true);
                                    sheet.setIsMainFolder(true);
                                    ref.setValue(sheet);
                                    edit.putString("mainFolderKey", ref.getKey());
                                    edit.apply();

                                    initializeSheet(ref.getKey(), true);
                                } else {

                                    // Looks for the main folder and the stored selected folder,
                                    // stopping once both are found. When selectedFolderKey is null
                                    // no early stop happens, so newMainFolderKey ends as the last
                                    // main folder in the snapshot.
                                    for (DataSnapshot child : dataSnapshot.getChildren()) {

                                        Sheet folder = child.getValue(Sheet.class);
                                        if (folder == null) continue;

                                        // Main folder
                                        if (folder.isMainFolder()) {

                                            newMainFolderKey = child.getKey();
                                            hasMainFolderKey = true;

                                            if (hasSelectedFolderKey) {

                                                break;
                                            }
                                        }

                                        // Selected sheet folder
                                        if (selectedFolderKey != null && selectedFolderKey.equals(child.getKey())) {

                                            hasSelectedFolderKey = true;

                                            if (hasMainFolderKey) {

                                                break;
                                            }
                                        }
                                    }

                                    // Stored even when null; the next start then repeats this
                                    // lookup.
                                    edit.putString("mainFolderKey", newMainFolderKey);
                                    edit.apply();

                                    if (hasMainFolderKey || hasSelectedFolderKey) {

                                        // The selected folder wins over the main folder when both
                                        // exist.
                                        initializeSheet(hasSelectedFolderKey ? selectedFolderKey : newMainFolderKey, false);
                                    } else {
                                        // With neither folder found the case is only recorded; no
                                        // sheet is initialized.
                                        FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("MainFragment: No folder found, " +
                                                "mainFolderKey is null and selectedFolderKey is " + selectedFolderKey + ". User: "
                                                + uid));
                                    }
                                }
                            }
                        }
                    });
                } else {

                    // Offline with no folder key nothing can be loaded, so the dialog logs out
                    // when dismissed.
                    showNeedConnectionDialog();
                }
            } else {

                if (selectedSheetKey == null
                        && !Utils.isNetworkAvailable()) {

                    // Offline with a folder key but no stored sheet there is no sheet that could
                    // be opened from cache.
                    showNeedConnectionDialog();
                } else {

                    initializeSheet(selectedFolderKey != null ? selectedFolderKey : mainFolderKey, false);
                }
            }
        }
    }

    /**
     * Hides the note-insights banner, then shows it for signed-in users who have not activated the
     * feature, from a restart extra or a countdown. Below 4 each fresh start adds one; from 0 the
     * fifth fresh start shows it, and every later one does too until activation.
     */
    private void handleNoteInsightsVisibility(SharedPreferences sharedPref, View v) {

        isNoteInsightsBannerVisible = false;
        noteInsightsContainer.setVisibility(View.GONE);
        showNoteInsights.setVisibility(View.GONE);

        if(!sharedPref.getBoolean("noteInsightsActivated", false)
                && !FirebaseUtils.isAnonymousUser()
                && getActivity() != null) {

            Intent intent = getActivity().getIntent();

            boolean isRestart = intent != null && intent.getExtras() != null &&
                    intent.getExtras().get("isNoteInsightsBannerVisible") != null;

            if(isRestart) {

                if (intent.getBooleanExtra("isNoteInsightsBannerVisible", false)) {

                    showNoteInsightsBanner(sharedPref, v);
                }

                intent.removeExtra("isNoteInsightsBannerVisible");
            } else {

                int countDown = sharedPref.getInt("countDownToNoteInsights", 0);

                if (countDown > -1) {

                    if (countDown >= 4) {

                        showNoteInsightsBanner(sharedPref, v);
                    } else {

                        SharedPreferences.Editor edit = sharedPref.edit();
                        edit.putInt("countDownToNoteInsights", countDown + 1);
                        edit.apply();
                    }
                }
            }
        }
    }

    /**
     * Wires the collapse and expand controls and opens the banner in the state stored under
     * "noteInsightsVisibility", expanded by default; the shown event is sent only when it opens
     * expanded.
     */
    private void showNoteInsightsBanner(final SharedPreferences sharedPref, View v) {

        isNoteInsightsBannerVisible = true;

        showNoteInsights.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                showNoteInsights.setVisibility(View.GONE);
                noteInsightsContainer.setVisibility(View.VISIBLE);
                sharedPref.edit().putBoolean("noteInsightsVisibility", true).apply();
            }
        });

        v.findViewById(R.id.hideNoteInsights).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                noteInsightsContainer.setVisibility(View.GONE);
                showNoteInsights.setVisibility(View.VISIBLE);
                sharedPref.edit().putBoolean("noteInsightsVisibility", false).apply();
            }
        });

        if (sharedPref.getBoolean("noteInsightsVisibility", true)) {

            TrackUtils.sendEvent("note_insights_banner_showed");

            showNoteInsights.setVisibility(View.GONE);
            noteInsightsContainer.setVisibility(View.VISIBLE);
        } else {

            noteInsightsContainer.setVisibility(View.GONE);
            showNoteInsights.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both assistant arrows go through showNormalTip(boolean), which decides the target ordinal.
     */
    private void showPreviousTip() {
        showNormalTip(false);
    }

    private void showNextTip() {
        showNormalTip(true);
    }

    /**
     * Loads the title and description of the tip with this ordinal and shows it in the primary
     * color.
     */
    private void showNormalTip(int ordinal) {
        Tip tip = Tip.findByOrdinal(ordinal);
        showNormalTip(getString(tip.getTitleRes()), getString(tip.getDescriptionRes()),
                Mouth.getRandomHappySurpriseRes());
    }

    private void showNormalTip(String title, String descriptionString, int mouthRes) {
        showTip(title, descriptionString, mouthRes, null, ThemeUtils.getColorPrimaryRes());
    }

    /**
     * Hides the tip and the empty-state texts, then fills and shows the tip in a posted runnable
     * that skips the update if the fragment was detached meanwhile. The tag marks the tip kind:
     * "no_more_tips_flag" for the no-more and extra-tip messages, null for regular tips.
     */
    private void showTip(final String title, final String descriptionString, final int mouthRes,
                         final String tag, final int colorRes) {

        tipContainer.setVisibility(View.GONE);
        emptyStateTexts.setVisibility(View.GONE);
        emptyStateTexts.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    tipTitle.setTag(tag);
                    tipTitle.setTextColor(ContextCompat.getColor(getActivity(), colorRes));
                    tipTitle.setText(title);

                    tipDescription.setText(StrUtils.fromHtml(descriptionString));
                    tipContainer.setVisibility(View.VISIBLE);
                    assistantMouth.setImageResource(mouthRes);
                    tipsProgressView.updateState();
                }
            }
        });
    }

    private void showNoMoreTips() {

        int lastEnabledOrdinal = Tip.getLastEnabledOrdinal();
        // All tips are done when the last enabled ordinal is the last Tip value; otherwise a "no
        // more for now" text is used, with its own variant for enabled ordinals below 2.
        boolean tipsCompleted = Tip.values().length - 1 == lastEnabledOrdinal;

        showTip(
                getString(tipsCompleted ?
                        R.string.tipTitleTipsCompleted : R.string.tipTitleNoMore),
                tipsCompleted ?
                        getString(R.string.tipDescriptionTipsCompleted, Utils.getAppEmail()) :
                        getString(
                                lastEnabledOrdinal < 2 ?
                                        R.string.tipDescriptionNoMoreWithSheets :
                                        R.string.tipDescriptionNoMore),
                tipsCompleted ? Mouth.getRandomHappyRes() : Mouth.getRandomHappySurpriseRes(),
                "no_more_tips_flag",
                tipsCompleted ? ThemeUtils.getTextColorRes() : R.color.mediumGray);

        if (tipsCompleted) {
            TrackUtils.sendEvent("tips_completed");
        }
    }

    /**
     * Clearing the tag tells showNormalTip that no no-more label is on screen any more.
     */
    private void hideTip() {

        tipTitle.setTag(null);
        tipContainer.setVisibility(View.GONE);
        emptyStateTexts.setVisibility(View.VISIBLE);
        assistantMouth.setImageResource(Mouth.getRandomSadSurpriseRes());
        tipsProgressView.updateState();
    }

    /**
     * Moves one step through the enabled tips, or to the "no more tips" message or to no tip at
     * all. It does nothing while the last enabled ordinal is WELCOME_TIP_ORDINAL or lower.
     */
    private void showNormalTip(boolean isNext) {

        // A step may first unlock a new tip, which changes the enabled ordinal read next.
        updateNewTipIfApply();
        int lastEnabledOrdinal = Tip.getLastEnabledOrdinal();

        if (lastEnabledOrdinal > Tip.WELCOME_TIP_ORDINAL) {
            int lastActiveOrdinal = Tip.getLastActiveOrdinal();
            boolean isNoMoreTipsLabelVisible = "no_more_tips_flag".equals(tipTitle.getTag());
            boolean isTipShowing = tipContainer.getVisibility() == View.VISIBLE;

            int diff = isNext ? 1 : -1;

            // NO_MORE_TIPS_ORDINAL shows the "no more tips" message, BEFORE_FIRST_TIP_ORDINAL hides
            // the tip
            int nextOrdinal = 0;

            // Reaching the newest tip means its introduction is no longer pending.
            if (lastActiveOrdinal == lastEnabledOrdinal) {
                hasNewTip = false;
            }

            // Where no branch below assigns nextOrdinal, it stays 0 and tip 0 is shown. For
            // example, with enabled 0 and active 0, stepping back while the no-more label shows
            // displays tip 0 again.
            if (lastEnabledOrdinal == 0) {

                if (lastActiveOrdinal == 0) {

                    if (isNext) {

                        nextOrdinal = Tip.NO_MORE_TIPS_ORDINAL;
                    } else if (!isNoMoreTipsLabelVisible) {

                        nextOrdinal = Tip.BEFORE_FIRST_TIP_ORDINAL;
                    }
                } else if (!isNext) {

                    nextOrdinal = Tip.BEFORE_FIRST_TIP_ORDINAL;
                }
            } else if (lastActiveOrdinal != Tip.BEFORE_FIRST_TIP_ORDINAL) {

                // Forward from the newest tip gives the no-more message; other steps move by one,
                // except going back while the label shows, which redisplays the active tip.
                // Enabled 3, active 1, next: 2. Enabled 3, active 3, label visible, previous: 3.
                if (isNext && lastActiveOrdinal == lastEnabledOrdinal) {

                    nextOrdinal = Tip.NO_MORE_TIPS_ORDINAL;
                } else if (isNext || !isNoMoreTipsLabelVisible) {

                    // Stepping back from tip 0 gives BEFORE_FIRST_TIP_ORDINAL, which the final
                    // branch treats as hiding the tip.
                    nextOrdinal = lastActiveOrdinal + diff;
                } else {

                    nextOrdinal = lastActiveOrdinal;
                }
            } else if (!isNext) {

                // With active BEFORE_FIRST_TIP_ORDINAL, a forward step keeps the default 0 and
                // shows tip 0; a backward one is handled by the last branch below.
                nextOrdinal = Tip.BEFORE_FIRST_TIP_ORDINAL;
            }

            // Only ordinals inside the enabled range are stored as active. NO_MORE_TIPS_ORDINAL shows
            // the message without changing the stored ordinal, so a later step resumes from the same
            // tip.
            if (nextOrdinal >= 0 && nextOrdinal <= lastEnabledOrdinal) {

                Tip.updateLastActiveOrdinal(nextOrdinal);
                showNormalTip(nextOrdinal);
            } else if (isNext && nextOrdinal == Tip.NO_MORE_TIPS_ORDINAL && !isNoMoreTipsLabelVisible) {
                // A no-more message already on screen is not shown a second time.
                showNoMoreTips();
            } else if (!isNext && (isTipShowing || lastEnabledOrdinal == 0)) {

                // Stepping back out of range hides the tip, or with nothing showing just refreshes
                // the progress view.
                if (nextOrdinal == Tip.BEFORE_FIRST_TIP_ORDINAL) {
                    Tip.updateLastActiveOrdinal(Tip.BEFORE_FIRST_TIP_ORDINAL);
                }

                if (isTipShowing) {
                    hideTip();
                } else {
                    tipsProgressView.updateState();
                }
            }
        }
    }

    /**
     * Returns INVALID_APPWIDGET_ID when the activity or intent is missing or has no widget extra,
     * which means not launched from a widget.
     */
    private int getWidgetId() {
        int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        if (getActivity() != null && getActivity().getIntent() != null) {
            widgetId = getActivity().getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        return widgetId;
    }

    /**
     * Chooses the sheet to show, then calls selectExistentSheet. A widget launch, other than the
     * premium-open action, uses that widget's sheet key, first the sheet widget's, then the note
     * widget's. A known sheet outside the first folder run opens directly; otherwise user_sheets
     * is read, which needs a connection.
     */
    private void initializeSheet(final String folderKey, final boolean isFirstTimeWithFolders) {

        int widgetId = getWidgetId();

        String selectedKey = null;

        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID
                && !"widgetOpenPremium".equals(getActivity().getIntent()
                .getStringExtra("widgetActionExtra"))) {

            SharedPreferences defaultPref = Utils.getSharedPreferences();
            selectedKey = defaultPref.getString("widgetSheetSelectedKey" + widgetId, null);

            if(selectedKey == null) {

                selectedKey = defaultPref.getString("widgetNoteSelectedSheetKey" + widgetId, null);
            }
        }

        if (selectedKey != null) {

            selectedSheetKey = selectedKey;
        }

        if (selectedSheetKey != null && !isFirstTimeWithFolders) {

            selectExistentSheet(folderKey);
        } else if (Utils.isNetworkAvailable()) {

            firebase.child("user_sheets").child(uid).addListenerForSingleValueEvent(new DefaultValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (isAttached()) {
                        String newSelectedSheetKey = null;
                        boolean hasNewSelectedSheetKey = false;
                        if (dataSnapshot.getChildrenCount() > 0) {

                            for (DataSnapshot child : dataSnapshot.getChildren()) {

                                // For a previous user with a stored key only that sheet is
                                // accepted; otherwise the first child is taken. A stored key that
                                // is not found leaves newSelectedSheetKey null, so a new first
                                // sheet is created below.
                                if (selectedSheetKey != null && isPreviousUser) {
                                    if (child.getKey() != null && child.getKey().equals(selectedSheetKey)) {

                                        newSelectedSheetKey = child.getKey();
                                        hasNewSelectedSheetKey = true;
                                        break;
                                    }
                                } else {

                                    // Select the first sheet
                                    newSelectedSheetKey = child.getKey();
                                    break;
                                }
                            }

                            if (!hasNewSelectedSheetKey && selectedSheetKey != null) {
                                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("MainFragment: Selected sheet not found. " +
                                        "selectedSheetKey: " + selectedSheetKey + " User: "
                                        + uid));
                            }
                        }

                        SharedPreferences.Editor edit = Utils.getSharedPreferences().edit();

                        if (newSelectedSheetKey == null) {

                            // Marks the new sheet so onInitialized greets with the welcome tip.
                            isFirstSheetCreated = true;

                            // Save the first Sheet
                            DatabaseReference firstSheetRef = firebase.child("user_sheets").child(uid).push();
                            Sheet sheet = new Sheet();
                            sheet.setOwner(uid);
                            sheet.setOwnerName(FirebaseUtils.getUser().getDisplayName());
                            sheet.setCreated(Utils.getTime());
                            sheet.setEdited(Utils.getTime());
                            sheet.setName(getString(R.string.firstSheetName));
                            sheet.setParentFolderKey(folderKey);

                            // initView runs when the write completes; a failed write shows the
                            // empty state at once instead of the loading view.
                            firstSheetRef.setValue(sheet).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                    initView(v, !task.isSuccessful());
                                }
                            });

                            // push() makes the key locally, so the key, tabs and selectedSheet are
                            // set before the write finishes; initView reads selectedSheet when the
                            // completion fires.
                            selectedSheetKey = firstSheetRef.getKey();
                            initSheetTabs();

                            selectedSheet = sheet;
                            SheetsDialogFragment.init(selectedSheet, selectedSheetKey, getChildFragmentManager());

                            edit.putString("sheetSelectedKey", selectedSheetKey);
                            edit.putString("sheetSelectedFolderKey", folderKey);
                            edit.apply();
                        } else {

                            selectedSheetKey = newSelectedSheetKey;

                            // On the first run with folders every existing sheet is moved into the
                            // folder, and sheets without new_order get one formed as folderKey,
                            // "_" and the padded old order.
                            if(isFirstTimeWithFolders) {
                                // Set the parent folder and new order fields of all existent sheets
                                for (DataSnapshot child : dataSnapshot.getChildren()) {

                                    Sheet sheet = child.getValue(Sheet.class);

                                    firebase.child("user_sheets").child(uid).child(child.getKey()).child("parent_folder_key").setValue(folderKey);

                                    if (sheet != null && sheet.getNewOrder() == null) {

                                        firebase.child("user_sheets")
                                                .child(uid)
                                                .child(child.getKey())
                                                .child("new_order")
                                                .setValue(folderKey + "_" + Utils.getPaddingNumber(sheet.getOrder()));
                                    }
                                }
                            }

                            selectExistentSheet(folderKey);
                        }
                    }
                }
            });
        } else {

            showNeedConnectionDialog();
        }
    }

    /**
     * Without a connection and without a cached sheet there is no way forward, so dismissing logs
     * out and returns to login.
     */
    private void showNeedConnectionDialog() {

        DialogUtils.showMessage(getActivity(), getString(R.string.noConnection),
                getString(R.string.noConnectionFirstTime)).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                Utils.logoutAndGoToLogin(getActivity(),
                        "MainFragment: Not logged in when initializing the app. " +
                                "LoginFragment will be shown.");
            }
        });
    }

    /**
     * Stores the key, builds tabs, then reads the sheet once. If it exists, its lock state and
     * folder, falling back to the given folder, are stored and initView runs. If it was deleted,
     * the stored key is cleared and the activity restarts so the next start picks another sheet.
     */
    private void selectExistentSheet(final String folderKey) {

        SharedPreferences.Editor edit = Utils.getSharedPreferences().edit();
        edit.putString("sheetSelectedKey", selectedSheetKey);
        edit.apply();

        initSheetTabs();

        firebase.child("user_sheets").child(uid).child(selectedSheetKey).addListenerForSingleValueEvent(new DefaultValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (isAttached()) {
                    selectedSheet = dataSnapshot.getValue(Sheet.class);
                    SharedPreferences.Editor edit = Utils.getSharedPreferences().edit();

                    if (selectedSheet != null) {

                        SheetsDialogFragment.init(selectedSheet, selectedSheetKey, getChildFragmentManager());
                        edit.putBoolean("isSheetSelectedLocked", selectedSheet.isLocked());
                        edit.putString("sheetSelectedFolderKey", selectedSheet.getParentFolderKey() == null ? folderKey :
                                selectedSheet.getParentFolderKey());
                        edit.apply();

                        initView(v, false);
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("MainFragment: Sheet was deleted. MainActivity will be restarted. selectedSheetKey: "
                                + selectedSheetKey + " User: " + uid));

                        edit.putString("sheetSelectedKey", null);
                        edit.apply();

                        restartActivity();
                    }
                }
            }
        });
    }

    /**
     * Two-step banner tracked by rateTextView's tag: null asks whether the user likes the app; yes
     * moves to "rate", no to "feedback". In "rate", yes opens rating and sets the countdown to -1.
     * In "feedback", yes opens email. Declining, or sending feedback, resets the countdown to 0
     * the first time and -1 later, recording the time for the 7-day check.
     */
    private void initRateButtons() {

        rateBannerView.setVisibility(View.VISIBLE);

        TrackUtils.sendEvent("rate_showed");
        rateTextView.setText(getString(R.string.likeAppText, FirebaseUtils.getSpaceDisplayName()));

        yesTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (rateTextView.getTag() == null) {

                    rateTextView.setText(getString(R.string.rateAppText));
                    rateTextView.setTag("rate");

                    TrackUtils.sendEvent("rate_like_yes");

                    ThemeUtils.setGradientTheme(getActivity(), rateBannerView, true);

                    yesTextView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getColorPrimaryRes()));
                    yesTextView.setText(getString(R.string.sure));

                } else if ("rate".equals(rateTextView.getTag())) {

                    Utils.openAppRating(getContext());

                    TrackUtils.sendEvent("rate_rate_yes");

                    rateBannerView.setVisibility(View.GONE);
                    isRateBannerVisible = false;

                    SharedPreferences.Editor edit = Utils.getSharedPreferences().edit();
                    edit.putInt("countDownToRate", -1);
                    edit.apply();
                } else if ("feedback".equals(rateTextView.getTag())) {

                    Utils.sendEmail(getContext(), getString(R.string.sendUsYourComments), getString(R.string.feedback));

                    TrackUtils.sendEvent("rate_feedback_yes");

                    rateBannerView.setVisibility(View.GONE);
                    isRateBannerVisible = false;

                    final SharedPreferences sharedPref = Utils.getSharedPreferences();
                    boolean isFirstCountDownToRate = sharedPref.getBoolean("firstCountDownToRate", true);

                    SharedPreferences.Editor edit = sharedPref.edit();
                    edit.putInt("countDownToRate", isFirstCountDownToRate ? 0
                            : -1);
                    edit.putLong("lastTimeRateDeclined", Utils.getTime());
                    if (isFirstCountDownToRate) {
                        edit.putBoolean("firstCountDownToRate", false);
                    }
                    edit.apply();
                }
            }
        });

        noTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (rateTextView.getTag() == null) {

                    rateTextView.setTag("feedback");

                    TrackUtils.sendEvent("rate_like_no");

                    ThemeUtils.setGradientTheme(getActivity(), rateBannerView, true);

                    rateTextView.setText(getString(R.string.sendFeedbackText));

                    yesTextView.setTextColor(ContextCompat.getColor(getContext(), ThemeUtils.getColorPrimaryRes()));
                    yesTextView.setText(getString(R.string.sure));
                } else if ("rate".equals(rateTextView.getTag())
                        || "feedback".equals(rateTextView.getTag())) {

                    TrackUtils.sendEvent("rate".equals(rateTextView.getTag()) ? "rate_rate_no" : "rate_feedback_no");

                    rateBannerView.setVisibility(View.GONE);
                    isRateBannerVisible = false;

                    final SharedPreferences sharedPref = Utils.getSharedPreferences();
                    boolean isFirstCountDownToRate = sharedPref.getBoolean("firstCountDownToRate", true);

                    SharedPreferences.Editor edit = sharedPref.edit();
                    edit.putInt("countDownToRate", isFirstCountDownToRate ? 0
                            : -1);
                    edit.putLong("lastTimeRateDeclined", Utils.getTime());
                    if (isFirstCountDownToRate) {
                        edit.putBoolean("firstCountDownToRate", false);
                    }
                    edit.apply();
                }
            }
        });
    }

    /**
     * Binds the sheet header, builds the notes adapter and applies the sheet's sort; it does
     * nothing when detached. It runs from selectExistentSheet and after a first sheet is written.
     */
    private void initView(View v, boolean isEmptyList) {

        // Test if fragment is attached, avoid exception
        if (isAttached()) {
            sheetSelectedContainer = v.findViewById(R.id.sheetSelectedContainer);
            sheetSelectedIcon = v.findViewById(R.id.sheetSelectedIcon);
            sheetSelectedText = v.findViewById(R.id.sheetSelectedText);

            sheetSelectedText.setText(selectedSheet.getName());
            sheetSelectedText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            sheetSelectedText.setLayoutParams(sheetSelectedText.getLayoutParams());

            sheetSelectedIcon.setImageResource(Utils.getIconImageRes(selectedSheet.getIcon(), selectedSheet.isLocked()));

            sheetSelectedContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Showing a dialog after the state is saved would throw, so the click is
                    // ignored then.
                    if (!getChildFragmentManager().isStateSaved()) {

                        // The first header click ends the hint animation and records it so it
                        // never comes back.
                        if(selectedSheetAnimated != null) {

                            Utils.getSharedPreferences().edit().putBoolean("selected_sheet_clicked", true).apply();
                            selectedSheetAnimated.clearAnimation();
                            selectedSheetAnimated.setVisibility(View.GONE);
                        }

                        // Opening the sheets dialog stops the load watchdog.
                        recyclerView.removeCallbacks(internetConnectionRunnable);
                        TrackUtils.sendEvent("sheets_dialog_open");
                        SheetsDialogFragment.show(selectedSheet, selectedSheetKey, getChildFragmentManager());
                    }
                }
            });

            sheetSelectedContainer.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    TrackUtils.sendEvent("sheets_dialog_open_longclick");
                    SheetsDialogFragment.show(selectedSheet, selectedSheetKey, true, 0, getChildFragmentManager());
                    return true;
                }
            });

            if (isEmptyList) {

                setNotesViewState(emptyStateContainer);
            } else {

                setNotesViewState(loading);
            }

            setRecylerTouchListener(isSearchViewOpen);

            // Use a linear layout manager
            layoutManager = new LinearLayoutManager(getActivity());
            // Reverse layout plus stack-from-end puts position 0 at the bottom when notes are
            // added above.
            layoutManager.setStackFromEnd(isAddingNotesAbove);
            layoutManager.setReverseLayout(isAddingNotesAbove);
            recyclerView.setLayoutManager(layoutManager);
            // A row redrawn while it is dragged (the long press selects it) keeps its holder.
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

            if (adapter != null) {

                adapter.cleanup();
            }

            // The new adapter gets the shared selectedKeys, so a restored selection carries over.
            adapter = new NoteAdapter(getChildFragmentManager(), getQueryBySortKey(false), getActivity(),
                    selectedKeys, this, selectedSheet);
            recyclerView.swapAdapter(adapter, true);
            handleInternetConnection();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    // With notes added above, scrolling with positive dy hides the FAB and the
                    // show-tabs button; with notes added below, negative dy hides them; the other
                    // direction shows them.
                    if (dy > 0 && isAddingNotesAbove || dy < 0 && !isAddingNotesAbove) {
                        hideFooterButtons();
                    } else {

                        showFooterButtons();
                    }

                    // Any scroll closes an open color picker.
                    if(colorBarPicker.getVisibility() == View.VISIBLE) {

                        colorBarPicker.hide();
                    }
                }

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // When scrolling stops at either end of the list, the footer buttons come
                    // back.
                    if (!recyclerView.canScrollVertically(1)
                            || !recyclerView.canScrollVertically(-1)) {
                        showFooterButtons();
                    }
                }
            });

            String sort;
            boolean addingNotesAbove;

            // A sheet's own sort wins over the default stored in preferences.
            if(selectedSheet != null && selectedSheet.getSelectedSort() != null) {

                sort = selectedSheet.getSelectedSort();
                addingNotesAbove = selectedSheet.isAddingNotesAbove();
            } else {

                sort = Utils.getSharedPreferences().getString("sort_selected_key", null);
                addingNotesAbove = Utils.getSharedPreferences().getBoolean("sort_notes_above", true);
            }

            // A sheet without its own sort or a default one starts from manual sort with notes
            // added above.
            if(sort == null) {

                setSort("sort_manual", true);
            } else {

                // The adapter above used the fields read in onCreateView; setSort rebuilds it only
                // if this sort or direction differs.
                setSort(sort, addingNotesAbove);
            }

            fabAddNew.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    addNewNote();
                }
            });

            // A query typed before the adapter was replaced is applied to the new one.
            if (StrUtils.isNotEmpty(searchView.getQuery().toString())) {

                adapter.setSearchText(searchView.getQuery().toString());
                noResultsContainer.setVisibility(View.VISIBLE);
            }

            handleWidgetActions();
            Utils.updateWidget(getActivity(), NoteWidgetProvider.class);
            Utils.updateWidget(getActivity(), SheetWidgetProvider.class);
            Utils.updateWidgetLists(getActivity());

            final SharedPreferences sharedPref = Utils.getSharedPreferences();
            // The premium-started dialog needs the stored flag, no premium banner on screen, a
            // monthly or yearly subscription that is on, and a signed-in user.
            if (sharedPref.getBoolean("shouldShowPremiumStarted", false)
                    && premiumBanner.getVisibility() == View.GONE
                    && (Utils.getPremiumState().equals(PremiumState.MONTHLY_ON)
                    || Utils.getPremiumState().equals(PremiumState.YEARLY_ON))
                    && !FirebaseUtils.isAnonymousUser()) {

                shouldShowPremiumStartedDialog = true;
                showPremiumStartedDialogIfApply();

                TrackUtils.sendEvent(Utils.getPremiumState().equals(PremiumState.MONTHLY_ON) ?
                        "premium_monthly_started" : "premium_yearly_started");
            }
        }
    }

    /**
     * Opens the new-note dialog unless one is open or state is saved. Free users stop at
     * getMaxNotesPerSheet() notes, premium users at getMaxNotesPerSheetInTrial(), and an active
     * monthly or yearly subscription skips both. With a limit of N, a sheet holding N notes shows
     * the upgrade dialog.
     */
    private void addNewNote() {

        FragmentManager fm = getChildFragmentManager();

        if(fm.findFragmentByTag("newAdd") == null
                && !fm.isStateSaved()) {

            recyclerView.removeCallbacks(internetConnectionRunnable);

            boolean hasReachedMaxNotes = !Utils.isPremium() && adapter.getItemCount() >= Utils.getMaxNotesPerSheet();
            boolean hasReachedMaxTrialNotes = Utils.isPremium() && adapter.getItemCount() >= Utils.getMaxNotesPerSheetInTrial();

            if (!Utils.getPremiumState().equals(PremiumState.MONTHLY_ON)
                    && !Utils.getPremiumState().equals(PremiumState.YEARLY_ON)
                    && (hasReachedMaxNotes || hasReachedMaxTrialNotes)) {

                TrackUtils.sendEvent(hasReachedMaxTrialNotes ? "max_notes_trial_reached" : "max_notes_reached");
                DialogUtils.showConfirm(getActivity(), getString(R.string.getUnlimitedNotes),
                        getString(hasReachedMaxTrialNotes ?
                                        R.string.getUnlimitedNotesMessageTrial :
                                        R.string.getUnlimitedNotesMessage,
                                hasReachedMaxTrialNotes ? Utils.getMaxNotesPerSheetInTrial() : Utils.getMaxNotesPerSheet()),
                        getString(R.string.seePremium),
                        false, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                new PremiumDialog(getActivity(), R.id.featureNotes).show();
                            }
                        });
            } else {

                showAdd();
            }
        } else if(fm.isStateSaved()) {

            // Showing after state is saved would throw, so the skip is only recorded.
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("MainFragment: new note not showed, fm.isStateSaved()"));
        }
    }

    private void showAdd() {

        // Non-premium users may not add notes to a premium sheet.
        if (selectedSheet.isPremium() && !Utils.isPremium()) {

            DialogUtils.showMessage(getActivity(), getActivity().getString(R.string.actionDenied),
                    getActivity().getString(R.string.actionDeniedEditPremiumSheetMsg));
        } else {

            // The keyboard is requested through invisibleEditText before the dialog opens.
            Utils.showKeyboard(getContext(), invisibleEditText);

            TrackUtils.sendEvent("new_note");
            NoteDialogFragment.newAdd(0, selectedSheet).show(getChildFragmentManager(), "newAdd");

            triedToClose = false;
        }
    }

    /**
     * The callbacks only set pending flags and try the matching dialog; one that cannot show yet
     * waits for a later call.
     */
    private void handleTrialDialogs() {
        Utils.handleTrialDialogs(new Utils.TrialDialogListener() {
            @Override
            public void onTrialExpired() {

                if(!Utils.getSharedPreferences().getBoolean("premiumFinishedShowed", false)) {

                    shouldShowPremiumFinishedDialog = true;
                    showPremiumFinishedDialogIfApply();
                }
            }

            @Override
            public void onTrialStarted(Long serverTrialExpirationTimestamp) {

                shouldShowTrialStartedDialog = true;
                MainFragment.this.serverTrialExpirationTimestamp = serverTrialExpirationTimestamp;
                showTrialStartedDialogIfApply();
            }
        });
    }

    /**
     * Consumes "widgetActionExtra" once by removing it before acting. While the unlock dialog
     * shows, nothing is read, so the action waits for a later call.
     */
    public void handleWidgetActions() {

        if (isAttached()
                && getActivity().getIntent() != null
                && isNotShowingUnlockDialog()) {

            String widgetAction = (String) getActivity().getIntent().getSerializableExtra("widgetActionExtra");
            getActivity().getIntent().removeExtra("widgetActionExtra");

            if ("widgetOpenPremium".equals(widgetAction)) {

                TrackUtils.sendEvent("widget_premium_open");
                new PremiumDialog(getActivity(), R.id.featureWidgets).show();
            } else if ("widgetSheetFabAddNew".equals(widgetAction)) {

                TrackUtils.sendEvent("sheet_widget_new_note_open");

                addNewNote();
            } else if ("widgetSheetOpenApp".equals(widgetAction)) {

                TrackUtils.sendEvent("sheet_widget_app_open");
            } else if ("widgetSheetLockedOpenApp".equals(widgetAction)) {

                TrackUtils.sendEvent("sheet_widget_app_locked_open");
            } else if ("widgetNoteLockedOpenApp".equals(widgetAction)) {

                TrackUtils.sendEvent("note_widget_app_locked_open");
            }
        }
    }

    /**
     * Shown once per flag: it hides the premium banner and sets "premiumFinishedShowed". Anonymous
     * users never get it.
     */
    public void showPremiumFinishedDialogIfApply() {

        if(isAttached()
                && !Utils.getSharedPreferences().getBoolean("premiumFinishedShowed", false)
                && shouldShowPremiumFinishedDialog
                && isNotShowingUnlockDialog()
                && !FirebaseUtils.isAnonymousUser()) {

            shouldShowPremiumFinishedDialog = false;
            hidePremiumBanner();

            new PremiumDialog(getActivity(), getString(R.string.premiumFinished),
                    getString(Utils.isPremiumAlreadyFinished() ? R.string.premiumFinishedMsgWithoutFreeMinutes : R.string.premiumFinishedMsg)).show();

            SharedPreferences.Editor edit = Utils.getSharedPreferences().edit();
            edit.putBoolean("premiumFinishedShowed", true);
            edit.apply();
        }
    }

    public void showTrialStartedDialogIfApply() {

        if(isAttached()
                && shouldShowTrialStartedDialog
                && isNotShowingUnlockDialog()) {

            shouldShowTrialStartedDialog = false;

            // Clearing "shouldShowPremiumStarted" keeps the premium-started dialog from also
            // appearing for this trial.
            final SharedPreferences edit = Utils.getSharedPreferences();
            SharedPreferences.Editor edit1 = edit.edit();
            edit1.putBoolean("shouldShowPremiumStarted", false);
            edit1.apply();

            // The end time passed on is the server timestamp minus the stored "serverTimeOffset"
            // plus 15,000 ms; 1,000,000 with an offset of 5,000 gives 1,010,000.
            new PremiumDialog(getActivity(), getString(R.string.premiumStartedTitle),
                    Utils.buildCurrentTrialMsg(serverTrialExpirationTimestamp - edit.getLong("serverTimeOffset", 0)
                            + 15000L)).show();
        }
    }

    public void showPremiumStartedDialogIfApply() {

        if(isAttached()
                && shouldShowPremiumStartedDialog
                && isNotShowingUnlockDialog()) {

            shouldShowPremiumStartedDialog = false;
            SharedPreferences edit = Utils.getSharedPreferences();

            // Skipped in the two trial states, which get the trial dialog instead.
            if(edit.getBoolean("shouldShowPremiumStarted", false)
                    && !Utils.getPremiumState().equals(PremiumState.TRY_ON_FIRST)
                    && !Utils.getPremiumState().equals(PremiumState.TRY_ON_FREQUENT)) {

                SharedPreferences.Editor edit1 = edit.edit();
                edit1.putBoolean("shouldShowPremiumStarted", false);
                edit1.apply();

                new PremiumDialog(getActivity(), getString(R.string.premiumStartedTitle),
                        getString(R.string.premiumStartedMsg)).show();
            }
        }
    }

    /**
     * Turns drag-to-reorder on when the sort is manual and off otherwise. The helper is built once
     * and reattached; attaching null removes its touch handling.
     */
    private void updateManualSortingEnabled() {

        if(!adapter.isManualOrderingEnabled()
                && "sort_manual".equals(selectedSortKey)) {

            adapter.setManualOrderingEnabled(true);
            if (ith == null) {

                ItemTouchHelper.Callback callback =
                        new ItemTouchHelper.Callback() {

                            @Override
                            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

                                // Notify their move
                                adapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());

                                // Update list order
                                adapter.swapItems(source.getAdapterPosition(), target.getAdapterPosition());
                                return true;
                            }

                            @Override
                            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                                super.onSelectedChanged(viewHolder, actionState);

                                // The adapter is told whether a drag is in progress on every state
                                // change.
                                adapter.setState(actionState);

                                // If action is ACTION_STATE_IDLE, draggin action has finished, call adapter to update order in Firebase
                                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {

                                    TrackUtils.sendEvent("selection_manual_sort_finished");

                                    // Update entire list order
                                    adapter.saveOrder();
                                    
                                    // Update SheetWidget only when the dragging action has finished
                                    Utils.updateWidget(getActivity(), SheetWidgetProvider.class);
                                }
                            }

                            @Override
                            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                                        ItemTouchHelper.DOWN |
                                        ItemTouchHelper.UP |
                                        ItemTouchHelper.START |
                                        ItemTouchHelper.END);
                            }

                            @Override
                            public boolean isLongPressDragEnabled() {

                                // No dragging while searching, since the list is filtered.
                                return !isSearchViewOpen;
                            }

                            @Override
                            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                            }
                        };
                ith = new ItemTouchHelper(callback);
            }
            ith.attachToRecyclerView(recyclerView);
        } else if (ith != null && !"sort_manual".equals(selectedSortKey)) {

            adapter.setManualOrderingEnabled(false);
            ith.attachToRecyclerView(null);
        }
    }

    /**
     * A new note hides the tip, leaves the empty state if it was showing, and scrolls to the
     * note's position.
     */
    @Override
    public void onNoteAdded(Note note, int position) {
        hideTip();
        updateListProgress();

        if (recyclerView.getVisibility() != View.VISIBLE) {

            setNotesViewState(recyclerView);
        }
        recyclerView.scrollToPosition(position);
    }

    /**
     * Manual sort leaves the scroll alone; edited and color sorts scroll to the new position, and
     * other sorts to the old one.
     */
    @Override
    public void onNoteMoved(Note note, int toPosition, int fromPosition) {

        if (!"sort_manual".equals(selectedSortKey)) {

            if ("sort_edited".equals(selectedSortKey)
                    || "sort_color".equals(selectedSortKey)) {

                recyclerView.scrollToPosition(toPosition);
            } else {

                recyclerView.scrollToPosition(fromPosition);
            }
        }
    }

    /**
     * Besides tips and progress, any note widget pointing at the deleted note loses its note
     * settings and is refreshed; the footer buttons come back.
     */
    @Override
    public void onNoteDeleted(Note note, String noteKey) {

        // Deleting the last note while tips are blocked at WELCOME_TIP_ORDINAL, or during the first
        // run of tips, enables tip 0 and shows the introduction.
        int lastEnabledOrdinal = Tip.getLastEnabledOrdinal();
        if ((adapter.getItemCount() == 0
                && lastEnabledOrdinal == Tip.WELCOME_TIP_ORDINAL)
                || Tip.isFirstTimeWithTips()) {

            closeTip.setVisibility(View.VISIBLE);
            Tip.updateLastEnabledOrdinal(0);
            Tip.setExtraTipUsed(false);
            showNewTipMessage();
        } else {

            updateListProgress();
        }

        // When the list becomes empty, the empty state returns and a pending tip may be unlocked
        // and introduced.
        if(adapter.getItemCount() == 0) {

            setNotesViewState(emptyStateContainer);
            updateNewTipIfApply();
            if (hasNewTip) {

                showNewTipMessage();
            }
        }

        boolean updateNoteWidget = false;

        int[] widgets = AppWidgetManager.getInstance(getActivity())
                .getAppWidgetIds(new ComponentName(getActivity(), NoteWidgetProvider.class));

        SharedPreferences defaultPref = Utils.getSharedPreferences();
        // Each note widget stores its note under "widgetNoteSelectedKey" plus its id; widgets
        // matching the deleted key have all three per-widget keys removed.
        for (int widgetId : widgets) {
            String noteKeyWidget = defaultPref.getString("widgetNoteSelectedKey" + widgetId, null);

            if (noteKeyWidget != null && noteKeyWidget.equals(noteKey)) {

                updateNoteWidget = true;
                SharedPreferences.Editor edit = defaultPref.edit();
                edit.remove("widgetNoteSelectedSheetKey" + widgetId);
                edit.remove("widgetNoteSelectedSheetLocked" + widgetId);
                edit.remove("widgetNoteSelectedKey" + widgetId);
                edit.apply();
            }
        }

        if (updateNoteWidget) {

            Utils.updateWidget(getActivity(), NoteWidgetProvider.class);
            Utils.updateWidgetLists(getActivity());
        }

        showFooterButtons();
    }

    /**
     * Shows exactly one of the list, the loading view and the empty state. Under the empty state
     * the list is INVISIBLE rather than GONE, which keeps the load watchdog from firing. Loading
     * fades out in a posted animation and becomes GONE at its end; while loading, the texts fade
     * in up to 1, .66 and .33 alpha.
     */
    private void setNotesViewState(View view) {
        // Read before hiding, so the fade-in below runs only when the empty state was not already
        // visible.
        boolean emptyStateWasShowing = emptyStateContainer.getVisibility() == View.VISIBLE;

        recyclerView.setVisibility(view == emptyStateContainer ? View.INVISIBLE : View.GONE);

        loadingText1.setVisibility(view == loading ? View.VISIBLE : View.GONE);
        loadingText1.setVisibility(view == loading ? View.VISIBLE : View.GONE);
        loadingText1.setVisibility(view == loading ? View.VISIBLE : View.GONE);
        emptyStateContainer.setVisibility(View.GONE);

        if (view != loading) {
            loading.post(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        Animation loadingFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_loading);
                        loadingFadeOut.setAnimationListener(new DefaultAnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                loading.setVisibility(View.GONE);
                            }
                        });
                        loading.startAnimation(loadingFadeOut);
                    }
                }
            });
        } else {
            loadingText1.startAnimation(Utils.buildFadingAnimation(0f, 1f));
            loadingText2.startAnimation(Utils.buildFadingAnimation(0f, .66f));
            loadingText3.startAnimation(Utils.buildFadingAnimation(0f, .33f));
        }

        view.setVisibility(View.VISIBLE);

        // If not visible yet
        if (view == emptyStateContainer && !emptyStateWasShowing && getContext() != null) {

            view.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        }
    }

    @Override
    public void onToggleNote(Note note, final int newPosition) {

        // Posted so the scroll uses positions after the toggle's list change.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {

                layoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), newPosition);
            }
        });

        showFooterButtons();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (isInMultiWindowMode) {

            fabAddNew.setSize(FloatingActionButton.SIZE_MINI);
        } else {

            fabAddNew.setSize(FloatingActionButton.SIZE_NORMAL);
        }
    }

    /**
     * Applies a sort without storing it as the default, then refreshes drag support and widget
     * lists.
     */
    private void setSort(String sortKey, boolean addNotesAbove) {
        updateSorting(sortKey, addNotesAbove, false);
        updateManualSortingEnabled();
        Utils.updateWidgetLists(getActivity());
    }

    /**
     * With onlyThisSheet the choice is saved on the sheet; otherwise the sheet's own sort is
     * removed and the choice becomes the app default, which always forces a rebuild. The local
     * sheet object is updated too, so later reads agree without reloading.
     */
    @Override
    public void onSortSelected(String sortKey, boolean addNotesAbove, boolean onlyThisSheet) {

        DatabaseReference sheetRef = FirebaseUtils.getRef().child("user_sheets").child(FirebaseUtils.getUid()).child(selectedSheetKey);

        if(onlyThisSheet) {

            sheetRef.child("selected_sort").setValue(sortKey);
            sheetRef.child("is_adding_notes_above").setValue(addNotesAbove);

            selectedSheet.setSelectedSort(sortKey);
            selectedSheet.setIsAddingNotesAbove(addNotesAbove);
        } else {

            sheetRef.child("selected_sort").removeValue();
            sheetRef.child("is_adding_notes_above").removeValue();

            selectedSheet.setSelectedSort(null);
            selectedSheet.setIsAddingNotesAbove(false);
        }

        updateSorting(sortKey, addNotesAbove, !onlyThisSheet);
        updateManualSortingEnabled();
        Utils.updateWidgetLists(getActivity());
    }

    /**
     * Rebuilds only when direction or key changed, or when byDefault is set. From "sort_manual" to
     * "sort_edited" rebuilds; the same key and direction without byDefault changes nothing.
     */
    private void updateSorting(String sortKey, boolean addNotesAbove, boolean byDefault) {
        if ((addNotesAbove != isAddingNotesAbove)
                || (selectedSortKey != null && !selectedSortKey.equals(sortKey))
                || (selectedSortKey == null && sortKey != null)
                || byDefault) {

            TrackUtils.sendEvent("main_sorting_changed");

            selectedSortKey = sortKey;
            isAddingNotesAbove = addNotesAbove;

            if(byDefault) {

                SharedPreferences.Editor edit = Utils.getSharedPreferences().edit();
                edit.putBoolean("sort_notes_above", addNotesAbove);
                edit.putString("sort_selected_key", sortKey);
                edit.apply();
            }

            layoutManager.setStackFromEnd(isAddingNotesAbove);
            layoutManager.setReverseLayout(isAddingNotesAbove);

            // The old adapter is cleaned up before a new one with the changed query replaces it;
            // loading shows until onInitialized.
            adapter.cleanup();

            // Set up our adapter
            NoteAdapter adapter = new NoteAdapter(getChildFragmentManager(), getQueryBySortKey(true), getActivity(),
                    selectedKeys, this, selectedSheet);
            recyclerView.swapAdapter(adapter, true);

            this.adapter = adapter;
            setNotesViewState(loading);
            handleInternetConnection();
        }
    }

    private Query getQueryBySortKey(boolean isChangingSorting) {

        return Utils.getQueryBySortKey(firebase, selectedSheetKey, selectedSortKey, isAddingNotesAbove, isChangingSorting);
    }

    /**
     * Dismisses the sheets dialog, drops the search listeners and cleans up both adapters before
     * destruction.
     */
    @Override
    public void onDestroy() {
        SheetsDialogFragment.dismissDialog(getChildFragmentManager());
        // Disconnect the listener, otherwise could cause memory leaks
        searchView.setOnQueryTextListener(null);
        searchView.setOnCloseListener(null);
        queryTextListener = null;

        if (adapter != null) {

            adapter.cleanup();
        }

        if (sheetTabsAdapter != null) {

            sheetTabsAdapter.cleanup();
        }

        super.onDestroy();
    }

    private void showThemeDialog() {

        FragmentManager fm = getChildFragmentManager();

        if (fm.findFragmentByTag("themesDialog") == null) {

            new ThemesDialogFragment().show(fm, "themesDialog");
        }
    }

    /**
     * Every menu click stops the load watchdog and enables the FAB. Returning false lets the click
     * continue, which for search lets the SearchView expand.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        recyclerView.removeCallbacks(internetConnectionRunnable);
        setFabEnabled(true);

        switch (item.getItemId()) {

            case R.id.action_premium:
                new PremiumDialog(getActivity()).show();
                break;
            case R.id.action_select_all:

                if (adapter != null) {

                    TrackUtils.sendEvent("main_select_all");
                    adapter.selectAllNotes();
                }
                break;
            case R.id.action_search:

                return false;
            case R.id.action_sort:
                TrackUtils.sendEvent("main_sorting_open");

                // The last argument tells the dialog whether the sheet has its own sort.
                SortDialog.show(getActivity(), this, selectedSortKey, isAddingNotesAbove,
                        selectedSheet.getSelectedSort() == null ? false : true);

                break;
            case R.id.action_pdf:

                if (Utils.isPremium()) {

                    Intent intent = new Intent(getActivity(), PdfActivity.class);

                    StringBuilder builder = new StringBuilder();

                    boolean isFirstOrLast;

                    for (int i = 0; i < adapter.getItemCount(); i++) {

                        Note note = adapter.getItem(i);
                        // Marks the note drawn at the top: the last position when the layout is
                        // reversed, position 0 otherwise.
                        isFirstOrLast = (isAddingNotesAbove && i == adapter.getItemCount() - 1)
                                || (!isAddingNotesAbove && i == 0);
                        StrUtils.formatPdfString(getContext(), builder, note, isAddingNotesAbove, isFirstOrLast);
                    }

                    MyApplication.pdfHtmlContent = builder.toString();

                    startActivity(intent);
                } else {

                    new PremiumDialog(getActivity(), R.id.featurePdf).show();
                }
                break;
            case R.id.action_share:

                if (adapter != null) {

                    TrackUtils.sendEvent("main_shared");

                    StringBuilder builder = new StringBuilder();

                    // Same reverse-order text as the selection share, over every note in the
                    // sheet.
                    for (int i = 0; i < adapter.getItemCount(); i++) {

                        Note note = adapter.getItem(i);
                        builder.insert(0, "\n\n");
                        builder.insert(0, StrUtils.fromHtml(note.getText()));
                        builder.insert(0, note.isChecked() ? "✅ " : "⚪ ");
                    }

                    String fullNoteText = builder.toString();

                    Utils.share(getActivity(), sheetSelectedText.getText().toString(), fullNoteText, loadingDialog);
                }

                break;
            case R.id.action_login:
                TrackUtils.sendEvent("main_login");

                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            case R.id.action_settings:

                new SettingsDialog(getActivity()).show();

                break;
            case R.id.action_privacy:

                PasswordDialog.show(getActivity());
                break;
            case R.id.action_theme:

                showThemeDialog();
                break;

            // The trash view needs premium, a loaded sheet and a signed-in user; otherwise the
            // premium dialog opens.
            case R.id.action_trash:

                if (Utils.isPremium()
                        && selectedSheet != null
                        && selectedSheetKey != null
                        && FirebaseUtils.getUid() != null) {

                    new NotesDialog(getActivity(), getChildFragmentManager(), selectedSheet, selectedSheetKey, Integer.MAX_VALUE, FirebaseUtils.getUid()).show();
                } else {

                    // If not premium, trash bin is disabled
                    new PremiumDialog(getActivity(), R.id.featureTrash).show();
                }

                break;
        }

        // The query listener is set again after every menu click.
        searchView.setOnQueryTextListener(queryTextListener);

        return false;
    }

    /**
     * Handles the sheets dialog result. A sheet with a trash note key restores that trashed note
     * into the chosen sheet. Otherwise, with copyingNotes and the selection bar visible, the
     * selected notes are copied; if not, the chosen sheet becomes the selected one, and an add-tab
     * flow gives it a tab.
     */
    @Override
    public void onSheetSelected(Sheet sheet, String key, boolean isCancelled, boolean isNewSheet) {

        if (selectedSheet != null
                && selectedSheet.getTrashNoteKey() != null
                && FirebaseUtils.getUid() != null
                && key != null) {

            if (!isCancelled) {

                showFooterButtons();
                final String trashNoteKey = selectedSheet.getTrashNoteKey();

                final DatabaseReference trashRef = FirebaseUtils.getRef()
                        .child("user_trash_notes")
                        .child(FirebaseUtils.getUid())
                        .child(trashNoteKey);
                // Copies the raw trashed value into the chosen sheet under a new key, then deletes
                // it from trash; the toast only shows if still attached.
                trashRef.addListenerForSingleValueEvent(new DefaultValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if (FirebaseUtils.getUid() != null) {

                            FirebaseUtils.getRef().child("sheet_notes").child(key).push().setValue(dataSnapshot.getValue());
                            FirebaseUtils.getRef().child("user_trash_notes").child(FirebaseUtils.getUid()).child(trashNoteKey).removeValue();

                            if (getActivity() != null && isAdded()) {

                                Toast.makeText(getActivity(), getActivity().getString(R.string.noteMoved), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }

            // The trash key is cleared even when cancelled, so the next result is handled
            // normally.
            selectedSheet.setTrashNoteKey(null);

        } else {

            recyclerView.removeCallbacks(internetConnectionRunnable);

            if (!isCancelled) {

                showFooterButtons();

                // FAB and progress reset while another sheet loads; later branches enable the FAB
                // again.
                setFabEnabled(false);
                resetListProgress();
            } else {

                // A cancelled "copy to" copies nothing later.
                copyingNotes = false;
            }

            // A new sheet has no notes, so the empty state shows at once instead of loading.
            if (isNewSheet && !copyingNotes) {

                setNotesViewState(emptyStateContainer);
                setFabEnabled(true);
                hideTip();
            } else if (Tip.getLastEnabledOrdinal() != Tip.WELCOME_TIP_ORDINAL) {
                hideTip();
            }

            if (sheet != null
                    && !isCancelled
                    && FirebaseUtils.getUid() != null
                    && addingSheetTab) {

                // A sheet without a tab gets tab_order 1, which puts it in the tab query, and
                // onTabAdded then ends the flow; a sheet already shown as a tab ends it here.
                if (sheet.getTabOrder() <= 0) {

                    FirebaseUtils.getRef()
                            .child("user_sheets")
                            .child(FirebaseUtils.getUid())
                            .child(key)
                            .child("tab_order")
                            .setValue(1);
                } else {

                    addingSheetTab = false;
                }
            }

            if (sheet != null
                    && copyingNotes
                    && selectionAppBar.getVisibility() == View.VISIBLE
                    && !isCancelled) {

                setFabEnabled(true);
                copyingNotes = false;

                if(sheet.isPremium() && !Utils.isPremium()) {

                    DialogUtils.showMessage(getActivity(), getActivity().getString(R.string.actionDenied),
                            getActivity().getString(R.string.actionDeniedEditPremiumSheetMsg));
                } else {

                    if (!key.equals(selectedSheetKey)) {
                        TrackUtils.sendEvent(adapter.getSelectedNotesKeys().size() == 1 ?
                                "selection_single_copy_to_finished" : "selection_multiple_copy_to_finished");
                    } else {

                        TrackUtils.sendEvent(adapter.getSelectedNotesKeys().size() == 1 ?
                                "selection_single_copy_finished_changed" : "selection_multiple_copy_finished_changed");
                    }

                    for (int i = 0; i < adapter.getItemCount(); i++) {

                        if (adapter.getSelectedNotesKeys().contains(adapter.getRef(i).getKey())) {

                            Note noteToCopy = adapter.getItem(i);

                            // Order and reminder are changed only for the write and restored
                            // afterwards, so the local note stays as it was; the copy's order is
                            // the current time.
                            long prevOrder = noteToCopy.getOrder();
                            noteToCopy.setOrder(Utils.getTime());

                            Reminder prevReminder = noteToCopy.getReminder();

                            if (noteToCopy.hasReminder()) {

                                // Make copy to avoid modifying original and delete reminders
                                final Reminder reminderToCopy = noteToCopy.getReminder().clone();
                                int descriptionLength = reminderToCopy.getDescription().length();
                                reminderToCopy.setTitle(getString(R.string.reminderTitleNote, sheet.getName(),
                                        buildReminderTitle(reminderToCopy, descriptionLength)));
                                // The copy's reminder names the target sheet and runs one second
                                // later. Calendar events in this class are deleted by matching
                                // time and description, so the shift keeps the copy's event apart
                                // from the original's.
                                reminderToCopy.setTime(reminderToCopy.getTime() + 1000);

                                Utils.executeWithReminderLoading(getActivity(), new Utils.ExecuteListener() {
                                    @Override
                                    public void doInBackground() {
                                        CalendarUtils.addEvent(reminderToCopy.getCalendarOwner(),
                                                reminderToCopy.getCalendarTitle(),
                                                reminderToCopy.getTitle(),
                                                reminderToCopy.getDescription(),
                                                reminderToCopy.getTime(),
                                                reminderToCopy.getTime() + 1,
                                                reminderToCopy.getRepeat());
                                    }
                                });
                                noteToCopy.setReminder(reminderToCopy);
                            }

                            // Written while the temporary order and reminder are in place.
                            firebase.child("sheet_notes").child(key).push().setValue(noteToCopy);

                            noteToCopy.setReminder(prevReminder);
                            noteToCopy.setOrder(prevOrder);
                        }
                    }

                    Utils.showBottomMenuToast(getString(R.string.notesCopied, sheet.getName()), false);

                    Utils.updateWidgetLists(getActivity());
                }
            } else {

                final SharedPreferences sharedPref = Utils.getSharedPreferences();
                // Choosing the current sheet while no sheet key is stored falls back to the user's
                // first readable sheet.
                if (key.equals(selectedSheetKey)
                        && sharedPref.getString("sheetSelectedKey", null) == null) {

                    FirebaseUtils.getRef().child("user_sheets").child(uid).addListenerForSingleValueEvent(new DefaultValueEventListener() {

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            if (isAttached()) {
                                // Select the first sheet
                                for (DataSnapshot child : dataSnapshot.getChildren()) {

                                    Sheet sheet = child.getValue(Sheet.class);

                                    if (sheet != null) {

                                        updateSelectedSheet(sheet, child.getKey(), sharedPref, isNewSheet);
                                        break;
                                    }
                                }
                            }
                        }
                    });
                } else {

                    if (sheet != null) {

                        updateSelectedSheet(sheet, key, sharedPref, isNewSheet);
                    } else {

                        // A null sheet leaves the selection as it is and only re-enables the list
                        // controls.
                        updateListProgress();
                        setFabEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Updates header, preferences and sort for the chosen sheet; only a different key rebuilds
     * tabs and adapter. Does nothing before initView bound the header or when detached.
     */
    private void updateSelectedSheet(final Sheet sheet, String key, SharedPreferences sharedPref, boolean isNewSheet) {

        if (sheetSelectedText != null && isAdded()) {
            sheetSelectedText.setText(sheet.getName());
            sheetSelectedText.setLayoutParams(sheetSelectedText.getLayoutParams());
            sheetSelectedIcon.setImageResource(Utils.getIconImageRes(sheet.getIcon(), sheet.isLocked()));

            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putBoolean("isSheetSelectedLocked", sheet.isLocked());
            edit.putString("sheetSelectedFolderKey", sheet.getParentFolderKey());
            edit.putString("sheetSelectedKey", key);
            edit.apply();

            selectedSheet = sheet;

            if (selectedSheet.getSelectedSort() != null) {

                selectedSortKey = selectedSheet.getSelectedSort();
                isAddingNotesAbove = selectedSheet.isAddingNotesAbove();
            } else {

                // Without a sheet sort the stored default applies, falling back to manual sort
                // with notes above.
                selectedSortKey = sharedPref.getString("sort_selected_key", "sort_manual");
                isAddingNotesAbove = sharedPref.getBoolean("sort_notes_above", true);
            }

            if(!key.equals(selectedSheetKey)) {

                TrackUtils.sendEvent("sheet_changed");

                // Set before getQueryBySortKey so the new adapter queries the new sheet.
                selectedSheetKey = key;

                updateTabs();

                if (adapter != null) {

                    adapter.cleanup();
                }

                // Set up our adapter
                adapter = new NoteAdapter(getChildFragmentManager(), getQueryBySortKey(false), getActivity(), selectedKeys,
                        this, selectedSheet);
                // For a new sheet onSheetSelected already showed the empty state, so no loading
                // view or watchdog is started.
                if (!isNewSheet) {
                    handleInternetConnection();
                    setNotesViewState(loading);
                }
                layoutManager.setStackFromEnd(isAddingNotesAbove);
                layoutManager.setReverseLayout(isAddingNotesAbove);
                recyclerView.swapAdapter(adapter, true);

                // Lets the sheets dialog open the new sheet's parent folder.
                SheetsDialogFragment.tryOpenParentFolder(getChildFragmentManager(), selectedSheet);
            } else {

                updateListProgress();
                setFabEnabled(true);
            }

            updateManualSortingEnabled();
        }
    }

    /**
     * Restarts the watchdog: removes any pending run and posts one after Utils.getLoadingDelay().
     */
    private void handleInternetConnection() {

        recyclerView.removeCallbacks(internetConnectionRunnable);
        recyclerView.postDelayed(internetConnectionRunnable, Utils.getLoadingDelay());
    }

    @Override
    public void onPause() {
        if (recyclerView != null) {
            recyclerView.removeCallbacks(internetConnectionRunnable);
        }
        super.onPause();
    }

    /**
     * Runs in the background with a loading indicator. The reminder's calendar event is deleted
     * when permitted; premium users get the note copied to trash before it is removed.
     */
    @Override
    public void onDeleteNote(final Note item, final String noteKey) {

        Utils.executeWithReminderLoading(getActivity(), new Utils.ExecuteListener() {
            @Override
            public void doInBackground() {
                // Destroy reminder
                if (item.hasReminder() && Utils.hasCalendarPermission(getActivity())) {

                    Reminder reminder = item.getReminder();
                    CalendarUtils.deleteEvent(reminder.getCalendarOwner(),
                            reminder.getCalendarTitle(),
                            reminder.getTime(),
                            StrUtils.fromHtml(item.getText()).toString());
                }

                if (Utils.isPremium()) {

                    Utils.copyNoteToTrash(item, new OnFinishedListener<Void>() {
                        @Override
                        public void onFinished(Void result) {

                            deleteNoteAndUpdateWidget(noteKey);
                        }
                    });
                } else {

                    deleteNoteAndUpdateWidget(noteKey);
                }
            }
        });
    }

    private void deleteNoteAndUpdateWidget(String noteKey) {
        // Removes the note by key from the selected sheet; premium deletions only reach here after
        // the trash copy.
        firebase.child("sheet_notes").child(selectedSheetKey).child(noteKey).removeValue();
        Utils.updateWidgetLists(getActivity());
    }

    @Override
    public void onEditNote(final Note item, final String noteKey, final String prevCalendarOwner,
                           final String prevCalendarTitle, final long prevReminderTime, final String prevReminderDescription,
                           boolean updateReminder) {

        // With a reminder change and permission, description and title are rebuilt from the note
        // text. prevReminderTime -1 means no previous event, so one is added; any other value
        // updates the event found by old time and description. The note is written, then scrolled
        // to.
        if (updateReminder
                && Utils.hasCalendarPermission(getActivity())) {

            Utils.executeWithReminderLoading(getActivity(), new Utils.ExecuteListener() {
                @Override
                public void doInBackground() {
                    Reminder itemReminder = item.getReminder();

                    if (itemReminder != null) {

                        itemReminder.setDescription(StrUtils.fromHtml(item.getText()).toString());
                        int descriptionLength = itemReminder.getDescription().length();
                        itemReminder.setTitle(getString(R.string.reminderTitleNote,
                                selectedSheet.getName(),
                                buildReminderTitle(itemReminder, descriptionLength)));

                        if (prevReminderTime == -1) {

                            CalendarUtils.addEvent(itemReminder.getCalendarOwner(), itemReminder.getCalendarTitle(),
                                    itemReminder.getTitle(), itemReminder.getDescription(),
                                    itemReminder.getTime(), itemReminder.getTime() + 1, itemReminder.getRepeat());
                        } else {

                            CalendarUtils.updateEvent(itemReminder.getCalendarOwner(), itemReminder.getCalendarTitle(),
                                    prevReminderTime, prevReminderDescription,
                                    itemReminder.getTitle(), itemReminder.getDescription(),
                                    itemReminder.getTime(), itemReminder.getTime() + 1, itemReminder.getRepeat());
                        }

                    } else if (prevReminderTime >= 0) {

                        // The reminder was removed, so the old event is deleted by its previous
                        // details.
                        CalendarUtils.deleteEvent(prevCalendarOwner, prevCalendarTitle, prevReminderTime, prevReminderDescription);
                    }

                    firebase.child("sheet_notes").child(selectedSheetKey).child(noteKey).setValue(item);

                    Utils.updateWidgetLists(getActivity());
                }
            }, new Utils.PostExecuteListener() {
                @Override
                public void onPostExecute() {
                    scrollToNoteIfApply(noteKey);
                }
            });
        } else {

            firebase.child("sheet_notes").child(selectedSheetKey).child(noteKey).setValue(item);

            Utils.updateWidgetLists(getActivity());

            // If it was launched from a widget, we need to scroll to the edited note.
            scrollToNoteIfApply(noteKey);
        }
    }

    /**
     * Only after a widget-launched edit; the flag is consumed. With notes added above, the target
     * is one past the note unless that passes the end: 5 notes, note at 2 gives 3; note at 4 stays
     * 4.
     */
    private void scrollToNoteIfApply(String noteKey) {
        if (isEditFromWidget && adapter != null) {
            isEditFromWidget = false;
            int noteKeyPosition = adapter.getNoteKeyPosition(noteKey);

            if (noteKeyPosition >= 0) {

                if (isAddingNotesAbove) {

                    int newPosition = noteKeyPosition + 1;

                    if (adapter.getItemCount() - 1 < newPosition) {

                        newPosition = noteKeyPosition;
                    }

                    noteKeyPosition = newPosition;
                }

                layoutManager.scrollToPosition(noteKeyPosition);
            }
        }
    }

    @Override
    public void onAddNote(Note note, List<Note> manyNotes) {

        // The header hint starts after a note is added, until the header has been clicked.
        if(selectedSheetAnimated != null && !Utils.getSharedPreferences().getBoolean("selected_sheet_clicked", false)) {

            selectedSheetAnimated.setVisibility(View.VISIBLE);
            selectedSheetAnimated.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_fade_repeat));
        }

        addNotesInOrder(getActivity(), firebase, selectedSheet, selectedSheetKey, isAddingNotesAbove, note, manyNotes, null);
    }

    /**
     * Switches to the target sheet first, then adds with the passed sheet and key, which shadow
     * the fields.
     */
    @Override
    public void onAddNoteShared(Note note, List<Note> manyNotes, Sheet selectedSheet, String selectedSheetKey) {
        onSheetSelected(selectedSheet, selectedSheetKey, false, false);
        addNotesInOrder(getActivity(), firebase, selectedSheet, selectedSheetKey, isAddingNotesAbove, note, manyNotes, null);
    }

    /**
     * Static so other screens can add notes with their own activity and database reference. With a
     * reminder, calendar work and writes run in the background; otherwise the write happens at
     * once.
     */
    public static void addNotesInOrder(final Activity activity,
                                       final DatabaseReference firebase,
                                       final Sheet selectedSheet,
                                       final String selectedSheetKey,
                                       final boolean isAddingNotesAbove,
                                       final Note note,
                                       final List<Note> manyNotes,
                                       final NotesDialog.OnNoteAddedListener listener) {

        final Reminder reminder = note.getReminder();
        final boolean hasReminder = reminder != null;
        List<String> reminderDescriptionList = new ArrayList<>();

        if (isAddingNotesAbove) {

            // Reversed in place, changing the caller's list, before updateNotes gives increasing
            // orders, so with notes added above the last entry gets the lowest order.
            Collections.reverse(manyNotes);
        }

        if (hasReminder) {

            // Remembers the calendar last used for reminders.
            SharedPreferences.Editor edit = Utils.getSharedPreferences().edit();
            edit.putString("lastCalendarOwnerSaved", reminder.getCalendarOwner());
            edit.putString("lastCalendarTitleSaved", reminder.getCalendarTitle());
            edit.apply();

            Utils.executeWithReminderLoading(activity, new Utils.ExecuteListener() {
                @Override
                public void doInBackground() {
                    // reminderDescriptionList gets at most one entry, the main note's text, so the
                    // reversal and join below give that text or an empty string.
                    if (isAddingNotesAbove && !note.getText().isEmpty()) {

                        reminderDescriptionList.add(StrUtils.fromHtml(note.getText()).toString());
                    }

                    if (!manyNotes.isEmpty()) {

                        // Each extra note gets its own cloned reminder, its text as description,
                        // and its own calendar event.
                        for (Note manyNote : manyNotes) {

                            Reminder newReminder = reminder.clone();
                            newReminder.setDescription(StrUtils.fromHtml(manyNote.getText()).toString());
                            int descriptionLength = newReminder.getDescription().length();
                            newReminder.setTitle(activity.getString(R.string.reminderTitleNote, selectedSheet.getName(),
                                    buildReminderTitle(newReminder, descriptionLength)));
                            CalendarUtils.addEvent(newReminder.getCalendarOwner(), newReminder.getCalendarTitle(),
                                    newReminder.getTitle(), newReminder.getDescription(), newReminder.getTime(),
                                    newReminder.getTime() + 1, newReminder.getRepeat());
                            manyNote.setReminder(newReminder);
                        }
                    }

                    if (!isAddingNotesAbove && !note.getText().isEmpty()) {

                        reminderDescriptionList.add(StrUtils.fromHtml(note.getText()).toString());
                    }

                    StringBuilder builder = new StringBuilder();

                    Collections.reverse(reminderDescriptionList);

                    for (String descriptionString : reminderDescriptionList) {

                        builder.append(descriptionString);
                    }
                    reminder.setDescription(builder.toString());
                    int descriptionLength = reminder.getDescription().length();
                    reminder.setTitle(activity.getString(R.string.reminderTitleNote, selectedSheet.getName(),
                            buildReminderTitle(reminder, descriptionLength)));

                    // An empty main note gets no calendar event, and updateNotes does not write it
                    // either.
                    if(!note.getText().isEmpty()) {

                        CalendarUtils.addEvent(reminder.getCalendarOwner(), reminder.getCalendarTitle(),
                                reminder.getTitle(), reminder.getDescription(), reminder.getTime(),
                                reminder.getTime() + 1, reminder.getRepeat());
                    }

                    updateNotes(activity, firebase, selectedSheetKey, isAddingNotesAbove, note, manyNotes, Utils.getTime(), listener);
                }
            });
        } else {

            updateNotes(activity, firebase, selectedSheetKey, isAddingNotesAbove, note, manyNotes, Utils.getTime(), listener);
        }
    }

    /**
     * Gives consecutive orders from newOrder. With notes above, a non-empty main note at time T
     * and two extras: main T, extras T+1 and T+2. With notes below: extras T and T+1, main T+2. An
     * empty main note is skipped, and the listener gets its key or null.
     */
    private static void updateNotes(Activity activity,
                                    DatabaseReference firebase,
                                    String selectedSheetKey,
                                    boolean isAddingNotesAbove,
                                    Note note,
                                    List<Note> manyNotes,
                                    long newOrder,
                                    NotesDialog.OnNoteAddedListener listener) {

        String firstNoteKey = null;
        DatabaseReference ref;

        if(isAddingNotesAbove && !note.getText().isEmpty()) {

            newOrder++;
            note.setOrder(newOrder - 1);
            ref = firebase.child("sheet_notes").child(selectedSheetKey).push();
            firstNoteKey = ref.getKey();
            ref.setValue(note);
        }

        if (!manyNotes.isEmpty()) {

            for (Note manyNote : manyNotes) {

                manyNote.setOrder(newOrder);
                firebase.child("sheet_notes").child(selectedSheetKey).push().setValue(manyNote);

                newOrder++;
            }
        }

        if(!isAddingNotesAbove && !note.getText().isEmpty()) {

            newOrder++;
            note.setOrder(newOrder - 1);
            ref = firebase.child("sheet_notes").child(selectedSheetKey).push();
            firstNoteKey = ref.getKey();
            ref.setValue(note);
        }

        Utils.updateWidgetLists(activity);
        if (listener != null) {
            listener.onNoteAdded(firstNoteKey);
        }
    }

    @Override
    public void onClickNote(String key) {

        showFooterButtons();
    }

    /**
     * The show-tabs button only appears while the tab strip itself is hidden.
     */
    private void showFooterButtons() {

        fabAddNew.show();
        if (sheetTabsContainer.getVisibility() == View.GONE) {
            showSheetTabs.setVisibility(View.VISIBLE);
        }
    }

    private void hideFooterButtons() {

        fabAddNew.hide();
        showSheetTabs.setVisibility(View.GONE);
    }

    @Override
    public void onNoteChecked() {

        updateListProgress();
    }

    /**
     * Called by the adapter once data arrives: enables the FAB and picks the list or the empty
     * state with a tip. It then handles shared text from the intent once and posts the widget note
     * check so it runs after the list is shown.
     */
    @Override
    public void onInitialized() {

        setFabEnabled(true);
        if (adapter.isEmpty()) {

            setNotesViewState(emptyStateContainer);

            if (Tip.isFirstTimeWithTips() && isFirstSheetCreated) {
                // First sheet just created, we show the welcome tip.
                closeTip.setVisibility(View.GONE);
                // WELCOME_TIP_ORDINAL blocks the tip stepping until a later note deletion or
                // introduction sets the enabled ordinal to 0.
                Tip.updateLastEnabledOrdinal(Tip.WELCOME_TIP_ORDINAL);
                showNormalTip(getString(R.string.tipTitleWelcome, FirebaseUtils.getSpaceDisplayName()),
                        getString(R.string.tipDescriptionWelcome), Mouth.getRandomHappyRes());
            } else if (Tip.getLastEnabledOrdinal() != Tip.WELCOME_TIP_ORDINAL
                    && !Tip.isFirstTimeWithTips()) {
                // Regular case after the first tip run: a newly unlocked tip is introduced,
                // otherwise a sad mouth shows.
                updateNewTipIfApply();
                if (hasNewTip) {
                    showNewTipMessage();
                } else {
                    assistantMouth.setImageResource(Mouth.getRandomSadSurpriseRes());
                }
            } else {
                // We enable the first tip and show the introduction.
                closeTip.setVisibility(View.VISIBLE);
                // Reached on the first tip run without a just-created sheet, or while tips stay at
                // WELCOME_TIP_ORDINAL after the first run.
                Tip.updateLastEnabledOrdinal(0);
                Tip.setExtraTipUsed(false);
                showNewTipMessage();
            }

        } else {

            setNotesViewState(recyclerView);
        }

        // For any share intent
        Intent intent = getActivity().getIntent();

        if (intent != null && intent.getExtras() != null) {
            String sharedText = intent.getExtras().getString(Intent.EXTRA_TEXT);

            if (StrUtils.isNotEmpty(sharedText) && !isSharedDialogShowed && getChildFragmentManager().findFragmentByTag("newAddShared") == null) {

                // The text is removed and the flag set before posting, so a second onInitialized
                // does not open another dialog.
                intent.removeExtra(Intent.EXTRA_TEXT);
                isSharedDialogShowed = true;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Same note limits as addNewNote, applied to shared text.
                        boolean hasReachedMaxNotes = !Utils.isPremium()
                                && adapter.getItemCount() >= Utils.getMaxNotesPerSheet();
                        boolean hasReachedMaxTrialNotes = Utils.isPremium()
                                && adapter.getItemCount() >= Utils.getMaxNotesPerSheetInTrial();

                        if (!Utils.getPremiumState().equals(PremiumState.MONTHLY_ON)
                                && !Utils.getPremiumState().equals(PremiumState.YEARLY_ON)
                                && (hasReachedMaxNotes || hasReachedMaxTrialNotes)) {

                            TrackUtils.sendEvent(hasReachedMaxTrialNotes ? "max_notes_trial_reached" : "max_notes_reached");
                            DialogUtils.showConfirm(getActivity(), getString(R.string.getUnlimitedNotes),
                                    getString(hasReachedMaxTrialNotes ? R.string.getUnlimitedNotesMessageTrial : R.string.getUnlimitedNotesMessage,
                                            hasReachedMaxTrialNotes ? Utils.getMaxNotesPerSheetInTrial() : Utils.getMaxNotesPerSheet()),
                                    getString(R.string.seePremium),
                                    false, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            new PremiumDialog(getActivity(), R.id.featureNotes).show();
                                        }
                                    });
                        } else {

                            showAddShared(sharedText);
                        }
                    }
                });
            }

        }
        // Posted so the check sees the list visibility set above.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                handleWidgetNoteDialog();
            }
        });
    }

    private void showAddShared(String sharedText) {

        TrackUtils.sendEvent("shared_note");
        NoteDialogFragment.newAdd(sharedText, selectedSheet, selectedSheetKey).show(getChildFragmentManager(), "newAddShared");

        triedToClose = false;
    }

    /**
     * Introduces a newly unlocked tip and clears the pending flag.
     */
    private void showNewTipMessage() {
        showTip(getString(R.string.tipTitleIntroduction), getString(R.string.tipDescriptionIntroduction),
                Mouth.getRandomHappyRes(), null, ThemeUtils.getTextColorRes());
        hasNewTip = false;
        TrackUtils.sendEvent("tips_new");
    }

    private void resetListProgress() {
        updateListProgress(0);
    }

    private void updateListProgress() {
        if (adapter != null) {
            updateListProgress(adapter.getListProgressPercentage());
        }
    }

    /**
     * The value is a percentage: the bar shows above 0 and the done text at exactly 100; progress
     * is animated from Android N up.
     */
    private void updateListProgress(int progress) {
        listProgressContainer.setVisibility(progress > 0 ?
                View.VISIBLE : View.GONE);
        everythingDoneText.setVisibility(progress == 100 ?
                View.VISIBLE : View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            listProgress.setProgress(progress, true);
        } else {
            listProgress.setProgress(progress);
        }
    }

    /**
     * Opens the edit dialog for a note tapped on a widget, once, because the extra is removed
     * first. It needs premium, the note's sheet to be the selected one, and a visible list so the
     * note is loaded.
     */
    public void handleWidgetNoteDialog() {

        // handleWidgetNoteDialog is called within post, need to check if Fragment is currently attached
        if(isAttached()
                && isNotShowingUnlockDialog()
                && recyclerView.getVisibility() == View.VISIBLE) {

            NoteWidget widgetNoteSelected = (NoteWidget) getActivity().getIntent().getSerializableExtra("widgetNoteInfo");

            if (widgetNoteSelected != null) {

                getActivity().getIntent().removeExtra("widgetNoteInfo");

                if (Utils.isPremium()) {

                    if (widgetNoteSelected.getSheetKey().equals(selectedSheetKey)) {

                        FragmentManager fm = getChildFragmentManager();

                        if (fm.findFragmentByTag("newEdit") == null
                                && !fm.isStateSaved()) {

                            TrackUtils.sendEvent("edit_note");

                            // Lets onEditNote scroll to this note after saving.
                            isEditFromWidget = true;
                            NoteDialogFragment.newEdit(adapter.getNote(widgetNoteSelected.getNoteKey()), widgetNoteSelected.getNoteKey(),
                                    widgetNoteSelected.getSheetKey(), selectedSheet).show(fm, "newEdit");

                            triedToClose = false;
                            onClickNote(widgetNoteSelected.getNoteKey());
                        } else if(fm.isStateSaved()) {

                            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("MainFragment: widget edit note not showed, " +
                                    "fm.isStateSaved()"));
                        }
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("MainFragment: Widget note to edit is from " +
                                "different sheet. noteWidget.getSheetKey(): " + widgetNoteSelected.getSheetKey() + " selectedSheetKey: " + selectedSheetKey + " User: "
                                + uid));
                    }
                } else {

                    new PremiumDialog(getActivity(), R.id.featureWidgets).show();
                }
            }
        }
    }

    /**
     * True when there is no activity, no unlock dialog, or the dialog is not showing; the host
     * must be MainActivity.
     */
    private boolean isNotShowingUnlockDialog() {

        return getActivity() == null || (getActivity() != null && ((MainActivity) getActivity()).getUnlockDialog() == null
                || !((MainActivity) getActivity()).getUnlockDialog().isShowing());
    }

    /**
     * Default 400 ms animation.
     */
    private void showSelectionAppBar(final boolean showAppBar) {

        showSelectionAppBar(showAppBar, 400);
    }

    /**
     * Fades the selection bar and animates the status bar between the selection color and the main
     * or search color, whichever is active. On hide, the color picker closes first and the bar
     * becomes GONE once alpha reaches 0.
     */
    private void showSelectionAppBar(final boolean showAppBar, int animDurationMillis) {

        if(showAppBar) {

            selectionAppBar.setVisibility(View.VISIBLE);
        } else {

            colorBarPicker.hide();
        }

        Float fromAlphaValue = showAppBar ? 0f : 1f;
        Float toAlphaValue = showAppBar ? 1f : 0f;
        // From main to selection
        Integer fromColor = ContextCompat.getColor(getActivity(), showAppBar ? isSearchViewOpen ? R.color.searchBackgroundColor : ThemeUtils.getColorPrimaryDarkRes() : R.color.selectionBarPrimaryDark);
        // From selection to main
        Integer toColor = ContextCompat.getColor(getActivity(),
                (showAppBar ? R.color.selectionBarPrimaryDark : (isSearchViewOpen ? R.color.searchBackgroundColor : ThemeUtils.getColorPrimaryDarkRes())));
        ValueAnimator fadeAnimation = ValueAnimator
                .ofObject(new FloatEvaluator(), fromAlphaValue, toAlphaValue);
        ValueAnimator colorAnimation = ValueAnimator
                .ofObject(new ArgbEvaluator(), fromColor, toColor);

        fadeAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                selectionAppBar.setAlpha((Float) animator.getAnimatedValue());

                if (!showAppBar && selectionAppBar.getAlpha() == 0.0f) {

                    selectionAppBar.setVisibility(View.GONE);
                }
            }
        });

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && getActivity() != null) {

                    getActivity().getWindow().setStatusBarColor((Integer) animator.getAnimatedValue());
                }
            }
        });

        fadeAnimation.setDuration(animDurationMillis);
        fadeAnimation.setStartDelay(0);
        fadeAnimation.start();
        colorAnimation.setDuration(animDurationMillis);
        colorAnimation.setStartDelay(0);
        colorAnimation.start();
    }

    private void showSearchViewAppBar(final boolean showSearchView) {

        showSearchViewAppBar(showSearchView, 400);
    }

    /**
     * Turns manual dragging and the keyboard-hiding touch listener on or off, greys the overflow
     * icon for the light search bar, and animates toolbar and status bar between main and search
     * colors.
     */
    private void showSearchViewAppBar(final boolean showSearchView, int animDurationMillis) {

        if ("sort_manual".equals(selectedSortKey) && adapter != null) {

            // Disable drag and drop when searching
            adapter.setManualOrderingEnabled(!showSearchView);
        }

        setRecylerTouchListener(showSearchView);
        isSearchViewOpen = showSearchView;

        toolbar.getOverflowIcon().setColorFilter(ContextCompat.getColor(getActivity(),
                !showSearchView ? R.color.white : R.color.darkGray), PorterDuff.Mode.SRC_ATOP);

        Integer fromToolbarColor = ContextCompat.getColor(getActivity(), showSearchView ? ThemeUtils.getColorPrimaryRes() : R.color.mainBackgroundColor); // From main to search
        Integer toToolbarColor = ContextCompat.getColor(getActivity(), !showSearchView ? ThemeUtils.getColorPrimaryRes() : R.color.mainBackgroundColor);  // From search to main
        Integer fromStatusBarColor = ContextCompat.getColor(getActivity(), showSearchView ? ThemeUtils.getColorPrimaryDarkRes() : R.color.searchBackgroundColor);  // From main to search
        Integer toStatusBarColor = ContextCompat.getColor(getActivity(), (!showSearchView ? ThemeUtils.getColorPrimaryDarkRes() : R.color.searchBackgroundColor));  // From search to main

        ValueAnimator fadeAnimation = ValueAnimator
                .ofObject(new ArgbEvaluator(), fromToolbarColor, toToolbarColor);

        ValueAnimator colorAnimation = ValueAnimator
                .ofObject(new ArgbEvaluator(), fromStatusBarColor, toStatusBarColor);

        fadeAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {

                toolbar.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && getActivity() != null) {

                    getActivity().getWindow().setStatusBarColor((Integer) animator.getAnimatedValue());
                }
            }
        });

        fadeAnimation.setDuration(animDurationMillis);
        fadeAnimation.setStartDelay(0);
        fadeAnimation.start();
        colorAnimation.setDuration(animDurationMillis);
        colorAnimation.setStartDelay(0);
        colorAnimation.start();

    }

    /**
     * The listener returns false, so touches still scroll the list; it only hides the keyboard
     * while searching.
     */
    private void setRecylerTouchListener(boolean isEnabled) {

        if(recyclerView != null) {

            if (isEnabled) {

                recyclerView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if(isSearchViewOpen) {
                            // Hide keyboard
                            Utils.hideKeyboard(getActivity(), searchSourceText);
                        }

                        return false;
                    }
                });
            } else {

                recyclerView.setOnTouchListener(null);
            }
        }
    }

     /**
      * Opens the bar on the first selection, closes it when none remain, and otherwise updates the
      * count and icons.
      */
     @Override
    public void onNoteSelection() {

         final int selectedNotesCount = adapter.getSelectedNotesKeys().size();

         if (selectionAppBar.getVisibility() == View.GONE) {

             showSelectionAppBar(true);
         }

         if (selectedNotesCount == 0) {

             showSelectionAppBar(false);
         } else {

             // Update action bar
             updateSelectionOptions(adapter.getSelectedNotesKeys().size(), adapter.selectionContainsReminder());
         }
     }

    /**
     * With a reminder in the selection, a single note shows the filled bell for editing and
     * several notes show the discard-all button.
     */
    private void updateSelectionOptions(int selectedNotesCount, boolean selectionContainsReminder) {

        if(selectionContainsReminder) {

            selectionDiscardReminders.setVisibility(selectedNotesCount == 1 ? View.GONE : View.VISIBLE);
            selectionReminder.setImageResource(selectedNotesCount == 1 ?
                    R.drawable.bell :
                    R.drawable.bell_outline);
        } else {

            selectionReminder.setImageResource(R.drawable.bell_outline);
            selectionDiscardReminders.setVisibility(View.GONE);
        }

        selectionText.setText(getResources().getQuantityString(R.plurals.selectedNotes, selectedNotesCount, selectedNotesCount));
    }

    /**
     * Returns true only when nothing was closed and back was already pressed once, letting the
     * activity exit. Order: color picker, selection, search, exit warning.
     */
    public boolean onBackPressed() {

        if (selectionAppBar.getVisibility() == View.VISIBLE) {

            if(colorBarPicker.getVisibility() == View.VISIBLE) {

                colorBarPicker.hide();
            } else {

                showSelectionAppBar(false);
                adapter.deselectNotes();
            }

            return false;
        } else if (isSearchViewOpen) {

            showSearchViewAppBar(false);
            // Close and clear the query on the search
            searchView.onActionViewCollapsed();
            return false;
        } else if (!triedToClose) {

            triedToClose = true;
            Utils.showBottomMenuToast(getString(R.string.exitApp));
            return false;
        }

        return true;
    }

    /**
     * The reminder flag is saved only when an adapter exists; otherwise the restore reads false.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable(SELECTED_KEYS, selectedKeys);
        savedInstanceState.putBoolean(IS_SEARCH_VIEW_OPEN, isSearchViewOpen);
        savedInstanceState.putBoolean(IS_SHARED_DIALOG_SHOWED, isSharedDialogShowed);
        savedInstanceState.putBoolean(IS_RATE_BANNER_VISIBLE, isRateBannerVisible);
        savedInstanceState.putBoolean(IS_NOTE_INSIGHTS_BANNER_VISIBLE, isNoteInsightsBannerVisible);
        savedInstanceState.putBoolean(MainFragment.COPYING_NOTES, copyingNotes);
        savedInstanceState.putBoolean(HAS_NEW_TIP, hasNewTip);
        savedInstanceState.putBoolean(IS_FIRST_SHEET_CREATED, isFirstSheetCreated);

        if (adapter != null) {

            savedInstanceState.putBoolean(SELECTION_CONTAINS_REMINDER, adapter.selectionContainsReminder());
        }
    }

    /**
     * Applies one reminder to every selected note: each gets a clone with its own text, any old
     * calendar event is deleted, a new one is added, and the note is written. The calendar choice
     * is stored for later dialogs.
     */
    @Override
    public void onAddReminder(Reminder reminder) {

        SharedPreferences.Editor edit = Utils.getSharedPreferences().edit();
        edit.putString("lastCalendarOwnerSaved", reminder.getCalendarOwner());
        edit.putString("lastCalendarTitleSaved", reminder.getCalendarTitle());
        edit.apply();

        selectionDiscardReminders.setVisibility(adapter.getSelectedNotesKeys().size() == 1 ? View.GONE : View.VISIBLE);
        selectionReminder.setImageResource(adapter.getSelectedNotesKeys().size() == 1 ? R.drawable.bell : R.drawable.bell_outline);

        TrackUtils.sendEvent(adapter.getSelectedNotesKeys().size() == 1 ?
                "selection_single_add_reminder" : "selection_multiple_add_reminder");

        Utils.executeWithReminderLoading(getActivity(), new Utils.ExecuteListener() {
            @Override
            public void doInBackground() {
                for (int i = 0; i < adapter.getItemCount(); i++) {

                    String noteKey = adapter.getRef(i).getKey();

                    if (adapter.getSelectedNotesKeys().contains(noteKey)) {

                        // Save
                        Note note = adapter.getItem(i);

                        if (note.hasReminder()) {

                            Reminder reminderToDelete = note.getReminder();
                            CalendarUtils.deleteEvent(reminderToDelete.getCalendarOwner(),
                                    reminderToDelete.getCalendarTitle(),
                                    reminderToDelete.getTime(),
                                    note.getReminder().getDescription());
                        }

                        Reminder newReminder = reminder.clone();
                        newReminder.setDescription(StrUtils.fromHtml(note.getText()).toString());
                        int descriptionLength = newReminder.getDescription().length();
                        newReminder.setTitle(getString(R.string.reminderTitleNote,
                                selectedSheet.getName(),
                                buildReminderTitle(newReminder, descriptionLength)));

                        CalendarUtils.addEvent(newReminder.getCalendarOwner(), newReminder.getCalendarTitle(), newReminder.getTitle(),
                                newReminder.getDescription(), newReminder.getTime(), newReminder.getTime() + 1, newReminder.getRepeat());

                        note.setReminder(newReminder);
                        firebase.child("sheet_notes").child(selectedSheetKey).child(noteKey).setValue(note);

                        Utils.updateWidgetLists(getActivity());
                    }
                }
            }
        });
    }

    /**
     * Removes the reminder from every selected note that has one; the argument is not read. Events
     * are found by owner, calendar, time and the note's plain text.
     */
    @Override
    public void onDeleteReminder(Reminder reminder) {

        selectionDiscardReminders.setVisibility(View.GONE);
        selectionReminder.setImageResource(R.drawable.bell_outline);

        TrackUtils.sendEvent("selection_single_edit_delete_reminder");

        Utils.executeWithReminderLoading(getActivity(), new Utils.ExecuteListener() {
            @Override
            public void doInBackground() {
                for (int i = 0; i < adapter.getItemCount(); i++) {

                    String noteKey = adapter.getRef(i).getKey();

                    if (adapter.getSelectedNotesKeys().contains(noteKey)) {

                        // Save
                        Note note = adapter.getItem(i);

                        if (note.hasReminder()) {

                            Reminder reminderToDelete = note.getReminder();
                            CalendarUtils.deleteEvent(reminderToDelete.getCalendarOwner(),
                                    reminderToDelete.getCalendarTitle(),
                                    reminderToDelete.getTime(),
                                    StrUtils.fromHtml(note.getText()).toString());

                            note.setReminder(null);
                            firebase.child("sheet_notes").child(selectedSheetKey).child(noteKey).setValue(note);
                        }
                    }
                }
            }
        });
    }

    /**
     * Only one note is selected, so key index 0 is that note. The event is found by the old time
     * and the current note text, then rewritten with the new time and repeat.
     */
    @Override
    public void onEditReminder(final Reminder reminder, final long oldReminderTime) {

        TrackUtils.sendEvent("selection_single_edit_reminder");

        Utils.executeWithReminderLoading(getActivity(), new Utils.ExecuteListener() {
            @Override
            public void doInBackground() {
                // Only one note is selected when editing a reminder
                final Note noteToEdit = adapter.getSelectedNote();
                reminder.setDescription(StrUtils.fromHtml(noteToEdit.getText()).toString());
                int descriptionLength = reminder.getDescription().length();
                reminder.setTitle(getString(R.string.reminderTitleNote,
                        selectedSheet.getName(),
                        buildReminderTitle(reminder, descriptionLength)));
                CalendarUtils.updateEvent(
                        reminder.getCalendarOwner(),
                        reminder.getCalendarTitle(),
                        oldReminderTime,
                        reminder.getDescription(),
                        reminder.getTitle(),
                        reminder.getDescription(),
                        reminder.getTime(),
                        reminder.getTime() + 1,
                        reminder.getRepeat());
                firebase.child("sheet_notes").child(selectedSheetKey).child(adapter.getSelectedNotesKeys().get(0)).setValue(noteToEdit);

                Utils.updateWidgetLists(getActivity());
            }
        });
    }

    /**
     * Cuts the description to 40 characters plus "…": 50 characters give the first 40 and the
     * ellipsis, 12 characters stay as they are.
     */
    private static String buildReminderTitle(Reminder reminder, int descriptionLength) {
        return reminder.getDescription().substring(0, descriptionLength > 40 ? 40 : descriptionLength)
                + (descriptionLength > 40 ? "…" : "");
    }

    /**
     * The theme is saved before the restart so the new activity uses it; widgets are refreshed
     * too.
     */
    @Override
    public void onThemeSelected(Theme theme) {

        Utils.updateThemesUsage(theme);
        ThemeUtils.setUserTheme(theme);
        restartActivity();
        Utils.updateWidget(getActivity(), NoteWidgetProvider.class);
        Utils.updateWidget(getActivity(), SheetWidgetProvider.class);
        Utils.updateWidgetLists(getActivity());
    }

    /**
     * Starts a new MainActivity with "avoidUnlock" and the banner flags that onViewCreated and
     * handleNoteInsightsVisibility read back, marks the current intent "isRestart", and finishes
     * it.
     */
    void restartActivity() {

        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("avoidUnlock", true);
        intent.putExtra("isRateBannerVisible", isRateBannerVisible);
        intent.putExtra("isNoteInsightsBannerVisible", isNoteInsightsBannerVisible);
        startActivity(intent);

        getActivity().getIntent().putExtra("isRestart", true);
        getActivity().finish();
    }

    /**
     * Hides the rate banner first and shows the premium banner on the next pass, so the two never
     * show together. The button text depends on isPremium; its click restarts the activity.
     */
    public void showPremiumBanner() {

        if(rateBannerView.getVisibility() == View.VISIBLE) {

            rateBannerView.setVisibility(View.GONE);
            rateBannerView.post(new Runnable() {
                @Override
                public void run() {

                    premiumBanner.setVisibility(View.VISIBLE);
                }
            });
        } else {

            premiumBanner.setVisibility(View.VISIBLE);
        }

        premiumBannerButton.setText(getString(Utils.isPremium() ? R.string.updatePremium : R.string.startPremiumNow));

        premiumBannerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                restartActivity();
            }
        });
    }

    public void hidePremiumBanner() {

        premiumBanner.setVisibility(View.GONE);
    }

    public void setShouldShowPremiumFinishedDialog(boolean shouldShowPremiumFinishedDialog) {

        this.shouldShowPremiumFinishedDialog = shouldShowPremiumFinishedDialog;
    }

    /**
     * Disabled means half alpha and a grey tint; the tint is skipped when detached.
     */
    private void setFabEnabled(boolean enabled) {

        fabAddNew.setEnabled(enabled);
        fabAddNew.setAlpha(enabled ? 1.0f : 0.5f);
        if (getActivity() != null) {
            fabAddNew.setBackgroundTintList(ColorStateList
                    .valueOf(ContextCompat.getColor(getActivity(), enabled ? ThemeUtils.getColorPrimaryRes() : R.color.mediumGray)));
        }
    }

    /**
     * Attached means an activity and isAdded; async callbacks check this before touching views.
     */
    private boolean isAttached() {

        return getActivity() != null && isAdded();
    }
}
