/*
 * Supplies theme-dependent resource IDs and applies theme colours to views, menus and checkboxes.
 * Each getter calls Theme.getTheme() anew, which rereads the stored theme, so a change made with
 * setUserTheme is seen by the next call. Most getters just choose between a dark and a light
 * resource by isDark(), while a few forward the per-theme IDs held by the Theme constant. The view
 * helpers turn those IDs into colours through ContextCompat before applying them.
 */
package com.jalvitix.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.jalvitix.app.R;
import com.jalvitix.app.ui.MyApplication;

public class ThemeUtils {

    public static final String DEFAULT_TEXT_COLOR = "#000000";

    public static int getAppTheme() {
        return Theme.getTheme().getAppThemeRes();
    }

    public static int getColorPrimaryRes() {
        return Theme.getTheme().getColorPrimaryRes();
    }

    public static int getColorPrimaryDarkRes() {
        return Theme.getTheme().getColorPrimaryDarkRes();
    }

    public static int getDialogTheme() {
    	// Only light versus dark matters here, so every coloured theme shares one of these two
    	// dialog styles; getFullDialogTheme, by contrast, is per theme.
    	return Theme.getTheme().isDark() ? R.style.DialogThemeDark :
          R.style.ThemeOverlay_AppCompat_Dialog;
    }

    public static int getFullDialogTheme() {
        return Theme.getTheme().getDialogThemeRes();
    }

    public static int getDarkPickerDialogTheme() {
        // Below API 21 the per-theme date picker style is not used, and the framework's holo dark
        // dialog theme is returned instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Theme.getTheme().getDarkDatePickerThemeRes();
        } else {
            return AlertDialog.THEME_HOLO_DARK;
        }
    }

    public static int getSeeMoreBgGradientRes() {
        return Theme.getTheme().isDark() ? R.drawable.see_more_bg_gradient_dark :
                R.drawable.see_more_bg_gradient;
    }

    public static int getPopupMenuStyleRes() {
        return Theme.getTheme().isDark() ? R.style.PopupMenuDark : R.style.PopupMenu;
    }

    public static int getCheckboxRes() {
        // Dark themes get the "_light" drawable and light themes get the plain one. The widget
        // variant below follows the same rule for its selected and blank states.
        return Theme.getTheme().isDark() ? R.drawable.checkbox_light : R.drawable.checkbox;
    }

    public static int getCheckboxResWidget(boolean selected) {
        if (Theme.getTheme().isDark()) {
            return selected ? R.drawable.check_light_widget : R.drawable.checkbox_blank_outline_light;
        } else {
            return selected ? R.drawable.check_widget : R.drawable.checkbox_blank_outline;
        }
    }

    public static int getReminderIconColorRes() {
        return Theme.getTheme().isDark() ? R.color.reminderIconGrayDark : R.color.reminderIconGray;
    }

    public static int getFormatBgGradientRes() {
        return Theme.getTheme().isDark() ? R.drawable.editor_icons_bg_gradient_dark :
                R.drawable.editor_icons_bg_gradient;
    }

    public static int getTextColorRes() {
        return Theme.getTheme().isDark() ? R.color.textColorForDarkTheme : R.color.darkGray;
    }

    public static int getTextColorHintRes() {
        return Theme.getTheme().isDark() ? R.color.textColorHintForDarkTheme : R.color.darkGrayHint;
    }

    public static int getMainBackgroundColorRes() {
        return Theme.getTheme().isDark() ? R.color.mainBackgroundColorDark : R.color.mainBackgroundColor;
    }

    public static int getDefaultNoteColorRes() {
        // Returns the same colour for every theme and does not consult Theme at all.
        return R.color.defaultNoteColor;
    }

    public static int getLinkPreviewBackgroundColorRes() {
        return Theme.getTheme().isDark() ? R.drawable.link_preview_bg_dark : R.drawable.link_preview_bg;
    }

    public static int getEditorIconBgRes () {
        return Theme.getTheme().isDark() ? R.drawable.editor_icon_background_shape_dark :
                R.drawable.editor_icon_background_shape;
    }

    public static int getEditorFormatIconBgRes () {
        return Theme.getTheme().isDark() ? R.drawable.editor_format_icon_background_shape_dark :
                R.drawable.editor_format_icon_background_shape;
    }

    public static int getEditorFormatIconSelectedBgRes () {
        return Theme.getTheme().isDark() ? R.drawable.editor_format_icon_background_shape_selected_dark :
                R.drawable.editor_format_icon_background_shape_selected;
    }

    public static int getDialogBackgroundColorRes () {
        return Theme.getTheme().isDark() ? R.color.dialogBackgroundColorDark : R.color.white;
    }

    public static int getTipBackgroundRes () {
        return Theme.getTheme().isDark() ? R.drawable.tip_shape_dark : R.drawable.tip_shape;
    }

    public static float getAssistantAlpha () {
        // Dark themes draw the assistant at 75% opacity, while light themes draw it fully opaque.
        return Theme.getTheme().isDark() ? 0.75f : 1f;
    }

    public static int getSelectionColorRes() {
        return Theme.getTheme().isDark() ? R.color.selectionColorDark : R.color.selectionColor;
    }

    public static int getSeeMoreBgGradientSelectedRes() {
        return Theme.getTheme().isDark() ? R.drawable.see_more_bg_gradient_selected_dark :
                R.drawable.see_more_bg_gradient_selected;
    }

    /**
     * Stores the constant's name under the same per-user key that Theme.getUserThemeId reads. Any
     * theme is stored, including premium ones; Theme.getTheme decides on read whether it may be
     * used. apply() updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    public static void setUserTheme(Theme theme) {
        SharedPreferences.Editor editor = Utils.getSharedPreferences().edit();
        editor.putString("userThemeId" + FirebaseUtils.getUid(), theme.name());
        editor.apply();
    }

    public static void setMenuIconsColor(Menu menu) {
        // The colour is resolved once, from the application context, and reused for every icon.
        int menuIconsColor = ContextCompat.getColor(MyApplication.getAppContext(), getTextColorRes());

        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);

            // The theme menu item keeps its own icon colours, and items without an icon are
            // skipped. mutate() gives the icon its own drawable state, so the colour filter does
            // not reach other users of the same drawable. SRC_ATOP paints the colour only where
            // the icon already has pixels.
            if (menuItem.getItemId() != R.id.action_theme && menuItem.getIcon() != null) {
                menuItem.getIcon().mutate().setColorFilter(menuIconsColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    public static void setCheckBoxTheme(Context context, CheckBox checkBox) {
        // ColorStateList takes the first state set that matches, and the empty set matches
        // everything, so the checked state must come first. Checked boxes get the primary colour
        // and all others get the text colour.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] {}
        };

        int[] colors = new int[] {
                ContextCompat.getColor(context, getColorPrimaryRes()),
                ContextCompat.getColor(context, getTextColorRes())
        };

        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
    }

    public static void setGradientTheme(Context context, View view) {
        setGradientTheme(context, view, false);
    }

    /**
     * Builds a top-to-bottom gradient that runs from primary to primary dark. With oppositeColors
     * true the two stops swap, so it runs from primary dark to primary. The new drawable then
     * becomes the view's background.
     */
    public static void setGradientTheme(Context context, View view, boolean oppositeColors) {
        view.setBackgroundResource(R.drawable.premium_gradient);

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {
                        ContextCompat.getColor(context, oppositeColors ? getColorPrimaryDarkRes() :
                                getColorPrimaryRes()),
                        ContextCompat.getColor(context, oppositeColors ? getColorPrimaryRes() :
                                getColorPrimaryDarkRes())
                });
        // A zero radius gives the gradient square corners.
        gradientDrawable.setCornerRadius(0f);
        view.setBackground(gradientDrawable);
    }

}
