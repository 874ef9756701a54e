/*
 * Shows the sort options as five check boxes that act as a single choice, plus two independent
 * toggles, and reports the result through OnSortSelected. The static show picks a full-screen
 * theme in landscape or multi-window mode, then showDialog stores the inputs before calling
 * show(). Calling show() runs onCreate, which reads those stored fields to check the right boxes
 * and attach the listeners. On the positive click, the checked box is turned back into a key
 * string, the dialog is dismissed and the listener is called.
 */
package com.jalvitix.app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.Utils;

/**
 * The layout comes from getLayoutRes, and the positive button calls onPositiveClick, both
 * overridden here from AbstractDialog.
 */
public class SortDialog extends AbstractDialog implements View.OnClickListener {
    /**
     * Expected to be one of the five sort keys. Any other value, including null, leaves all five
     * sort boxes unchecked.
     */
    private String selectedKey;
    private Activity activity;
    private CheckBox checkedTop;
    private CheckBox checkedBottom;
    private CheckBox manual;
    private CheckBox edited;
    private CheckBox color;
    private CheckBox sortNotesAbove;
    private CheckBox onlyThisSheetCheckBox;
    private OnSortSelected listener;
    /**
     * Sets the sortNotesAbove box on creation and is read back from it on the positive click.
     */
    private boolean descending;
    private boolean onlyThisSheet;

    /**
     * selectedKey is null when no sort box is checked at confirmation.
     */
    interface OnSortSelected {
        void onSortSelected(String selectedKey, boolean descending, boolean onlyThisSheet);
    }

    @Override
    Activity getActivity() {
        return this.activity;
    }

    /**
     * The constructors are private, so instances are made only through the static show.
     */
    private SortDialog(Context context) {
        super(context);
    }

    private SortDialog(Context context, int newTheme) {
        super(context, newTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The text color is resolved once and applied to every check box.
        int textColor = ContextCompat.getColor(getContext(), ThemeUtils.getTextColorRes());

        onlyThisSheetCheckBox = findViewById(R.id.onlyThisSheet);
        onlyThisSheetCheckBox.setChecked(this.onlyThisSheet);
        ThemeUtils.setCheckBoxTheme(getContext(), onlyThisSheetCheckBox);
        onlyThisSheetCheckBox.setTextColor(textColor);

        sortNotesAbove = findViewById(R.id.sortNotesAbove);
        ThemeUtils.setCheckBoxTheme(getContext(), sortNotesAbove);
        sortNotesAbove.setTextColor(textColor);
        sortNotesAbove.setChecked(descending);

        manual = findViewById(R.id.sortManual);
        ThemeUtils.setCheckBoxTheme(getContext(), manual);
        manual.setTextColor(textColor);

        edited = findViewById(R.id.sortEdited);
        ThemeUtils.setCheckBoxTheme(getContext(), edited);
        edited.setTextColor(textColor);

        checkedTop = findViewById(R.id.sortCheckedTop);
        ThemeUtils.setCheckBoxTheme(getContext(), checkedTop);
        checkedTop.setTextColor(textColor);

        checkedBottom = findViewById(R.id.sortCheckedBottom);
        ThemeUtils.setCheckBoxTheme(getContext(), checkedBottom);
        checkedBottom.setTextColor(textColor);

        color = findViewById(R.id.sortColor);
        ThemeUtils.setCheckBoxTheme(getContext(), color);
        color.setTextColor(textColor);

        // Only one box is checked here. This happens before the listeners are attached, so it
        // triggers none of them.
        if ("sort_manual".equals(selectedKey)) {
            manual.setChecked(true);
        } else if ("sort_edited".equals(selectedKey)) {
            edited.setChecked(true);
        } else if ("sort_checked_top".equals(selectedKey)) {
            checkedTop.setChecked(true);
        } else if ("sort_checked_bottom".equals(selectedKey)) {
            checkedBottom.setChecked(true);
        } else if ("sort_color".equals(selectedKey)) {
            color.setChecked(true);
        }

        // Each sort box's listener unchecks the other four only when its own box becomes checked.
        // Unchecking a box runs that box's listener with isChecked false, which does nothing, so
        // the listeners do not loop, and unchecking the only checked box leaves none checked.
        manual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkedTop.isChecked() && isChecked) {
                    checkedTop.setChecked(false);
                }

                if (checkedBottom.isChecked() && isChecked) {
                    checkedBottom.setChecked(false);
                }

                if (color.isChecked() && isChecked) {
                    color.setChecked(false);
                }

                if (edited.isChecked() && isChecked) {
                    edited.setChecked(false);
                }
            }
        });

        edited.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkedTop.isChecked() && isChecked) {
                    checkedTop.setChecked(false);
                }

                if (checkedBottom.isChecked() && isChecked) {
                    checkedBottom.setChecked(false);
                }

                if (color.isChecked() && isChecked) {
                    color.setChecked(false);
                }

                if (manual.isChecked() && isChecked) {
                    manual.setChecked(false);
                }
            }
        });

        // The two checked-item orders are included in this exclusion, so "checked top" and
        // "checked bottom" cannot both be on.
        checkedTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkedBottom.isChecked() && isChecked) {
                    checkedBottom.setChecked(false);
                }

                if (color.isChecked() && isChecked) {
                    color.setChecked(false);
                }

                if (manual.isChecked() && isChecked) {
                    manual.setChecked(false);
                }

                if (edited.isChecked() && isChecked) {
                    edited.setChecked(false);
                }
            }
        });

        checkedBottom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkedTop.isChecked() && isChecked) {
                    checkedTop.setChecked(false);
                }

                if (color.isChecked() && isChecked) {
                    color.setChecked(false);
                }

                if (manual.isChecked() && isChecked) {
                    manual.setChecked(false);
                }

                if (edited.isChecked() && isChecked) {
                    edited.setChecked(false);
                }
            }
        });

        color.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkedTop.isChecked() && isChecked) {
                    checkedTop.setChecked(false);
                }

                if (checkedBottom.isChecked() && isChecked) {
                    checkedBottom.setChecked(false);
                }

                if (manual.isChecked() && isChecked) {
                    manual.setChecked(false);
                }

                if (edited.isChecked() && isChecked) {
                    edited.setChecked(false);
                }
            }
        });
    }

    @Override
    protected void onPositiveClick() {
        // Stays null if nothing is checked. If several boxes were checked, this order decides
        // which one wins: manual, edited, checked top, checked bottom, color.
        String selectedKey = null;

        if (manual.isChecked()) {
            selectedKey = "sort_manual";
        } else if (edited.isChecked()) {
            selectedKey = "sort_edited";
        } else if (checkedTop.isChecked()) {
            selectedKey = "sort_checked_top";
        } else if (checkedBottom.isChecked()) {
            selectedKey = "sort_checked_bottom";
        } else if (color.isChecked()) {
            selectedKey = "sort_color";
        }

        descending = sortNotesAbove.isChecked();

        // The dialog is dismissed before the listener runs, so the listener sees it already
        // closed.
        this.dismiss();
        listener.onSortSelected(selectedKey, descending, onlyThisSheetCheckBox.isChecked());
    }

    private void showDialog(Activity activity, OnSortSelected listener, String selectedKey,
                            boolean descending, boolean onlyThisSheet) {
        // These fields must be set before show(), because the first show() runs onCreate, which
        // reads them.
        this.listener = listener;
        this.activity = activity;
        this.selectedKey = selectedKey;
        this.descending = descending;
        this.onlyThisSheet = onlyThisSheet;
        this.show();
    }

    public static void show(Activity activity, OnSortSelected listener, String selectedKey,
                            boolean descending, boolean onlyThisSheet) {
        SortDialog sortDialog;

        // Show full screen dialog if we're in landscape mode (to use the extra height)
        // or if we're in multi-window (with free size)
        if (Utils.isInLandscape(activity)
                || Utils.isInMultiWindowMode(activity)) {
            // Uses the full-screen dialog theme from ThemeUtils.
            sortDialog = new SortDialog(activity, ThemeUtils.getFullDialogTheme());
        } else {
            sortDialog = new SortDialog(activity);
        }
        sortDialog.showDialog(activity, listener, selectedKey, descending, onlyThisSheet);
    }

    @Override
    int getLayoutRes() {
        return R.layout.sort_dialog;
    }
}
