/*
 * Exercises the tabs bar of the main screen for one signed-in user. It adds My notes and a new
 * sheet as tabs, opens one, swaps them by a long-press drag and closes one. It then checks the
 * stored tab orders after another client changes them, and finally hides and shows the bar. Tabs
 * are found among the recycler's laid-out children, and their positions are read back from the
 * database through sheet().
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.FirebaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J33 the sheet tabs bar: add, tap, reorder, close, hide and show. */
@RunWith(RobolectricTestRunner.class)
public class SheetTabsJobsTest extends SheetJobsBase {

    /**
     * Searches only laid-out children, so a tab that has been removed gives null, which the test
     * uses to show a closed tab is gone.
     */
    private View tab(String name) {
        ViewGroup tabs = main.findViewById(R.id.sheetTabsRecyclerView);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (name.equals(((TextView) tabs.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                return tabs.getChildAt(i);
            }
        }
        return null;
    }

    private static int tabOrder(String name) {
        // Unboxes through Number because the database hands back a numeric type that need not be
        // Integer; a sheet with no tab_order throws here.
        return ((Number) sheet(name).get("tab_order")).intValue();
    }

    @Test
    public void tabsBar() {
        main.findViewById(R.id.addSheetTabs).performClick();
        idle();
        row(dialog(), "My notes").performClick();
        idle();
        tap(sheets(), R.id.newSheet);
        save("Work");
        // Adding My notes and then creating Work stores tab orders 2 and 3; the drag below swaps
        // them to 3 and 2.
        assertEquals(2, tabOrder("My notes"));
        assertEquals(3, tabOrder("Work"));
        assertEquals(View.GONE, main.findViewById(R.id.sheetTabsEmptyState).getVisibility());

        tab("My notes").findViewById(R.id.rowContainer).performClick();
        idle();
        assertEquals("My notes", header());

        // The 800 ms hold covers the long press that a tab needs before it can be dragged.
        drag(tab("My notes"), tab("Work"), (ViewGroup) main.findViewById(R.id.sheetTabsRecyclerView), 800);
        assertEquals(3, tabOrder("My notes"));
        assertEquals(2, tabOrder("Work"));

        // On a tab, the dragIcon view acts as the close control; tapping it raises a confirmation
        // alert.
        tab("Work").findViewById(R.id.dragIcon).performClick();
        idle();
        assertEquals(main.getString(R.string.closeSheetTabMsg), message());
        ok();
        assertNull(sheet("Work").get("tab_order"));
        assertNull(tab("Work"));

        // Another device opens H0 as a tab and closes My notes before this one saves the tab order.
        storeSheets(1, "H");
        String h0 = (String) sheet("H0").get("key"), mine = (String) sheet("My notes").get("key");
        FirebaseUtils.getRef().child("user_sheets").child(uid()).child(h0).child("tab_order").setValue(1);
        FirebaseUtils.getRef().child("user_sheets").child(uid()).child(mine).child("tab_order").removeValue();
        idle();
        // With H0 stored at tab_order 1 and My notes' order removed from outside, H0 is expected
        // to be stored at 2.
        assertEquals(2, tabOrder("H0"));

        main.findViewById(R.id.hideSheetTabs).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.sheetTabsContainer).getVisibility());
        assertEquals("false", pref("sheetTabsVisibility"));
        main.findViewById(R.id.showSheetTabs).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sheetTabsContainer).getVisibility());
        assertEquals("true", pref("sheetTabsVisibility"));
    }
}
