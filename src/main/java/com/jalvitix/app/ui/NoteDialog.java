/*
 * Shows a full-screen editor for one note, either creating it or editing an existing one, with
 * rich text, an optional checklist, a note color, a reminder and a link preview fetched over the
 * network. The constructor that is called picks the mode. The edit constructor keeps the given
 * note and sends save and delete to OnEditListener. The add constructor leaves the note null until
 * onCreate creates it, and sends save to OnAddListener. onCreate wires the views and registers
 * this class with the RichEditText, whose callbacks (Enter, new line, format and list selection)
 * drive the checklist, where typed lines move into the adapter as items. On save, buildNote copies
 * editor state (HTML from getFinalText, checkbox, swatch color, reminder, alignment tag, preview)
 * into the note before a listener receives it together with the checklist items.
 */
package com.jalvitix.app.ui;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jalvitix.app.R;
import com.jalvitix.app.api.LinkPreviewApi;
import com.jalvitix.app.domain.LinkPreview;
import com.jalvitix.app.domain.LinkPreviewResponse;
import com.jalvitix.app.domain.Note;
import com.jalvitix.app.domain.Reminder;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements RichEditText's interaction callbacks so the editor can hand Enter, new-line and
 * format events back to this dialog, and View.OnClickListener for the mini toolbar buttons.
 */
public class NoteDialog extends AbstractDialog implements View.OnClickListener, RichEditText.OnRichEditTextInteractionListener {

    private static final String LIST_ENABLED = "listEnabled";
    /**
     * Resolved once when the dialog is constructed; handleNoteColor falls back to it whenever a
     * note's stored color is 0.
     */
    private final int defaultColor = ContextCompat.getColor(getContext(), ThemeUtils.getDefaultNoteColorRes());
    private static final String NOTES_LIST = "notesList";
    /**
     * Scroll container around the editor; its touch listener turns a tap that does not scroll into
     * focus on the text.
     */
    private NestedScrollView scrollView;
    @Nullable
    private OnEditListener editListener;
    private Note note;
    private String noteKey;
    private ColorBarPicker colorBarPicker;
    private Reminder reminder;
    private TextView linkPreviewTitle, linkPreviewDescription, loadingLinkPreview;
    private ImageView linkPreviewImage;
    private ViewGroup linkPreviewContainer;
    private ViewGroup miniMenu;
    private View miniMenuAnimatedIcon;
    private PopupMenu popupMenu;
    /**
     * Set by saveNote before the listener is called, so somethingChanged reports false afterwards
     * and a following back press cannot save the note a second time.
     */
    private boolean saving;
    /**
     * Set once the user confirms discarding changes, which also makes somethingChanged return
     * false.
     */
    private boolean dismissed;
    @Nullable
    private OnAddListener addListener;
    private boolean isNewNote;
    /**
     * Non-null only in the add constructor. It selects the shared variant: the sheet chooser is
     * shown, a preview is fetched at start, tracking names change, the note always counts as
     * changed, and saving calls onAddNoteShared.
     */
    private String sharedText;
    private OnNoteShared onNoteSharedListener;
    private FragmentManager fm;
    /**
     * Set when the user picks a note color, so cancelling asks for confirmation even when the text
     * is unchanged.
     */
    private boolean noteColorChanged = false;
    /**
     * Set from outside through setReminderChanged. It marks the dialog's reminder as modified for
     * cancel, save and a repeated onCreate.
     */
    private boolean reminderChanged = false;
    /**
     * Single-thread executor created lazily by updateLinkPreview and shut down in onStop.
     */
    private ExecutorService executor;
    /**
     * Preview shown in the editor. onCreate fills it from the note's preview via clone(), and each
     * successful fetch fills it or overwrites its fields; buildNote reads its URL and image.
     */
    LinkPreview linkPreview;
    /**
     * Main-looper handler through which the network callbacks touch the views.
     */
    Handler handler;
    /**
     * Target sheet for a shared note, or the sheet passed in for edit mode; the copy-to and sheet
     * chooser dialogs start from it.
     */
    private Sheet selectedSheet;
    private String selectedSheetKey;
    private TextView sheetSelectedText;
    private ImageView sheetSelectedIcon;
    private RecyclerView recyclerView;
    private NoteListAdapter adapter;
    /**
     * Checklist items. They are restored from saved state, handed to the adapter's constructor,
     * saved again in onSaveInstanceState and passed to the add listener on save.
     */
    private List<Note> notes = new ArrayList<>();
    /**
     * True while checklist mode is on; onEnterPressed, afterNewLineAdded, buildNote and saveNote
     * all branch on it.
     */
    private boolean listEnabled;
    private ItemTouchHelper ith;
    private CheckBox checkBox;
    private FormatView formatView;
    /**
     * Color swatch view whose background is the one place the current note color lives; buildNote
     * and onEnterPressed read it back as a ColorDrawable.
     */
    private View noteColor;
    /**
     * URL of a preview the user hid from the menu; updateLinkPreview uses it when the text itself
     * contains no URL.
     */
    private String hiddenLink;
    private HorizontalScrollView iconsScrollView;
    private RichEditText text;
    private Activity activity;
    /**
     * Widget id given to the add constructor; the menu offers list mode for new notes only when it
     * equals INVALID_APPWIDGET_ID.
     */
    private int appWidgetId;

    /**
     * Edit mode: changes go to editListener, and appWidgetId is INVALID_APPWIDGET_ID.
     */
    NoteDialog(FragmentManager fm, Activity activity, Note note, String noteKey, Sheet sheet, String selectedSheetKey,
               OnEditListener editListener, OnNoteShared listener) {
        super(activity, ThemeUtils.getFullDialogTheme());
        this.editListener = editListener;
        this.addListener = null;
        this.note = note;
        this.noteKey = noteKey;
        this.activity = activity;
        this.selectedSheetKey = selectedSheetKey;
        this.fm = fm;
        this.isNewNote = false;
        this.onNoteSharedListener = listener;
        this.selectedSheet = sheet;
        this.appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    }

    /**
     * Add mode: the note field stays null here and onCreate creates it, so no method that reads
     * note may run before onCreate.
     */
    NoteDialog(FragmentManager fm, Activity activity, String sharedText, Sheet sheet, String selectedSheetKey, int appWidgetId,
               OnAddListener listener, OnNoteShared onNoteSharedListener) {
        super(activity, ThemeUtils.getFullDialogTheme());
        this.addListener = listener;
        this.editListener = null;
        this.sharedText = sharedText;
        this.selectedSheet = sheet;
        this.selectedSheetKey = selectedSheetKey;
        this.appWidgetId = appWidgetId;
        this.activity = activity;
        this.fm = fm;
        this.isNewNote = true;
        this.onNoteSharedListener = onNoteSharedListener;
    }

    @Override
    public void onFormatOptionSelected() {
        // A format option being chosen closes the note-color picker if it is the one open.
        hideNoteColorBarPickerIfApply();
    }

    @Override
    public void onListSelected(boolean listEnabled) {
        // List selection in the format bar turns checklist mode on or off in the same way as the
        // menu action.
        enableCheckList(listEnabled);
    }

    /**
     * Consumes Enter in list mode and turns the text before the cursor into a new item appended to
     * the adapter, carrying the swatch color, the note's owner and created time, the checkbox
     * state and the alignment tag. The text after the cursor stays in the editor. Example:
     * "milk|eggs" with the cursor at 4 adds an item "milk" and leaves "eggs". Outside list mode it
     * returns false so the editor handles Enter itself.
     */
    @Override
    public boolean onEnterPressed() {
        if (this.listEnabled) {
            // With the cursor at 0 or 1 no item is made, but true is still returned, so no line
            // break is inserted.
            if (text.getSelectionStart() > 1) {
                Note itemNote = new Note();
                String html;
                // The text before the cursor is converted with getFinalText, so items are stored
                // in the same HTML form as the note body.
                html = getFinalText((Editable) text.getText().subSequence(0, text.getSelectionStart()));
                itemNote.setColor(((ColorDrawable) noteColor.getBackground()).getColor());
                itemNote.setOwner(note.getOwner());
                itemNote.setOwnerName(note.getOwnerName());
                itemNote.setCreated(note.getCreated());
                itemNote.setChecked(checkBox.isChecked());
                itemNote.setCheckedInverse(!checkBox.isChecked());
                itemNote.setText(html);
                itemNote.setEdited(Utils.getTime());
                if (text.getTag() != null) {
                    itemNote.setAlign(text.getTag().toString());
                }
                adapter.add(adapter.getItemCount(), itemNote);
                // Scrolls so the newly appended last item is visible.
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                // The tail is copied before clearText empties the editor, since clearing would
                // otherwise lose it.
                Spannable pendingString = new SpannableStringBuilder(text.getText().subSequence(text.getSelectionStart(), text.length()));
                clearText();
                if (pendingString.length() > 0) {
                    text.setText(pendingString);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    boolean hasReminder() {
        return reminder != null;
    }

    public Reminder getReminder() {
        return reminder;
    }

    @Override
    public void afterNewLineAdded(Editable editable) {
        if (listEnabled) {
            for (int i = editable.length() - 1; i >= 0; i--) {
                if (editable.charAt(i) == '\n') {
                    editable.delete(i, i + 1);
                    break;
                }
            }
        }
    }

    @Override
    Activity getActivity() {
        return activity;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(ThemeUtils.getMainBackgroundColorRes());
        }
        findViewById(R.id.noteDialogBgContainer).setBackgroundResource(ThemeUtils.getMainBackgroundColorRes());
        // When the container's bottom edge moves, for example because the window is resized, open
        // format popups and the menu are dismissed.
        findViewById(R.id.noteDialogBgContainer).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom != oldBottom) {
                    dismissPopups();
                }
            }
        });
        scrollView = findViewById(R.id.scrollView);
        // Records scrollY on touch down and compares it on touch up. If it is unchanged the
        // gesture was a tap, so the editor gets focus, the keyboard is requested and the
        // note-color picker closes. It returns false so the scroll view still scrolls normally.
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            int scrollY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    scrollY = scrollView.getScrollY();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (scrollView.getScrollY() == scrollY) {
                        text.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
                        hideNoteColorBarPickerIfApply();
                    }
                }
                return false;
            }
        });
        text = findViewById(R.id.text);
        text.setTextColor(ContextCompat.getColor(activity, ThemeUtils.getTextColorRes()));
        text.setHintTextColor(ContextCompat.getColor(activity, ThemeUtils.getTextColorHintRes()));
        linkPreviewContainer = findViewById(R.id.linkPreviewContainer);
        linkPreviewContainer.setBackgroundResource(ThemeUtils.getLinkPreviewBackgroundColorRes());
        linkPreviewTitle = findViewById(R.id.linkPreviewTitle);
        linkPreviewDescription = findViewById(R.id.linkPreviewDescription);
        linkPreviewImage = findViewById(R.id.linkPreviewImage);
        loadingLinkPreview = findViewById(R.id.loadingLinkPreview);
        linkPreviewTitle.setTextColor(ContextCompat.getColor(activity, ThemeUtils.getTextColorRes()));
        linkPreviewTitle.setHintTextColor(ContextCompat.getColor(activity, ThemeUtils.getTextColorHintRes()));
        linkPreviewDescription.setTextColor(ContextCompat.getColor(activity, ThemeUtils.getTextColorRes()));
        linkPreviewDescription.setHintTextColor(ContextCompat.getColor(activity, ThemeUtils.getTextColorHintRes()));
        loadingLinkPreview.setTextColor(ContextCompat.getColor(activity, ThemeUtils.getTextColorRes()));
        // In edit mode an existing preview is shown immediately; its data is taken into
        // linkPreview so buildNote can keep it without a new fetch.
        if (note != null && note.getLinkPreview() != null) {
            linkPreview = this.note.getLinkPreview().clone();
            linkPreviewContainer.setVisibility(View.VISIBLE);
            linkPreviewTitle.setText(note.getLinkPreview().getTitle());
            linkPreviewDescription.setText(note.getLinkPreview().getDescription());
            Glide.with(getContext()).load(note.getLinkPreview().getImage()).into(linkPreviewImage);
        }
        int editorIconBgRes = ThemeUtils.getEditorIconBgRes();
        miniMenu = findViewById(R.id.miniMenu);
        // The menu icon pulses until the first menu click, when onClick stores
        // note_editor_menu_clicked and stops the animation.
        if (!Utils.getSharedPreferences().getBoolean("note_editor_menu_clicked", false)) {
            miniMenuAnimatedIcon = findViewById(R.id.miniMenuAnimatedIcon);
            miniMenuAnimatedIcon.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.zoom_in_fade_repeat));
        }
        // The menu tooltip is shown once: after 2500 ms it fades out and the flag is stored, so
        // later dialogs skip it.
        if (!Utils.getSharedPreferences().getBoolean("note_editor_menu_tooltip_showed", false)) {
            View menuTooltip = findViewById(R.id.menuTooltip);
            menuTooltip.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    menuTooltip.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_out_tooltip));
                    Utils.getSharedPreferences().edit().putBoolean("note_editor_menu_tooltip_showed", true).apply();
                }
            }, 2500);
        }
        miniMenu.setOnClickListener(this);
        findViewById(R.id.miniCancel).setOnClickListener(this);
        findViewById(R.id.miniSave).setOnClickListener(this);
        findViewById(R.id.miniMenuIcon).setBackgroundResource(editorIconBgRes);
        findViewById(R.id.miniCancelIcon).setBackgroundResource(editorIconBgRes);
        findViewById(R.id.miniSaveIcon).setBackgroundResource(editorIconBgRes);
        int editorFormatIconBgRes = ThemeUtils.getEditorFormatIconBgRes();
        ImageView miniListIcon = findViewById(R.id.miniListIcon);
        miniListIcon.setBackgroundResource(editorFormatIconBgRes);
        View miniListSeparator = findViewById(R.id.miniListSeparator);
        ImageView miniBoldIcon = findViewById(R.id.miniBoldIcon);
        miniBoldIcon.setBackgroundResource(editorFormatIconBgRes);
        ImageView miniItalicIcon = findViewById(R.id.miniItalicIcon);
        miniItalicIcon.setBackgroundResource(editorFormatIconBgRes);
        ImageView miniUnderlineIcon = findViewById(R.id.miniUnderlineIcon);
        miniUnderlineIcon.setBackgroundResource(editorFormatIconBgRes);
        ImageView miniColorIcon = findViewById(R.id.miniColorIcon);
        miniColorIcon.setBackgroundResource(editorFormatIconBgRes);
        ImageView miniHighlightIcon = findViewById(R.id.miniHighlightIcon);
        miniHighlightIcon.setBackgroundResource(editorFormatIconBgRes);
        ImageView miniSizeIcon = findViewById(R.id.miniSizeIcon);
        miniSizeIcon.setBackgroundResource(editorFormatIconBgRes);
        ImageView miniFontIcon = findViewById(R.id.miniFontIcon);
        miniFontIcon.setBackgroundResource(editorFormatIconBgRes);
        ImageView miniClearIcon = findViewById(R.id.miniClearIcon);
        miniClearIcon.setBackgroundResource(editorFormatIconBgRes);
        ImageView miniBulletIcon = findViewById(R.id.miniBulletIcon);
        miniBulletIcon.setBackgroundResource(editorFormatIconBgRes);
        ImageView miniLeftIcon = findViewById(R.id.miniLeftIcon);
        miniLeftIcon.setBackgroundResource(editorFormatIconBgRes);
        ImageView miniCenterIcon = findViewById(R.id.miniCenterIcon);
        miniCenterIcon.setBackgroundResource(editorFormatIconBgRes);
        ImageView miniRightIcon = findViewById(R.id.miniRightIcon);
        miniRightIcon.setBackgroundResource(editorFormatIconBgRes);
        // Must run after the icon views exist, since it may schedule scrolls on the icon strip.
        scrollIconsIfApply();
        checkBox = findViewById(R.id.checkBox);
        checkBox.setButtonDrawable(ThemeUtils.getCheckboxRes());
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setBackgroundResource(ThemeUtils.getMainBackgroundColorRes());
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setNestedScrollingEnabled(false);
        // If onCreate runs again, the previous adapter is cleaned up before a new one replaces it.
        if (adapter != null) {
            adapter.cleanup();
        }
        // Restores the checklist items and mode before the adapter is built, so the new adapter
        // starts with the restored items.
        if (savedInstanceState != null) {
            notes = (List<Note>) savedInstanceState.getSerializable(NOTES_LIST);
            listEnabled = savedInstanceState.getBoolean(LIST_ENABLED);
        }
        adapter = new NoteListAdapter(notes);
        recyclerView.swapAdapter(adapter, true);
        // No item animator, so adding and removing items during Enter and delete handling shows no
        // animation.
        recyclerView.setItemAnimator(null);
        updateRecyclerTouchListener();
        colorBarPicker = findViewById(R.id.colorBarPicker);
        noteColor = findViewById(R.id.noteColor);
        SharedPreferences preferences = Utils.getSharedPreferences();
        // New notes are created here. Shared text is preloaded and the target sheet row is shown
        // and made clickable. Otherwise the editor simply takes focus.
        if (isNewNote) {
            note = new Note();
            if (StrUtils.isNotEmpty(sharedText)) {
                note.setText(sharedText);
                ViewGroup sheetSelectedContainer = findViewById(R.id.sheetSelectedContainer);
                sheetSelectedContainer.setVisibility(View.VISIBLE);
                sheetSelectedIcon = findViewById(R.id.sheetSelectedIcon);
                sheetSelectedIcon.setImageResource(Utils.getIconImageRes(selectedSheet.getIcon(), selectedSheet.isLocked()));
                sheetSelectedText = findViewById(R.id.sheetSelectedText);
                sheetSelectedText.setText(activity.getString(R.string.saveSharedIn, selectedSheet.getName()));
                sheetSelectedContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackUtils.sendEvent("shared_note_sheet_open");
                        SheetsDialogFragment.show(selectedSheet, selectedSheetKey, fm);
                    }
                });
            } else {
                text.requestFocus();
            }
            // Uses the color last picked from the menu, or 0 if none was saved, which
            // handleNoteColor maps to defaultColor.
            note.setColor(preferences.getInt("defaultNoteColor", 0));
        } else {
            // The text view's tag holds the alignment string; buildNote and onEnterPressed read it
            // back from there.
            if (note.getAlign() != null) {
                text.setGravity(Utils.getGravityByAlign(note.getAlign()));
                text.setTag(note.getAlign());
            }
        }
        handleNoteColor(note.getColor());
        // The stored HTML is parsed, links are reapplied and background alpha is adjusted before
        // editing begins.
        text.setText(StrUtils.fromHtml(note.getText()));
        StrUtils.applyLinks(text.getText());
        StrUtils.applyBackgroundAlpha(text.getText());
        // Shared text is likely to contain a URL, so a preview fetch starts right away.
        if (sharedText != null && !sharedText.isEmpty()) {
            updateLinkPreview();
        }
        formatView = new FormatView(activity, colorBarPicker);
        formatView.setMiniViews(this.text,
                miniListIcon, miniListSeparator, miniBoldIcon,
                miniItalicIcon, miniUnderlineIcon, miniColorIcon,
                miniHighlightIcon, findViewById(R.id.miniColorLine),
                findViewById(R.id.miniHighlightLine), miniSizeIcon,
                findViewById(R.id.miniSizeText), miniFontIcon,
                findViewById(R.id.miniFontText), miniClearIcon,
                miniBulletIcon, miniLeftIcon, miniCenterIcon,
                miniRightIcon);
        // Applies the current or restored list mode to the key listener, adapter and checkbox, and
        // mirrors it in the format bar.
        enableCheckList(listEnabled);
        formatView.setListSelected(listEnabled);
        if (!isNewNote) {
            // Existing notes cannot switch to checklist mode.
            formatView.disableListOption();
        }
        text.setSelection(text.getText().length());
        text.initialize(this, formatView);
        // New notes get matching created and edited times. setReminder receives the current field,
        // which may already hold a reminder set before onCreate.
        if (isNewNote) {
            note.setCreated(Utils.getTime());
            note.setEdited(Utils.getTime());
            setReminder(reminder);
        } else if (note.hasReminder() || reminderChanged) {
            setReminder(reminderChanged ? reminder : note.getReminder().clone());
        }
        // Collapses the selection to its end.
        text.setSelection(text.getSelectionEnd());
        FirebaseUser currentUser = FirebaseUtils.getUser();
        // Notes without an owner take the signed-in user's uid and display name; with no user they
        // stay ownerless.
        if (currentUser != null && note.getOwner() == null) {
            note.setOwner(currentUser.getUid());
            note.setOwnerName(currentUser.getDisplayName());
        }
        ViewGroup containerGroup = findViewById(R.id.editorIconsContainer);
        containerGroup.setBackgroundResource(ThemeUtils.getFormatBgGradientRes());
        // Delays the layout animations of the icons container: 100 ms before changes for
        // disappearing views and 300 ms for appearing ones.
        LayoutTransition layoutTransition = containerGroup.getLayoutTransition();
        layoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 100);
        layoutTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 300);
    }

    @Override
    protected void onStop() {
        // A dismissed editor ends its preview thread; a later preview makes a new one.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        super.onStop();
    }

    /**
     * Picks the first URL found in the text, or hiddenLink when there is none, and fetches a
     * preview for it. On the executor thread a Retrofit client is built with the base URL read
     * from Remote Config under link_preview_api_url, and the call is enqueued. Results are posted
     * to the main handler. Empty text or no link only shows a toast.
     */
    private void updateLinkPreview() {
        if (text.getText() != null && text.getText().length() > 0) {
            String link;
            List<String> urlsInString = Utils.extractUrls(text.getText().toString());
            if (urlsInString.isEmpty()) {
                link = hiddenLink;
            } else {
                link = urlsInString.get(0);
            }
            if (link != null && !link.isEmpty()) {
                // The URL is normalized by Utils.lowercasedProtocolWebsite; this value is both
                // sent to the API and stored as the preview's URL.
                final String urlStr = Utils.lowercasedProtocolWebsite(link);
                loadingLinkPreview.setVisibility(View.VISIBLE);
                // The executor and handler are created on first use and reused by later fetches
                // until onStop clears the executor.
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                }
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                executor.execute(() -> {
                    String baseUrl = FirebaseRemoteConfig.getInstance().getString("link_preview_api_url");
                    Retrofit retrofit = new Retrofit.Builder()
                            .baseUrl(baseUrl)
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();
                    LinkPreviewApi linkPreviewApi = retrofit.create(LinkPreviewApi.class);
                    Call<LinkPreviewResponse> call = linkPreviewApi.getLinkPreview(baseUrl, urlStr);
                    call.enqueue(new Callback<LinkPreviewResponse>() {
                        @Override
                        public void onResponse(Call<LinkPreviewResponse> call, Response<LinkPreviewResponse> response) {
                            handler.post(() -> {
                                // A body means success: linkPreview is created if needed and
                                // updated, and the views show the title, description and image, or
                                // hide the image when its URL is null or empty.
                                if (response.body() != null) {
                                    if (linkPreview == null) {
                                        linkPreview = new LinkPreview();
                                    }
                                    LinkPreviewResponse linkPreviewResponse = response.body();
                                    linkPreview.setTitle(linkPreviewResponse.getTitle());
                                    linkPreview.setDescription(linkPreviewResponse.getDescription());
                                    linkPreview.setImage(linkPreviewResponse.getImage());
                                    linkPreview.setUrl(urlStr);
                                    linkPreviewContainer.setVisibility(View.VISIBLE);
                                    linkPreviewTitle.setText(linkPreviewResponse.getTitle());
                                    linkPreviewDescription.setText(linkPreviewResponse.getDescription());
                                    if (linkPreviewResponse.getImage() != null && !linkPreviewResponse.getImage().isEmpty()) {
                                        linkPreviewImage.setVisibility(View.VISIBLE);
                                        Glide.with(getContext()).load(linkPreviewResponse.getImage()).into(linkPreviewImage);
                                    } else {
                                        linkPreviewImage.setVisibility(View.GONE);
                                    }
                                } else {
                                    // A response without a body is reported to Crashlytics, the
                                    // preview is hidden and the user sees the preview error toast.
                                    FirebaseCrashlytics.getInstance().recordException(
                                            new IllegalStateException("Link Preview not loaded | " + response.body()));
                                    linkPreviewContainer.setVisibility(View.GONE);
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.errorLinkPreview),
                                            Toast.LENGTH_SHORT).show();
                                }
                                // The loading label is hidden after either outcome of a response.
                                loadingLinkPreview.setVisibility(View.GONE);
                            });
                        }

                        @Override
                        public void onFailure(Call<LinkPreviewResponse> call, Throwable t) {
                            // Network failures are reported to Crashlytics with the exception
                            // message; the preview and the loading label are hidden.
                            handler.post(() -> {
                                FirebaseCrashlytics.getInstance().recordException(
                                        new IllegalStateException("Exception on Link Preview | " + t.getMessage()));
                                linkPreviewContainer.setVisibility(View.GONE);
                                loadingLinkPreview.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), getActivity().getString(R.string.errorLinkPreview),
                                        Toast.LENGTH_SHORT).show();
                            });
                        }
                    });
                });
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.noUrlForLinkPreview),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.noUrlForLinkPreview),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Until the user has dragged the format icon strip once, it scrolls one page right after 800
     * ms and back left 400 ms later. The first ACTION_MOVE removes this listener and stores
     * format_icons_scroll_used, so the hint never runs again. The listener returns false so the
     * drag itself still scrolls.
     */
    private void scrollIconsIfApply() {
        if (!Utils.getSharedPreferences().getBoolean("format_icons_scroll_used", false)) {
            iconsScrollView = findViewById(R.id.iconsScrollView);
            iconsScrollView.setSmoothScrollingEnabled(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    iconsScrollView.pageScroll(View.FOCUS_RIGHT);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            iconsScrollView.pageScroll(View.FOCUS_LEFT);
                        }
                    }, 400);
                }
            }, 800);
            iconsScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        iconsScrollView.setOnTouchListener(null);
                        Utils.getSharedPreferences().edit().putBoolean("format_icons_scroll_used", true).apply();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Builds the popup menu from note_menu each time the menu button is tapped. Item visibility is
     * set from the dialog state, and the chosen action is dispatched. It closes the note-color
     * picker first.
     */
    private void buildMenu(View view) {
        hideNoteColorBarPickerIfApply();
        popupMenu = new PopupMenu(new ContextThemeWrapper(getContext(), ThemeUtils.getPopupMenuStyleRes()), view);
        Menu menu = popupMenu.getMenu();
        activity.getMenuInflater().inflate(R.menu.note_menu, menu);
        Utils.showPopupIcons(popupMenu);
        // For new notes, copy and delete are hidden. List mode is offered only when appWidgetId is
        // INVALID_APPWIDGET_ID.
        if (isNewNote) {
            menu.findItem(R.id.action_copy_to).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(false);
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                MenuItem listModeMenuItem = menu.findItem(R.id.action_list_mode);
                listModeMenuItem.setTitle(listEnabled ? activity.getString(R.string.removeListMode) : activity.getString(R.string.listMode));
                listModeMenuItem.setIcon(listEnabled ? R.drawable.playlist_remove_margin : R.drawable.playlist_check_margin);
                listModeMenuItem.setVisible(true);
                // Reapplies the current list state whenever the menu opens for a new note.
                enableCheckList(listEnabled);
            }
        } else {
            // Existing notes have list mode forced off each time the menu opens.
            enableCheckList(false);
        }
        ThemeUtils.setMenuIconsColor(menu);
        // Exactly one of the two reminder items is shown, depending on whether the dialog
        // currently holds a reminder.
        menu.findItem(hasReminder() ? R.id.action_edit_reminder : R.id.action_new_reminder).setVisible(true);
        menu.findItem(R.id.action_color).setVisible(true);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_color:
                        // Acts as a toggle: if the note-color picker (type 2) was open it is just
                        // closed. Otherwise any other picker that is open is closed first, and the
                        // format button matching type 1 or 3 is deselected, before the note-color
                        // picker opens.
                        if (!hideNoteColorBarPickerIfApply()) {
                            if (colorBarPicker.getVisibility() == View.VISIBLE) {
                                colorBarPicker.hide();
                                if (colorBarPicker.getColorType() == 1) {
                                    formatView.setHighlightSelected(false);
                                } else if (colorBarPicker.getColorType() == 3) {
                                    formatView.setColorSelected(false);
                                }
                            }
                            colorBarPicker.show(2, new ColorBarPicker.OnColorPickedListener() {
                                @Override
                                public void onColorPicked(int colorPicked) {
                                    // A picked color updates the swatch and is stored as
                                    // defaultNoteColor, so the next new note starts with it.
                                    noteColorChanged = true;
                                    TrackUtils.sendEvent(isNewNote ? sharedText != null ? "shared_note_color_selected" : "new_note_color_selected" : "edit_note_color_selected");
                                    handleNoteColor(colorPicked);
                                    SharedPreferences.Editor editor = Utils.getSharedPreferences().edit();
                                    editor.putInt("defaultNoteColor", colorPicked);
                                    editor.apply();
                                }
                            });
                        }
                        break;
                    case R.id.action_new_reminder:
                    case R.id.action_edit_reminder:
                        hideNoteColorBarPickerIfApply();
                        showReminderDialog();
                        break;
                    case R.id.action_copy_to:
                        TrackUtils.sendEvent(sharedText != null ? "shared_note_copy_to" : "edit_note_copy_to");
                        SheetsDialogFragment.show(selectedSheet, selectedSheetKey, fm);
                        break;
                    // Premium users get HTML for every checklist item, then for the editor text if
                    // any, built from a temporary note. The reminder is cloned because buildNote
                    // writes a description into the reminder it receives. The HTML goes through
                    // MyApplication.pdfHtmlContent to PdfActivity. Other users see the premium
                    // dialog.
                    case R.id.action_pdf:
                        if (Utils.isPremium()) {
                            Intent intent = new Intent(getActivity(), PdfActivity.class);
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < adapter.getItemCount(); i++) {
                                Note listItem = adapter.getItem(i);
                                StrUtils.formatPdfString(getContext(), sb, listItem, false, i == 0);
                            }
                            if (text.getText().length() > 0) {
                                Note noteItem = new Note();
                                Reminder newReminder = reminder != null ? reminder.clone() : null;
                                buildNote(noteItem, newReminder);
                                StrUtils.formatPdfString(getContext(), sb, noteItem, false, false);
                            }
                            MyApplication.pdfHtmlContent = sb.toString();
                            activity.startActivity(intent);
                        } else {
                            new PremiumDialog(activity, R.id.featurePdf).show();
                        }
                        break;
                    case R.id.action_share:
                        TrackUtils.sendEvent(isNewNote ? sharedText != null ? "shared_note_shared" : "new_note_shared"
                                : "edit_note_shared");
                        // Builds plain text: each item is prefixed by a check mark or a white
                        // circle and followed by a blank line, and the editor text comes last with
                        // the checkbox state.
                        StringBuilder shareNotes = new StringBuilder();
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            Note listItem = adapter.getItem(i);
                            shareNotes.append(listItem.isChecked() ? "\u2705 " : "\u26aa ").append(StrUtils.fromHtml(listItem.getText())).append("\n\n");
                        }
                        if (text.getText().length() > 0) {
                            shareNotes.append(checkBox.isChecked() ? "\u2705 " : "\u26aa ")
                                    .append(text.getText().toString());
                        }
                        onNoteSharedListener.onNoteShared(shareNotes.toString());
                        break;
                    case R.id.action_delete:
                        // Asks for confirmation before deleting. Without calendar permission, and
                        // when the note has a reminder, a second dialog asks for it. Its positive
                        // button only requests permission, while cancelling it deletes and
                        // dismisses.
                        DialogUtils.showConfirm(activity, getContext().getString(R.string.deleteNote), getContext().getString(R.string.deleteNoteConfirmationMsg, StrUtils.getDeletePermanentlyWithBoldItalic(getContext())),
                                true, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        TrackUtils.sendEvent("edit_note_deleted");
                                        if (!Utils.hasCalendarPermission(activity) && note.hasReminder()) {
                                            DialogUtils.showConfirm(activity, activity.getString(R.string.noteReminders),
                                                    activity.getString(R.string.noteRemindersPermission), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Utils.showCalendarPermission(activity, ReminderDialog.REQUEST_PERMISSION_WRITE_ONLY);
                                                        }
                                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    editListener.onDeleteNote(note, noteKey);
                                                    dismiss();
                                                }
                                            });
                                        } else {
                                            editListener.onDeleteNote(note, noteKey);
                                            dismiss();
                                        }
                                    }
                                });
                        break;
                    case R.id.action_link_preview:
                        // Hiding the preview remembers its URL in hiddenLink, so showing it again
                        // can fetch the same link even after the URL was removed from the text.
                        if (linkPreviewContainer.getVisibility() == View.VISIBLE) {
                            if (linkPreview != null) {
                                hiddenLink = linkPreview.getUrl();
                            }
                            linkPreviewContainer.setVisibility(View.GONE);
                        } else {
                            updateLinkPreview();
                        }
                        break;
                    case R.id.action_list_mode:
                        enableCheckList(!listEnabled);
                        formatView.setListSelected(listEnabled);
                        break;
                }
                // Returns false for every item, including handled ones.
                return false;
            }
        });
        popupMenu.show();
    }

    void setReminderChanged() {
        this.reminderChanged = true;
    }

    /**
     * Closes the picker only when it is visible with color type 2, the type this dialog uses for
     * the note color. It returns true only in that case, which the color action uses as its toggle
     * test.
     */
    private boolean hideNoteColorBarPickerIfApply() {
        if (colorBarPicker.getVisibility() == View.VISIBLE && colorBarPicker.getColorType() == 2) {
            colorBarPicker.hide();
            return true;
        }
        return false;
    }

    /**
     * Runs only when Utils.showCalendarPermission returns false. It then opens the edit fragment
     * when a reminder exists, or the add fragment otherwise. The fragment-tag lookups keep
     * repeated taps from stacking a second copy.
     */
    private void showReminderDialog() {
        if (!Utils.showCalendarPermission(activity, ReminderDialog.REQUEST_PERMISSION_WRITE_CALENDAR)) {
            if (reminder != null && fm.findFragmentByTag("reminderEdit") == null) {
                ReminderDialogFragment.newEdit(reminder).show(fm, "reminderEdit");
            } else if (reminder == null && fm.findFragmentByTag("reminderAdd") == null) {
                ReminderDialogFragment.newAdd().show(fm, "reminderAdd");
            }
        }
    }

    /**
     * Switches checklist mode. When it is on, Delete with the cursor at 0 and at least one item
     * moves the last item's text in front of the current text, places the cursor at the join and
     * removes the item. Example: item "milk" and editor "eggs" give "milkeggs" with the cursor at
     * 4. The adapter must already exist when this is called.
     */
    private void enableCheckList(boolean enabled) {
        listEnabled = enabled;
        if (enabled) {
            text.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DEL && text.getSelectionStart() == 0 && adapter.getItemCount() > 0) {
                        // The current text is copied before clearText, which would otherwise erase
                        // it.
                        Spannable previousText = new SpannableStringBuilder(text.getText());
                        clearText();
                        int lastIndex = adapter.getItemCount() - 1;
                        Spanned textSpanned = StrUtils.fromHtml(adapter.getItem(lastIndex).getText());
                        text.setText(TextUtils.concat(textSpanned, previousText));
                        StrUtils.applyLinks(text.getText());
                        StrUtils.applyBackgroundAlpha(text.getText());
                        text.setSelection(textSpanned.length());
                        adapter.remove(lastIndex);
                        adapter.notifyItemRemoved(lastIndex);
                        return true;
                    }
                    return false;
                }
            });
        } else {
            text.setOnKeyListener(null);
        }
        // Also syncs the adapter's enabled state and the row checkbox with the mode, and closes
        // the note-color picker.
        adapter.setEnabled(enabled);
        checkBox.setVisibility(enabled ? View.VISIBLE : View.GONE);
        hideNoteColorBarPickerIfApply();
    }

    /**
     * Empties the editor and removes any remaining character styles, so text typed next does not
     * inherit formatting. It then reports a zero selection to the editor.
     */
    private void clearText() {
        text.getText().clear();
        for (CharacterStyle characterStyle : text.getText().getSpans(0, text.getText().length(), CharacterStyle.class)) {
            text.getText().removeSpan(characterStyle);
        }
        text.onSelectionChanged(0, 0);
    }

    /**
     * Creates the touch helper once and attaches it on every call. Items can be dragged in all
     * four directions, and each move swaps the two positions in the adapter. No swipe flags are
     * returned, so onSwiped is never reached by a swipe.
     */
    private void updateRecyclerTouchListener() {
        if (ith == null) {
            ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                    adapter.swapItems(source.getAdapterPosition(), target.getAdapterPosition());
                    return true;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                }

                @Override
                public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                    super.onSelectedChanged(viewHolder, actionState);
                    // A tracking event is sent each time a drag returns to the idle state.
                    if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                        TrackUtils.sendEvent("row_note_list_deleted");
                    }
                }

                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
                    return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
                }
            };
            ith = new ItemTouchHelper(callback);
        }
        ith.attachToRecyclerView(recyclerView);
    }

    /**
     * Cancelling with changes asks for confirmation. Confirming sets dismissed and closes through
     * NoteDialog.super.dismiss(), the qualified form needed inside the anonymous listener. With no
     * changes it closes immediately.
     */
    @Override
    public void onNegativeClick() {
        if (somethingChanged()) {
            DialogUtils.showConfirm(activity, getContext().getString(R.string.cancelChanges), getContext().getString(R.string.cancelChangesMsg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismissed = true;
                    NoteDialog.super.dismiss();
                }
            });
        } else {
            super.dismiss();
        }
    }

    /**
     * False while saving or after a confirmed discard. Otherwise it is true if the text changed,
     * the reminder or color changed, or the note came from shared text, which always counts as
     * unsaved.
     */
    private boolean somethingChanged() {
        return !saving && (text != null && text.isTextChanged() || reminderChanged || noteColorChanged || sharedText != null) && !dismissed;
    }

    private void handleNoteColor(int color) {
        // A color of 0 means unset and is shown as defaultColor; buildNote then stores that
        // resolved color rather than 0.
        noteColor.setBackgroundColor(color == 0 ? defaultColor : color);
    }

    /**
     * When a save would write a reminder (it changed, or the text changed while a reminder exists)
     * and calendar permission is missing, the user is asked first. The positive button only
     * requests permission; cancelling the dialog saves anyway.
     */
    @Override
    protected void onPositiveClick() {
        if (!Utils.hasCalendarPermission(activity) && (reminderChanged || (text.isTextChanged() && hasReminder()))) {
            DialogUtils.showConfirm(activity, activity.getString(R.string.editReminder), activity.getString(R.string.dontHaveCalendarPermission),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.showCalendarPermission(activity, ReminderDialog.REQUEST_PERMISSION_WRITE_ONLY);
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    saveNote();
                }
            });
        } else {
            saveNote();
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; the switch then covers the three mini toolbar
        // buttons.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.miniCancel:
                Utils.hideKeyboard(activity, text);
                onNegativeClick();
                break;
            case R.id.miniMenu:
                // The first menu tap stops the pulse hint and stores the flag;
                // miniMenuAnimatedIcon becomes null so this runs only once per dialog.
                if (miniMenuAnimatedIcon != null) {
                    Utils.getSharedPreferences().edit().putBoolean("note_editor_menu_clicked", true).apply();
                    miniMenuAnimatedIcon.clearAnimation();
                    miniMenuAnimatedIcon = null;
                }
                buildMenu(miniMenu);
                break;
            case R.id.miniSave:
                onPositiveClick();
                break;
        }
    }

    private void saveNote() {
        // Rejects a blank editor unless list mode has at least one item. Example: list mode with
        // two items and blank text saves; plain mode with only spaces shows the empty-note
        // message.
        if ((!listEnabled || notes.isEmpty()) && text.getText().toString().trim().isEmpty()) {
            DialogUtils.showMessage(activity, getContext().getString(R.string.emptyNote), getContext().getString(R.string.insertTextMsg));
            return;
        }
        saving = true;
        Utils.hideKeyboard(activity, text);
        // Drops pending keyboard composition before the text is read into the note.
        text.clearComposingText();
        long previousTimestamp = -1;
        String oldTitle = null;
        String oldKey = null;
        String oldText = null;
        // The reminder's previous time, calendar owner and title, and the note's plain text, are
        // read before buildNote overwrites the note. previousTimestamp stays -1 when the note had
        // no reminder.
        if (note.hasReminder()) {
            previousTimestamp = note.getReminder().getTime();
            oldText = StrUtils.fromHtml(note.getText()).toString();
            oldKey = note.getReminder().getCalendarOwner();
            oldTitle = note.getReminder().getCalendarTitle();
        }
        buildNote(note, reminder);
        if (addListener != null) {
            if (sharedText != null) {
                addListener.onAddNoteShared(note, notes, selectedSheet, selectedSheetKey);
            } else {
                addListener.onAddNote(note, notes);
            }
        } else {
            // The last argument tells the edit listener whether the reminder or the text changed.
            editListener.onEditNote(note, noteKey, oldKey, oldTitle, previousTimestamp, oldText, reminderChanged || text.isTextChanged());
        }
        TrackUtils.sendEvent(isNewNote ? sharedText != null ? (listEnabled ? "shared_note_saved_with_list" : "shared_note_saved")
                : (listEnabled ? "new_note_saved_with_list" : "new_note_saved") : "edit_note_saved");
        dismiss();
    }

    /**
     * Copies the editor state into n. List mode takes the checkbox state; otherwise new notes are
     * stored unchecked, while existing ones keep their flag with checkedInverse set to its
     * opposite. The reminder's description becomes the plain editor text. The alignment is only
     * overwritten when the tag is set.
     */
    private void buildNote(Note n, Reminder r) {
        String html = getFinalText(text.getText());
        n.setEdited(Utils.getTime());
        if (listEnabled) {
            n.setChecked(checkBox.isChecked());
            n.setCheckedInverse(!checkBox.isChecked());
        } else {
            if (addListener != null) {
                n.setChecked(false);
                n.setCheckedInverse(true);
            }
        }
        if (r != null) {
            r.setDescription(text.getText().toString());
        }
        n.setColor(((ColorDrawable) noteColor.getBackground()).getColor());
        n.setText(html);
        n.setReminder(r);
        if (text.getTag() != null) {
            n.setAlign(text.getTag().toString());
        }
        if (addListener == null) {
            n.setChecked(n.isChecked());
            n.setCheckedInverse(!n.isChecked());
        }
        // A new preview is stored only if it is visible and loaded, taking the title and
        // description from the views; a hidden preview clears the note's preview.
        if (linkPreviewContainer.getVisibility() == View.VISIBLE && linkPreview != null) {
            LinkPreview lp = new LinkPreview();
            lp.setUrl(linkPreview.getUrl());
            lp.setTitle(linkPreviewTitle.getText().toString());
            lp.setDescription(linkPreviewDescription.getText().toString());
            lp.setImage(linkPreview.getImage());
            n.setLinkPreview(lp);
        } else {
            n.setLinkPreview(null);
        }
    }

    /**
     * Converts editor text to stored HTML. It works on a copy, applies links and fonts (keeping
     * the original when applyFonts returns null), converts to HTML and passes the result through
     * replaceLastNewLineBreak. The current theme's text color is replaced case-insensitively with
     * #000000, so text in the default color is not stored with the theme's color.
     */
    private String getFinalText(Editable editable) {
        SpannableStringBuilder spannableAndLinksText = new SpannableStringBuilder(editable);
        StrUtils.applyLinks(spannableAndLinksText);
        SpannableStringBuilder spannableAndFontsText = StrUtils.applyFonts(spannableAndLinksText);
        Editable htmlSource = spannableAndFontsText != null ? spannableAndFontsText : editable;
        String html = StrUtils.replaceLastNewLineBreak(StrUtils.toHtml(htmlSource));
        String themeTextColor = StrUtils.getColorStringFromRes(getContext(), ThemeUtils.getTextColorRes());
        html = html.replaceAll("(?i)" + themeTextColor, "#000000");
        if (html.contains("<span style=\"font-size:")) {
            // The size patterns use the default locale's decimal separator, so in a comma locale
            // they match font-size:1,25em. Example: <span style="font-size:1.25em;">Hi</span>
            // becomes <big>Hi</big>, and 0.80em spans become <small>. The lazy group stops at the
            // first closing span.
            char displayDecimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            html = html.replaceAll("(<span style=\"font-size:1" + displayDecimalSeparator + "25em;\">)(.*?)(</span>)", "<big>$2</big>")
                    .replaceAll("(<span style=\"font-size:1" + displayDecimalSeparator + "25em;\">)(.*?)(</span>)", "<big>$2</big>")
                    .replaceAll("(<span style=\"font-size:0" + displayDecimalSeparator + "80em;\">)(.*?)(</span>)", "<small>$2</small>");
        }
        if (spannableAndFontsText != null) {
            // When fonts were applied, links whose href starts with the literal %0$s become font
            // tags using the rest of the href as the face. Example: <a href="%0$sserif">x</a>
            // becomes <font face="serif">x</font>.
            return html.replaceAll("(<a href=\"%0\\$s)(.*?)(\">)(.*?)(</a>)", "<font face=\"$2\">$4</font>");
        }
        return html;
    }

    /**
     * Replaces the dialog's reminder; it reaches the note only when buildNote runs on save.
     */
    public void setReminder(Reminder reminder) {
        this.reminder = reminder;
    }

    /**
     * For a shared note it changes the save target, sending a tracking event when the key differs
     * and refreshing the chooser row if it exists. Otherwise it copies the note into the chosen
     * sheet: it pushes it under sheet_notes/<key> with the order set to the current time, then
     * restores the previous order on the dialog's note, shows a toast and refreshes widget lists.
     */
    void updateSelectedSheet(Sheet selectedSheet, String selectedSheetKey) {
        if (sharedText != null) {
            if (selectedSheetKey == null || !selectedSheetKey.equals(this.selectedSheetKey)) {
                TrackUtils.sendEvent("shared_note_sheet_changed");
            }
            this.selectedSheet = selectedSheet;
            this.selectedSheetKey = selectedSheetKey;
            if (sheetSelectedText != null) {
                sheetSelectedText.setText(activity.getString(R.string.saveSharedIn, selectedSheet.getName()));
            }
            if (sheetSelectedIcon != null) {
                sheetSelectedIcon.setImageResource(Utils.getIconImageRes(selectedSheet.getIcon(), selectedSheet.isLocked()));
            }
        } else {
            long prevOrder = note.getOrder();
            note.setOrder(Utils.getTime());
            FirebaseUtils.getRef()
                    .child("sheet_notes")
                    .child(selectedSheetKey)
                    .push()
                    .setValue(note);
            note.setOrder(prevOrder);
            Utils.showBottomMenuToast(activity.getString(R.string.noteCopied));
            Utils.updateWidgetLists(getActivity());
        }
    }

    @Override
    int getLayoutRes() {
        return R.layout.note_dialog;
    }

    /**
     * Stores the reminder returned by an edit.
     */
    void setEditedReminder(Reminder reminder) {
        this.reminder = reminder;
    }

    /**
     * Saves the checklist items and the list mode, which onCreate reads back. The cast requires
     * notes to be an ArrayList, as both its initializer and the restored value are.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        bundle.putSerializable(NOTES_LIST, (ArrayList<Note>) notes);
        bundle.putBoolean(LIST_ENABLED, listEnabled);
        return bundle;
    }

    @Override
    protected void adjustWidthAndHeight(WindowManager.LayoutParams layoutParams) {
        // Fills the whole window in both directions.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void onBackPressed() {
        // Back saves changes instead of discarding them. If saveNote refuses an empty note it only
        // shows its message, and the back handling of the base class still runs.
        if (somethingChanged()) {
            saveNote();
        }
        super.onBackPressed();
    }

    void dismissPopups() {
        // The null checks cover calls that arrive before onCreate has built the format view or
        // before the menu was first opened, since the layout listener is registered before either
        // exists.
        if (formatView != null) {
            formatView.dismissFormatPopupWindows();
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    /**
     * Receives edit-mode results. onEditNote gets the rebuilt note with the previous reminder
     * owner, title, time and plain text from saveNote; onDeleteNote is called after the delete
     * confirmation.
     */
    interface OnEditListener {
        void onEditNote(Note note, String key, String oldReminderCalendarOwner,
                        String oldReminderCalendarTitle, long reminderOldTimestamp,
                        String reminderOldText, boolean dateChanged);

        void onDeleteNote(Note note, String noteKey);
    }

    /**
     * Receives new notes together with the checklist items; the shared variant also gets the sheet
     * and key chosen in the dialog.
     */
    interface OnAddListener {
        void onAddNote(Note note, List<Note> noteList);

        void onAddNoteShared(Note note, List<Note> noteList, Sheet sheet, String sheetKey);
    }

    /**
     * Receives the plain-text form built by the share menu action.
     */
    interface OnNoteShared {
        void onNoteShared(String text);
    }
}
