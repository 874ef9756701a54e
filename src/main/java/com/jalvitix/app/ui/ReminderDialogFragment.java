/*
 * Hosts ReminderDialog in a DialogFragment: the factory methods store the reminder and the
 * add/edit flag in the arguments Bundle, onCreate reads them back, and onCreateDialog builds the
 * matching ReminderDialog. The parent fragment must implement the add or edit listener, because it
 * is cast to whichever one the mode needs.
 */
package com.jalvitix.app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.jalvitix.app.domain.Reminder;

public class ReminderDialogFragment extends DialogFragment {
    private boolean isNewReminder;
    private Reminder reminder;

    /**
     * Stores no reminder; ReminderDialog then starts from an empty one.
     */
    public static ReminderDialogFragment newAdd() {
        return newInstance(null, true);
    }

    public static ReminderDialogFragment newEdit(Reminder reminder) {
        return newInstance(reminder, false);
    }

    public static ReminderDialogFragment newInstance(Reminder reminder, boolean isNewReminder) {

        ReminderDialogFragment frag = new ReminderDialogFragment();
        Bundle args = new Bundle();
        // putSerializable needs Reminder to be Serializable; a null reminder is stored as null.
        args.putSerializable("reminder", reminder);
        args.putBoolean("isNewReminder", isNewReminder);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            reminder = (Reminder) getArguments().getSerializable("reminder");
            isNewReminder = getArguments().getBoolean("isNewReminder");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps the fragment across configuration changes, which the
        // dismiss-message handling in onDestroyView depends on.
        setRetainInstance(true);

        // The cast throws ClassCastException if the parent fragment does not implement the
        // listener this mode needs.
        if (isNewReminder)
            return new ReminderDialog(getActivity(),
                (ReminderDialog.OnAddListener) getParentFragment());
        else
            return new ReminderDialog(getActivity(), reminder,
                (ReminderDialog.OnEditListener) getParentFragment());
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keep a retained dialog from being dismissed when the view is destroyed
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }
}
