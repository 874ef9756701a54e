/*
 * Binds the notes of one Firebase sheet to recycler rows and keeps a local mirror list of them in
 * sync with database child events. Each bind styles its row for search highlighting, reminder
 * state, expand or collapse, checked state, selection and link preview. Tapping or long-pressing a
 * row edits, checks, expands or selects the note, and each change is written to a child of the
 * query's reference. The `notes` mirror is filled from ADDED, REMOVED and MOVED events in
 * onChildChanged, reordered in place by swapItems during a drag, and written back as "order"
 * values by saveOrder. While those order writes are pending, savingCount holds back events from
 * the base adapter, and the last MOVED event triggers a full refresh.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.firebase.ui.database.ChangeEventListener;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jalvitix.app.R;
import com.jalvitix.app.domain.Note;
import com.jalvitix.app.domain.Reminder;
import com.jalvitix.app.domain.Sheet;
import com.jalvitix.app.utils.CalendarUtils;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.OnFinishedListener;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

public class NoteAdapter extends FirebaseRecyclerAdapter<Note, NoteHolder> {

    /**
     * Static, so the value read from remote config by the most recently constructed adapter
     * applies to every instance's rows.
     */
    private static boolean linkifyEnabled;
    /**
     * Key of the row that last received a long click; with manual ordering on, only that row shows
     * its selection marker. Cleared when that row is deselected, on deselectNotes and after
     * deleting.
     */
    private String lastSelectedKey;
    /**
     * Set by onDataChanged, or by the first ADDED event that arrives while offline; it decides
     * whether a later ADDED event on an empty mirror must still report onInitialized.
     */
    private boolean initialized = false;
    /**
     * Smallest position that has faded in so far; starting at Integer.MAX_VALUE lets the first
     * bound row animate.
     */
    private int lastPosition = Integer.MAX_VALUE;
    /**
     * ItemTouchHelper action state pushed in by the caller; during ACTION_STATE_DRAG, MOVED events
     * neither reach the base adapter nor reorder `notes`.
     */
    private int state = ItemTouchHelper.ACTION_STATE_IDLE;
    private Activity activity;
    /**
     * Location the query reads from; every write addresses a note as a child of it by key.
     */
    private DatabaseReference selectedSheetRef;
    /**
     * The caller's own list, kept by reference and returned by getSelectedNotesKeys, so changes
     * made here are visible to the caller.
     */
    private ArrayList<String> selectedKeys;
    private OnNoteChangedListener listener;
    private FragmentManager fm;
    /**
     * Mirror of the rows in database order, built only from child events; notes here carry their
     * keys, which saveOrder matches against row keys.
     */
    private ArrayList<Note> notes = new ArrayList<>();
    private boolean isManualOrderingEnabled = false;
    private Sheet selectedSheet;
    /**
     * Earliest upcoming "reminder time minus one minute" among non-repeating reminders; -1 when
     * none is tracked.
     */
    private long minActiveRealReminderTime = -1;
    private int savingCount; // number of order writes still waiting for their MOVED events
    /**
     * When true, rows can't be checked, edited or long-pressed and show no link preview; the
     * checked icon only displays state.
     */
    private boolean isFromNoteWidgetConfiguration;
    /**
     * Lowercased search term; null or empty means rows are shown unfiltered.
     */
    private String searchText;

    /**
     * Scans every row for every selected key and returns on the first selected note that has a
     * reminder; an empty selection gives false.
     */
    boolean selectionContainsReminder() {
        for (String key : selectedKeys) {
            for (int i = 0; i < getItemCount(); i++) {
                if (getRef(i).getKey().equals(key) && getItem(i).hasReminder()) {
                    return true;
                }
            }
        }
        return false;
    }

    NoteAdapter(FragmentManager fm, Query query, Activity activity, ArrayList<String> selectedKeys,
                OnNoteChangedListener listener, Sheet selectedSheet) {
        // Same as the full constructor with widget configuration mode off.
        this(fm, query, activity, selectedKeys, listener, selectedSheet, false);
    }

    NoteAdapter(FragmentManager fm, Query query, Activity activity, ArrayList<String> selectedKeys,
                OnNoteChangedListener listener, Sheet selectedSheet, boolean isFromNoteWidgetConfiguration) {
        // The base adapter inflates note_view into a NoteHolder per row and parses each snapshot
        // into a Note.
        super(Note.class, R.layout.note_view, NoteHolder.class, query);
        // The query's ref is its unordered location, so writes reach the sheet node whatever
        // ordering the query applies.
        this.selectedSheetRef = query.getRef();
        this.activity = activity;
        this.selectedKeys = selectedKeys;
        this.listener = listener;
        this.fm = fm;
        minActiveRealReminderTime = -1;
        // Read once per construction; rows bound afterwards use this value.
        linkifyEnabled = FirebaseRemoteConfig.getInstance().getBoolean("linkify_enabled");
        this.selectedSheet = selectedSheet;
        this.isFromNoteWidgetConfiguration = isFromNoteWidgetConfiguration;
    }

    void setSearchText(String searchText) {
        // Stored lowercased so it can be matched against lowercased note text during binding; a
        // null argument throws here.
        this.searchText = searchText.toLowerCase();
        // Every row may change visibility or highlighting, so all rows are rebound.
        notifyDataSetChanged();
    }

    void clearSearchText() {
        // With no search term every row is shown again with its formatted text.
        this.searchText = null;
        notifyDataSetChanged();
    }

    /**
     * Compared against ItemTouchHelper action constants in onChildChanged and nowhere else.
     */
    void setState(int state) {
        this.state = state;
    }

    void setManualOrderingEnabled(boolean manualOrderingEnabled) {
        isManualOrderingEnabled = manualOrderingEnabled;
    }

    boolean isManualOrderingEnabled() {
        return isManualOrderingEnabled;
    }

    @Override
    protected void populateViewHolder(final NoteHolder holder, final Note note, final int position) {
        // Uses the holder's current adapter position rather than the position argument; the marker
        // shows only for lastSelectedKey and only while manual ordering is on.
        if (getRef(holder.getAdapterPosition()).getKey().equals(lastSelectedKey) && isManualOrderingEnabled) {
            holder.selection.setVisibility(View.VISIBLE);
        } else {
            holder.selection.setVisibility(View.GONE);
        }
        // Reset because a recycled holder may have been hidden by an earlier search.
        holder.container.setVisibility(View.VISIBLE);
        // During a search, rows without a match are hidden with GONE rather than dropped, so item
        // positions and counts stay unchanged.
        if (StrUtils.isNotEmpty(searchText)) {
            holder.container.setBackgroundColor(ContextCompat.getColor(activity, ThemeUtils.getMainBackgroundColorRes()));

            // Matching runs on the plain text of the stored HTML, so a highlighted row loses the
            // note's original formatting.
            String txtNote = StrUtils.fromHtml(note.getText()).toString();
            String txtNoteLowerCase = txtNote.toLowerCase();
            int index = txtNoteLowerCase.indexOf(searchText);
            // Starting at minus the term length makes the first copied slice begin at 0. For text
            // "abcab" and term "ab": slice 0..0, highlight 0..2, next search from 2 finds 3, slice
            // 2..3 gives "c", highlight 3..5, next search from 5 finds nothing.
            int prevIndex = -searchText.length();
            int searchTextLen = searchText.length();

            boolean found = false;
            StringBuilder sb = new StringBuilder();
            while (index >= 0) {
                found = true;
                sb.append(txtNote, prevIndex + searchTextLen, index);
                sb.append("<span style=\"background-color:#C6FF00;\">");
                sb.append(txtNote, index, index + searchTextLen);
                sb.append("</span>");
                prevIndex = index;
                // The search resumes after the end of the current match, so matches never overlap.
                index = txtNoteLowerCase.indexOf(searchText, index + searchTextLen);
            }
            if (found) {
                // Copies the tail after the last match; in the "abcab" example this is the empty
                // slice 5..5.
                sb.append(txtNote, prevIndex + searchTextLen, txtNote.length());
                // The text is parsed as HTML again, so newlines are turned into line breaks; the
                // backslashes are escapes in the replacement string and yield a literal br tag.
                holder.text.setText(StrUtils.fromHtml(sb.toString().replaceAll("\n", "\\<br\\>")));
            } else {
                // No match in this note, so the row is hidden and the rest of the binding is
                // skipped.
                holder.container.setVisibility(View.GONE);
            }
        } else {
            // Without a search the note's stored HTML is shown formatted on a transparent
            // background.
            holder.container.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
            holder.text.setText(StrUtils.fromHtml(note.getText()));
        }

        // Everything below only runs for visible rows, so hidden search results keep their
        // previous listeners and styling.
        if (holder.container.getVisibility() == View.VISIBLE) {
            holder.text.setGravity(Utils.getGravityByAlign(note.getAlign()));

            // Started after the text is set, because the task captures the row's text when it is
            // created.
            if (linkifyEnabled) {
                new LinkifyTask(activity, holder).execute();
            }

            // A color of 0 means the note has no own color, so the theme's default note color is
            // used.
            holder.noteColor.setBackgroundColor(
                    note.getColor() == 0 ? ContextCompat.getColor(holder.itemView.getContext(),
                            ThemeUtils.getDefaultNoteColorRes()) : note.getColor());
            // Reset before measuring so the full text height is taken; collapsed notes are limited
            // to four lines further down.
            holder.text.setMaxLines(Integer.MAX_VALUE);
            holder.noteColor.setAlpha(note.isChecked() ? 0.5f : 0.8f);
            if (note.hasReminder()) {
                holder.reminderContainer.setVisibility(View.VISIBLE);
                // A non-repeating reminder counts as due one minute before its time, the same
                // threshold onChildChanged tracks. Due or past reminders are drawn in the hint
                // color with a faded icon; others use the primary color.
                if (note.getReminder().getTime() - DateUtils.MINUTE_IN_MILLIS <= Utils.getTime() &&
                        !note.getReminder().hasRepeat()) {
                    int textColor = ContextCompat.getColor(activity, ThemeUtils.getTextColorHintRes());
                    holder.reminderText.setTextColor(textColor);
                    holder.reminderIcon.setColorFilter(ContextCompat.getColor(activity, ThemeUtils.getTextColorRes()));
                    holder.reminderIcon.setAlpha(0.3f);
                } else {
                    int textColor = ContextCompat.getColor(activity, ThemeUtils.getColorPrimaryRes());
                    holder.reminderText.setTextColor(textColor);
                    holder.reminderIcon.setColorFilter(textColor);
                    holder.reminderIcon.setAlpha(1f);
                }

                // Repeating reminders show time plus repeat days; others show full date and time.
                if (StrUtils.isNotEmpty(note.getReminder().getRepeat())) {
                    holder.reminderText.setText(Utils.getTimeWithRepeatDaysString(note.getReminder().getTime(),
                            note.getReminder().getRepeat()));
                } else {
                    holder.reminderText.setText(Utils.getDateTimeString(note.getReminder().getTime()));
                }

                // A larger bottom padding leaves room for the reminder line below the text.
                holder.text.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.noteViewPaddingLeft),
                        activity.getResources().getDimensionPixelSize(R.dimen.noteViewPaddingVertical),
                        activity.getResources().getDimensionPixelSize(R.dimen.noteViewPaddingRight),
                        activity.getResources().getDimensionPixelSize(R.dimen.noteViewPaddingBottomWithReminder));
            } else {
                holder.reminderContainer.setVisibility(View.GONE);
                holder.text.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.noteViewPaddingLeft),
                        activity.getResources().getDimensionPixelSize(R.dimen.noteViewPaddingVertical),
                        activity.getResources().getDimensionPixelSize(R.dimen.noteViewPaddingRight),
                        activity.getResources().getDimensionPixelSize(R.dimen.noteViewPaddingVertical));
            }
            // Only notes taller than maxNoteHeight get the expand toggle; collapsed ones show four
            // lines under a gradient, expanded ones the whole text with the icon turned 180
            // degrees.
            if (Utils.getTextViewHeight(activity, holder.text) >
                    holder.itemView.getContext().getResources().getDimensionPixelSize(R.dimen.maxNoteHeight)) {
                holder.toggleIcon.setVisibility(View.VISIBLE);
                if (note.isExpanded()) {
                    holder.gradient.setVisibility(View.GONE);
                    holder.toggleIcon.setRotation(180);
                } else {
                    holder.text.setMaxLines(4);
                    holder.gradient.setVisibility(View.VISIBLE);
                    holder.toggleIcon.setRotation(0);
                }

                holder.toggleIcon.setAlpha(note.isChecked() ? 0.5f : 1f);

                holder.toggleIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // checkedInverse is kept equal to the negation of checked on every write,
                        // here before the whole note is saved.
                        note.setExpanded(!note.isExpanded());
                        note.setCheckedInverse(!note.isChecked());

                        // The mirror copy is found with notes.indexOf, so the lookup depends on
                        // Note.equals; updating it keeps the expanded flag after later
                        // mirror-based work.
                        Note existentNote = getExistentNote(note);
                        if (existentNote != null) {
                            existentNote.setExpanded(note.isExpanded());
                        }
                        TrackUtils.sendEvent(note.isExpanded() ? "row_note_expanded" : "row_note_collapsed");
                        // A row being removed reports NO_POSITION; then the key is null and
                        // nothing is written.
                        String key = holder.getAdapterPosition() != RecyclerView.NO_POSITION ?
                                getRef(holder.getAdapterPosition()).getKey() : null;
                        if (key != null) {
                            // Expanding writes without waiting. Collapsing waits for the write to
                            // complete when the network is available; offline it informs the
                            // listener right away.
                            if (note.isExpanded()) {
                                selectedSheetRef.child(key).setValue(note);
                            } else if (Utils.isNetworkAvailable()) {
                                selectedSheetRef.child(key).setValue(note)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(final Task<Void> task) {
                                                // The position is read again at completion, since
                                                // the row may have moved or gone while the write was
                                                // in flight.
                                                if (holder.getAdapterPosition() >= 0) {
                                                    listener.onToggleNote(note, holder.getAdapterPosition());
                                                }
                                            }
                                        });
                            } else {
                                selectedSheetRef.child(key).setValue(note);
                                listener.onToggleNote(note, holder.getAdapterPosition());
                            }
                            // Home screen widgets are refreshed after each toggle write.
                            Utils.updateWidgetLists(activity);
                        }
                    }
                });
            } else {
                // Short notes need no toggle or fade gradient.
                holder.toggleIcon.setVisibility(View.GONE);
                holder.gradient.setVisibility(View.GONE);
            }

            // Applied before the selection styling, which later sets a 0.6 alpha that overrides
            // the checked alpha for selected rows.
            handleChecked(note, holder);

            if (!isFromNoteWidgetConfiguration) {
                // Not set in widget configuration mode, where the icon only displays the checked
                // state.
                holder.checkedIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both the bound note and its mirror copy get the new checked and inverse
                        // flags, and the whole note object is written under the row's key.
                        boolean checked = !note.isChecked();
                        TrackUtils.sendEvent(checked ? "row_note_checked" : "row_note_unchecked");
                        note.setChecked(checked);
                        note.setCheckedInverse(!checked);
                        Note existentNote = getExistentNote(note);
                        if (existentNote != null) {
                            existentNote.setChecked(checked);
                            existentNote.setCheckedInverse(!checked);
                        }
                        // The listener is told before the database write is attempted.
                        listener.onNoteChecked();
                        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                            selectedSheetRef.child(getRef(holder.getAdapterPosition()).getKey()).setValue(note);
                        } else {
                            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(
                                    "NoteAdapter.checkedIcon.onClick(): adapter position -1. Sheet key: "
                                            + selectedSheetRef.getKey() + ". User: " + FirebaseUtils.getUid()));
                        }
                        Utils.updateWidgetLists(activity);
                    }
                });
            }

            holder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While a selection exists, a tap toggles this row's selection instead of
                    // opening the editor.
                    if (!selectedKeys.isEmpty()) {
                        handleSelection(holder, false);
                    } else {
                        // The editor opens only if no "newEdit" dialog is already showing and the
                        // activity is neither finishing nor destroyed; isDestroyed needs API 17.
                        boolean activityIsNull = activity == null;
                        boolean activityIsFinishing = !activityIsNull && activity.isFinishing();
                        boolean isDestroyed = !activityIsNull && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
                        if (fm.findFragmentByTag("newEdit") == null
                                && !activityIsFinishing && !isDestroyed) {
                            if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                                String key = getRef(holder.getAdapterPosition()).getKey();
                                if (!isFromNoteWidgetConfiguration) {
                                    // Showing a dialog after the fragment manager saved its state
                                    // would throw, so the case is reported instead.
                                    if (!fm.isStateSaved()) {
                                        // Sheets marked premium can't be edited by a user without
                                        // premium; a message is shown instead.
                                        if (selectedSheet.isPremium() && !Utils.isPremium()) {
                                            DialogUtils.showMessage(activity,
                                                    activity.getString(R.string.actionDenied),
                                                    activity.getString(R.string.actionDeniedEditPremiumSheetMsg));
                                        } else {
                                            TrackUtils.sendEvent("edit_note");
                                            NoteDialogFragment.newEdit(note, key, selectedSheetRef.getKey(), selectedSheet)
                                                    .show(fm, "newEdit");
                                        }
                                    } else {
                                        FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(
                                                "NoteAdapter: edit note not showed, fm.isStateSaved()"));
                                    }
                                }
                                // Reached even in widget configuration mode and when editing was
                                // denied, as long as the row still has a position.
                                listener.onClickNote(key);
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(
                                        "NoteAdapter.text.onClick(): adapter position -1. Sheet key: "
                                                + selectedSheetRef.getKey() + ". User: " + FirebaseUtils.getUid()));
                            }
                        }
                    }
                }
            });

            // Selected rows get the selection color behind the text and gradient and are faded to
            // 0.6; unselected rows keep the alpha set by handleChecked.
            if (selectedKeys.contains(getRef(holder.getAdapterPosition()).getKey())) {
                holder.text.setBackgroundColor(ContextCompat.getColor(activity, ThemeUtils.getSelectionColorRes()));
                holder.gradientView.setBackgroundResource(ThemeUtils.getSeeMoreBgGradientSelectedRes());
                holder.gradientViewBottom.setBackgroundColor(ContextCompat.getColor(activity, ThemeUtils.getSelectionColorRes()));

                holder.rowContainer.setAlpha(0.6f);
                holder.linkPreviewContainer.setAlpha(0.6f);
            } else {
                holder.text.setBackgroundColor(ContextCompat.getColor(activity, ThemeUtils.getMainBackgroundColorRes()));
                holder.gradientView.setBackgroundResource(ThemeUtils.getSeeMoreBgGradientRes());
                holder.gradientViewBottom.setBackgroundColor(ContextCompat.getColor(activity, ThemeUtils.getMainBackgroundColorRes()));
            }

            if (!isFromNoteWidgetConfiguration) {
                // Long presses on the text and on the link preview both go to onNoteLongClick.
                holder.text.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return onNoteLongClick(holder);
                    }
                });

                // The preview card shows title and description; the image is loaded with Glide
                // only when the preview has one.
                if (note.getLinkPreview() != null) {
                    holder.linkPreviewContainer.setVisibility(View.VISIBLE);
                    holder.linkPreviewTitle.setText(note.getLinkPreview().getTitle());
                    holder.linkPreviewDescription.setText(note.getLinkPreview().getDescription());
                    if (note.getLinkPreview().getImage() == null) {
                        holder.linkPreviewImage.setVisibility(View.GONE);
                    } else {
                        holder.linkPreviewImage.setVisibility(View.VISIBLE);
                        Glide.with(holder.itemView.getContext())
                                .load(note.getLinkPreview().getImage())
                                .into(holder.linkPreviewImage);
                    }

                    holder.linkPreviewContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the preview URL with whatever app handles a view intent for
                            // it.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(note.getLinkPreview().getUrl()));
                            view.getContext().startActivity(browserIntent);
                        }
                    });

                    holder.linkPreviewContainer.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return onNoteLongClick(holder);
                        }
                    });
                } else {
                    holder.linkPreviewContainer.setVisibility(View.GONE);
                }
            }

            // Only visible rows are animated, at their current adapter position.
            setAnimation(holder.itemView, holder.getAdapterPosition());
        }
    }

    /**
     * Marks the pressed row as lastSelectedKey, refreshes the old and new marked rows, then adds
     * the row to the selection; a long press never removes it. Returns true so the press is
     * consumed and no click follows.
     */
    private boolean onNoteLongClick(final NoteHolder holder) {
        String oldKey = lastSelectedKey;
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            lastSelectedKey = getRef(holder.getAdapterPosition()).getKey();
            // only positions the old selected item and the new selected item should be notified about a change
            int counter = 0;
            for (int i = 0; i < getItemCount(); i++) {
                if (counter < 2) {
                    String key = getRef(i).getKey();
                    if (key.equals(lastSelectedKey) || key.equals(oldKey)) {
                        notifyItemChanged(i);
                        counter++;
                    }
                } else {
                    break;
                }
            }
            handleSelection(holder, true);
        } else {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(
                    "NoteAdapter.text.onLongClick(): adapter position -1. Sheet key: "
                            + selectedSheetRef.getKey() + ". User: " + FirebaseUtils.getUid()));
        }
        return true;
    }

    /**
     * Looks up the mirror copy equal to the bound note; returns null for an empty mirror or no
     * match.
     */
    private Note getExistentNote(Note note) {
        if (notes != null && !notes.isEmpty()) {
            int index = notes.indexOf(note);
            if (index != -1) {
                return notes.get(index);
            }
        }
        return null;
    }

    /**
     * A tap on a selected row removes it (clearing lastSelectedKey if it was that row); a long
     * press on a selected row does nothing. An unselected row is added either way, so keys never
     * repeat.
     */
    private void handleSelection(NoteHolder holder, boolean longClick) {
        int pos = holder.getAdapterPosition();
        // A row being removed has no position and is ignored.
        if (pos == RecyclerView.NO_POSITION) return;
        String currentKey = getRef(pos).getKey();
        if (selectedKeys.contains(currentKey)) {
            if (!longClick) {
                if (currentKey.equals(lastSelectedKey)) {
                    lastSelectedKey = null;
                }
                selectedKeys.remove(currentKey);
                listener.onNoteSelection();
                notifyItemChanged(pos);
            }
        } else {
            selectedKeys.add(getRef(pos).getKey());
            listener.onNoteSelection();
            notifyItemChanged(pos);
        }
    }

    /**
     * Returns true as soon as one selected key matches a row whose note has a reminder; false for
     * an empty selection or keys no longer shown.
     */
    boolean selectedNotesHasAnyReminder() {
        for (String key : selectedKeys) {
            for (int i = 0; i < getItemCount(); i++) {
                if (getRef(i).getKey().equals(key) && getItem(i).hasReminder()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For each selected key found among the rows, premium users get the note copied to trash
     * before it is removed; others have it removed directly. With calendar permission the
     * reminder's calendar event is deleted too.
     */
    void deleteSelectedNotes(final boolean hasCalendarReadWritePermission) {
        Utils.executeWithReminderLoading(activity, new Utils.ExecuteListener() {
            @Override
            public void doInBackground() {
                for (final String key : selectedKeys) {
                    for (int i = 0; i < getItemCount(); i++) {
                        // Only the first row with this key is handled, then the inner loop stops.
                        if (getRef(i).getKey().equals(key)) {
                            final Note note = getItem(i);
                            if (Utils.isPremium()) {
                                // Removal waits for the trash copy to finish; the key is captured
                                // per iteration, so clearing the selection below does not affect
                                // it.
                                Utils.copyNoteToTrash(note, new OnFinishedListener<Void>() {
                                    @Override
                                    public void onFinished(Void v) {
                                        selectedSheetRef.child(key).removeValue();
                                        Utils.updateWidgetLists(activity);
                                    }
                                });
                            }
                            if (note.hasReminder() && hasCalendarReadWritePermission) {
                                Reminder reminder = note.getReminder();
                                CalendarUtils.deleteEvent(reminder.getCalendarOwner(), reminder.getCalendarTitle(),
                                        reminder.getTime(), StrUtils.fromHtml(note.getText()).toString());
                            }
                            break;
                        }
                    }
                    // Without premium the key is removed even if no current row matched it.
                    if (!Utils.isPremium()) {
                        selectedSheetRef.child(key).removeValue();
                    }
                }
                // The selection is emptied inside the background part; the listener hears about it
                // only in the post-execute step.
                selectedKeys.clear();
                lastSelectedKey = null;
                Utils.updateWidgetLists(activity);
            }
        }, new Utils.PostExecuteListener() {
            @Override
            public void onPostExecute() {
                listener.onNoteSelection();
            }
        });
    }

    /**
     * Replaces the selection with every row's key in row order; with no rows the selection is left
     * as it is.
     */
    void selectAllNotes() {
        if (getItemCount() > 0) {
            selectedKeys.clear();
            for (int i = 0; i < getItemCount(); i++) {
                selectedKeys.add(getRef(i).getKey());
            }
            listener.onNoteSelection();
            notifyDataSetChanged();
        }
    }

    boolean isAllNotesSelected() {
        // Compares counts only, so an empty adapter with an empty selection counts as all
        // selected.
        return selectedKeys.size() == getItemCount();
    }

    /**
     * Writes only the color child of each selected note, leaving other fields untouched; the
     * selection is kept.
     */
    void colorSelectedNotes(int color) {
        for (int i = selectedKeys.size() - 1; i >= 0; i--) {
            selectedSheetRef.child(selectedKeys.get(i)).child("color").setValue(color);
        }
    }

    ArrayList<String> getSelectedNotesKeys() {
        // The live list, not a copy; changes by the caller affect this adapter's selection.
        return selectedKeys;
    }

    /**
     * The note of the first key in selection order, or null with no selection or when that key is
     * no longer a row.
     */
    Note getSelectedNote() {
        if (!selectedKeys.isEmpty()) {
            return getNote(selectedKeys.get(0));
        }
        return null;
    }

    /**
     * Linear scan over rows; a null key throws NullPointerException, and an unknown key gives
     * null.
     */
    Note getNote(String key) {
        for (int i = 0; i < getItemCount(); i++) {
            if (key.equals(getRef(i).getKey())) {
                return getItem(i);
            }
        }
        return null;
    }

    void deselectNotes() {
        deselectNotes(true);
    }

    /**
     * With notifyItemsChanged false the selection is cleared silently and the caller must refresh
     * the rows.
     */
    void deselectNotes(boolean notifyItemsChanged) {
        boolean notEmpty = !selectedKeys.isEmpty();
        selectedKeys.clear();
        lastSelectedKey = null;
        if (notEmpty && notifyItemsChanged) { // don't need if selection was empty
            for (int i = 0; i < getItemCount(); i++) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Checked notes fade the row and preview to 0.4 and select the icon; in widget configuration
     * mode unchecked notes hide the icon but keep its space.
     */
    private void handleChecked(Note note, NoteHolder holder) {
        if (note.isChecked()) {
            holder.rowContainer.setAlpha(0.4f);
            holder.linkPreviewContainer.setAlpha(0.4f);
            holder.checkedIcon.setSelected(true);
        } else {
            holder.rowContainer.setAlpha(1f);
            holder.linkPreviewContainer.setAlpha(1f);
            holder.checkedIcon.setSelected(false);
        }
        if (isFromNoteWidgetConfiguration) {
            holder.checkedIcon.setVisibility(note.isChecked() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * A row fades in only when its position is lower than every earlier animated position. From
     * Integer.MAX_VALUE, binding 5 animates and stores 5; 6 then does not animate, 3 does.
     */
    private void setAnimation(View viewToAnimate, int position) {
        if (position < lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(),
                    android.R.anim.fade_in);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public void onViewDetachedFromWindow(NoteHolder holder) {
        // Stops a running fade so the detached view is not reused mid-animation.
        holder.itemView.clearAnimation();
    }

    /**
     * Based on the base adapter's row count, not on the mirror list.
     */
    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * Once the tracked reminder threshold has passed, all rows are rebound to show the new due
     * styling, widgets are refreshed, and the next future threshold is recomputed from the rows.
     * With a threshold of 10:00 and now 10:00:30, a remaining reminder at 10:05 becomes the new
     * threshold of 10:04.
     */
    void updateRemindersColorIfApply() {
        long now = Utils.getTime();
        if (minActiveRealReminderTime != -1 && now > minActiveRealReminderTime) {
            minActiveRealReminderTime = -1;
            notifyDataSetChanged();
            Utils.updateWidgetLists(activity);
            for (int i = 0; i < getItemCount(); i++) {
                Note note = getItem(i);
                if (note.hasReminder() && !note.getReminder().hasRepeat()) {
                    long time = getItem(i).getReminder().getTime() - DateUtils.MINUTE_IN_MILLIS;
                    if (time > now && (time < minActiveRealReminderTime || minActiveRealReminderTime == -1)) {
                        minActiveRealReminderTime = time;
                    }
                }
            }
        }
    }

    @Override
    public void onChildChanged(ChangeEventListener.EventType type, DataSnapshot snapshot, int index, int oldIndex) {
        // Each MOVED event while order writes are pending uses one count; the event that brings it
        // to zero triggers a full refresh and returns before anything else, so neither the mirror
        // nor the listener sees that event.
        if (type.equals(ChangeEventListener.EventType.MOVED) && savingCount > 0
                && --savingCount == 0) {
            notifyDataSetChanged(); // update adapter when last changes was saved
            return;
        }

        // MOVED events are not forwarded to the base adapter during a drag. No event of any
        // type is forwarded while order writes are still pending.
        if (!(state == ItemTouchHelper.ACTION_STATE_DRAG && type.equals(ChangeEventListener.EventType.MOVED))
                && (savingCount == 0 // notes will be updated after saving order in batch
        )) {
            super.onChildChanged(type, snapshot, index, oldIndex);
        }
        // A fresh Note is parsed from the snapshot for every event, including REMOVED.
        final Note note = snapshot.getValue(Note.class);
        note.setCheckedInverse(!note.isChecked());

        // A non-repeating reminder counts as due one minute before its time. Track the
        // earliest such threshold still in the future; -1 means none is tracked.
        if (note.hasReminder() && !note.getReminder().hasRepeat()) {
            long reminderTime = note.getReminder().getTime() - DateUtils.MINUTE_IN_MILLIS;
            // Only ADDED and CHANGED events can lower the threshold; REMOVED and MOVED leave it as
            // it is.
            if ((type.equals(ChangeEventListener.EventType.ADDED) ||
                    type.equals(ChangeEventListener.EventType.CHANGED)) && Utils.getTime() < reminderTime &&
                    (reminderTime < minActiveRealReminderTime || minActiveRealReminderTime == -1)) {
                minActiveRealReminderTime = reminderTime;
            }
        }

        // Only color, text, edited time and order are copied into the mirror; other fields such as
        // checked or reminder stay as they were.
        if (type.equals(ChangeEventListener.EventType.CHANGED)) {
            updateNote(note, index);
        } else if (type.equals(ChangeEventListener.EventType.ADDED)) {
            // Online, or after initialization, the listener is told only when a note arrives into
            // an empty mirror; the first note added while offline also marks the adapter
            // initialized. onInitialized can therefore fire more than once.
            if (Utils.isNetworkAvailable() || initialized) {
                if (notes.isEmpty()) {
                    listener.onInitialized();
                }
            } else {
                initialized = true;
                listener.onInitialized();
            }
            // The parsed note lacks its key, which saveOrder and the listener need.
            note.setKey(snapshot.getKey());
            // Inserted at the event's index to keep the mirror aligned with the rows; this and the
            // removal below assume the indexes match.
            notes.add(index, note);
            listener.onNoteAdded(note, index);
        } else if (type.equals(ChangeEventListener.EventType.REMOVED)) {
            notes.remove(index);
            listener.onNoteDeleted(note, snapshot.getKey());
        } else if (type.equals(ChangeEventListener.EventType.MOVED)) {
            // notes is reordered here only outside a drag and outside a batch save. The listener
            // is told about the move in every case.
            if (state != ItemTouchHelper.ACTION_STATE_DRAG && savingCount == 0) {
                // Fields are refreshed at the old index before the note is moved to its new one.
                updateNote(note, oldIndex);
                notes.add(index, notes.remove(oldIndex));
            }
            // The listener is told about every MOVED event that gets this far, even when the
            // mirror was left unchanged.
            listener.onNoteMoved(note, index, oldIndex);
        }
    }

    /**
     * An index outside the mirror is reported rather than thrown, leaving the mirror unchanged.
     */
    private void updateNote(Note note, int index) {
        if (index >= 0 && index < notes.size()) {
            Note n = notes.get(index);
            n.setColor(note.getColor());
            n.setText(note.getText());
            n.setEdited(note.getEdited());
            n.setOrder(note.getOrder());
        } else {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException(
                    "NoteAdapter.onChildChanged: invalid index " + index + ", notes size " + notes.size()));
        }
    }

    /**
     * Gives each mirror note its list index as order and writes "order" only where the row's
     * stored order differs, counting writes in savingCount so onChildChanged can hold back events
     * until their MOVED events have arrived. With mirror [B, A] and rows A(0), B(1), both notes
     * are written, so the count is 2.
     */
    void saveOrder() {
        // Any count left over from an earlier save is discarded.
        savingCount = 0;
        for (int i = 0; i < notes.size(); i++) {
            Note note = notes.get(i);
            note.setOrder(i);
            for (int j = 0; j < getItemCount(); j++) {
                String key = getRef(j).getKey();
                if (key != null && key.equals(note.getKey())
                        && i != getItem(j).getOrder()) { // order was really changed
                    ++savingCount;
                    selectedSheetRef.child(key).child("order").setValue(i);
                    // Keys are unique among rows, so the search stops at the first match.
                    break;
                }
            }
        }
    }

    @Override
    public void onDataChanged() {
        if (!initialized) {
            initialized = true;
            listener.onInitialized();
        }
    }

    /**
     * Swaps only the mirror; nothing reaches the database until saveOrder. Out-of-range positions
     * throw IndexOutOfBoundsException.
     */
    void swapItems(int fromPosition, int toPosition) {
        Collections.swap(notes, fromPosition, toPosition);
    }

    /**
     * Integer percentage of checked rows, truncated: 1 of 3 checked gives 33; no rows give 0.
     */
    int getListProgressPercentage() {
        int counter = 0;
        if (getItemCount() > 0) {
            for (int i = 0; i < getItemCount(); i++) {
                if (getItem(i).isChecked()) {
                    counter++;
                }
            }
            return (counter * 100) / getItemCount();
        }
        return 0;
    }

    /**
     * Row position of the key, or -1 when no row has it.
     */
    int getNoteKeyPosition(String key) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getRef(i).getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Callbacks through which the adapter reports selection, check, toggle, data and
     * initialization changes to its owner.
     */
    interface OnNoteChangedListener {
        void onNoteChecked();

        void onClickNote(String key);

        void onToggleNote(Note note, int index);

        void onNoteAdded(Note note, int index);

        void onNoteDeleted(Note note, String key);

        void onNoteMoved(Note note, int newIndex, int oldIndex);

        void onInitialized();

        void onNoteSelection();
    }

    /**
     * Link detection runs on a detached TextView off the main thread. The linked text and movement
     * method are then copied to the row, unless the row was bound to another text meanwhile. The
     * text is captured when the task is created. Failures are recorded and leave the row unchanged.
     */
    private static class LinkifyTask extends AsyncTask<Void, Void, TextView> {
        private NoteHolder noteHolder;
        private CharSequence text;
        /**
         * The activity passed by the adapter, used only to build the detached TextView.
         */
        private Context context;

        LinkifyTask(Context context, NoteHolder noteHolder) {
            this.noteHolder = noteHolder;
            this.text = noteHolder.text.getText();
            this.context = context;
        }

        @Override
        protected TextView doInBackground(Void... voids) {
            try {
                TextView tv = new TextView(context); // dummy TextView, not attached to a window
                tv.setText(text);
                BetterLinkMovementMethod.linkify(Linkify.ALL, tv);
                return tv;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(
                        new IllegalStateException("Linkify doInBackground(): " + e.getMessage()));
            }
            // A null result makes onPostExecute skip the row.
            return null;
        }

        @Override
        protected void onPostExecute(TextView tv) {
            // The row's current text is compared as a string, so a holder that was rebound to
            // another note in the meantime is left alone.
            if (tv != null && text.toString().equals(noteHolder.text.getText().toString())) {
                try {
                    noteHolder.text.setMovementMethod(tv.getMovementMethod());
                    noteHolder.text.setText(tv.getText());
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(
                            new IllegalStateException("Linkify onPostExecute(): " + e.getMessage()));
                }
            }
        }
    }
}
