/*
 * Works the sheet icon grid, the theme grid and the settings dialog through the helpers inherited
 * from SheetJobsBase. A premium icon or theme tapped by a free user opens PremiumDialog; once the
 * trial has started the same choice is stored on the sheet or in the preferences, and a usage
 * counter is updated in the database. Logging out from settings leads to the login screen with no
 * signed-in user.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.jalvitix.app.R;
import com.jalvitix.app.utils.Icon;
import com.jalvitix.app.utils.Theme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J44 pick a sheet icon, J66 change the app theme, J5 account settings and logging out. */
@RunWith(RobolectricTestRunner.class)
public class IconsThemesJobsTest extends SheetJobsBase {

    /** Taps the cell at that position of the latest grid dialog. */
    private static void cell(int position) {
        RecyclerView grid = dialog().findViewById(R.id.recyclerView);
        // The grid only binds the rows on screen, so it scrolls and lays out first; otherwise the
        // view holder lookup would return null.
        grid.scrollToPosition(position);
        idle();
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private void themes() {
        main.findViewById(R.id.action_theme).performClick();
        idle();
    }

    @Test
    public void iconsArePremiumAndPickedInTheTrial() {
        tap(sheets(), R.id.newSheet);
        tap(dialog(), R.id.chooseSheetIconContainer);
        // The acoustic guitar icon is premium, so a free user gets the premium dialog instead of
        // the icon.
        cell(Icon.GUITAR_ACOUSTIC.ordinal());
        assertTrue(dialog() instanceof PremiumDialog);
        tap(dialog(), R.id.tryItFree);
        tap(dialog(), R.id.startPremiumButton);
        // Starting the trial relaunches the main activity, so main is taken from the new instance.
        main = (MainActivity) follow(main);
        tap(sheets(), R.id.newSheet);
        tap(dialog(), R.id.chooseSheetIconContainer);
        cell(Icon.GUITAR_ACOUSTIC.ordinal());
        assertTrue(dialog() instanceof SheetDialog);
        save("Music");
        // The icon is stored on the sheet by its lower-case name, and its usage counter reaches 1.
        assertEquals("guitar_acoustic", sheet("Music").get("icon"));
        assertEquals(1L, ((Number) value("sheet_icons_usage/guitar_acoustic")).longValue());
    }

    @Test
    public void themesOtherThanTheDefaultsArePremium() {
        themes();
        assertEquals(View.GONE, main.findViewById(R.id.badgeText).getVisibility());
        cell(Theme.THEME_BLUE.ordinal());
        assertTrue(dialog() instanceof PremiumDialog);
        dialog().dismiss();
        idle();
        // The dark default theme is free; applying it relaunches the activity and stores the theme
        // under a preference key that ends with the user's id.
        cell(Theme.THEME_DEFAULT_DARK.ordinal());
        main = (MainActivity) follow(main);
        assertEquals("THEME_DEFAULT_DARK", pref("userThemeId" + uid()));
        startTrial();
        themes();
        cell(Theme.THEME_BLUE.ordinal());
        main = (MainActivity) follow(main);
        assertEquals("THEME_BLUE", pref("userThemeId" + uid()));
        // The blue theme chosen in the trial counts 1, while the dark default chosen before the
        // trial leaves its counter at 0.
        assertEquals(1L, ((Number) value("themes_usage/THEME_BLUE")).longValue());
        assertEquals(0L, ((Number) value("themes_usage/THEME_DEFAULT_DARK")).longValue());
    }

    @Test
    public void settingsShowTheAccountAndLogOut() {
        assertTrue(((Toolbar) main.findViewById(R.id.appBar)).getMenu().findItem(R.id.action_settings).isVisible());
        menu(R.id.action_settings);
        Dialog settings = dialog();
        assertEquals("Google User", ((TextView) settings.findViewById(R.id.accountName)).getText().toString());
        assertEquals("user@example.com", ((TextView) settings.findViewById(R.id.accountEmail)).getText().toString());
        tap(settings, R.id.logOut);
        // Logging out leads to the login screen, and no user remains signed in.
        Activity next = follow(main);
        assertEquals(LoginActivity.class, next.getClass());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    }
}
