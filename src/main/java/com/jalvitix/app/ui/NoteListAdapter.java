/*
 * Binds a list of notes to note rows, where a tap on a note's text swaps its checkbox for a delete
 * icon and back. The adapter holds the caller's list itself, so add, remove and swapItems change
 * that list and then tell RecyclerView of the exact change. Toggling a checkbox updates the Note
 * and rebinds only that row.
 */
package com.jalvitix.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvitix.app.R;
import com.jalvitix.app.domain.Note;
import com.jalvitix.app.utils.StrUtils;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;
import com.jalvitix.app.utils.Utils;

import java.util.Collections;
import java.util.List;

public class NoteListAdapter extends RecyclerView.Adapter<NoteHolder> {

    private List<Note> notes;
    /**
     * When false, getItemCount reports 0 so no rows show, though the list keeps its notes.
     */
    private boolean enabled = true;

    public NoteListAdapter(List<Note> notes) {
        this.notes = notes;
    }

    public void add(int position, Note note) {
        notes.add(position, note);
        notifyItemInserted(position);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    public void remove(int position) {
        notes.remove(position);
        notifyItemRemoved(position);
    }

    @NonNull
    @Override
    public NoteHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.note_list_view, parent, false);
        return new NoteHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull NoteHolder holder, int position) {
        Note note = notes.get(position);

        // Reset on every bind because holders are recycled and may still show the delete icon from
        // an earlier row.
        holder.removeIcon.setVisibility(View.GONE);
        holder.text.setText(StrUtils.fromHtml(note.getText()));
        // A colour of 0 falls back to the theme's default note colour.
        holder.noteColor.setBackgroundColor(note.getColor() == 0 ? ContextCompat.getColor(holder.itemView.getContext(), ThemeUtils.getDefaultNoteColorRes()) : note.getColor());
        // Removes any line limit, so the whole note shows.
        holder.text.setMaxLines(Integer.MAX_VALUE);
        holder.noteColor.setAlpha(note.isChecked() ? 0.5f : 1f);
        handleChecked(note, holder);
        holder.checkedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the note at click time, so repeated taps keep toggling; the inverse flag
                // is always set to the opposite of checked.
                boolean checked = !note.isChecked();
                TrackUtils.sendEvent(checked ? "row_note_list_checked" : "row_note_list_unchecked");
                note.setChecked(checked);
                note.setCheckedInverse(!checked);
                // getAdapterPosition gives the row's current position rather than the one at bind
                // time, which may have shifted after inserts, removals or swaps.
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
        holder.removeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackUtils.sendEvent("row_note_list_deleted");
                remove(holder.getAdapterPosition());
            }
        });
        holder.text.setGravity(Utils.getGravityByAlign(note.getAlign()));

        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.removeIcon.getVisibility() == View.GONE) {
                    holder.removeIcon.setVisibility(View.VISIBLE);
                    holder.checkedIcon.setVisibility(View.GONE);
                } else {
                    holder.removeIcon.setVisibility(View.GONE);
                    holder.checkedIcon.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void handleChecked(Note note, NoteHolder holder) {
        // The checkbox shows unless the delete icon is visible; after onBindViewHolder's reset it
        // always shows.
        if (holder.removeIcon.getVisibility() == View.GONE)
            holder.checkedIcon.setVisibility(View.VISIBLE);

        // Checked notes dim the whole row to 40% opacity and set the checkbox selected; unchecked
        // notes restore both.
        if (note.isChecked()) {
            holder.rowContainer.setAlpha(0.4f);
            holder.checkedIcon.setSelected(true);
        } else {
            holder.rowContainer.setAlpha(1f);
            holder.checkedIcon.setSelected(false);
        }
    }

    @Override
    public int getItemCount() {
        return enabled ? notes.size() : 0;
    }

    public void cleanup() {
        notes.clear();
    }

    public void swapItems(int pos1, int pos2) {
        Collections.swap(notes, pos1, pos2);
        // notifyItemMoved describes moving one item from pos1 to pos2, which gives the same order
        // as the swap when the two positions are adjacent.
        notifyItemMoved(pos1, pos2);
    }

    public Note getItem(int position) {
        return notes.get(position);
    }
}
