/*
 * Walks the Note Insights sign-up flow. The banner appears once the start count-down reaches its
 * point. The join dialog checks the terms box and the e-mail, and a failed request shows an error
 * and keeps the banner. With the contacts stub running, the contact is created with the premium
 * state and the banner goes. The stub is stopped and the activity closed after each test, and
 * loading waits while the dialog still shows the sending text.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalvitix.app.R;
import com.jalvitix.app.utils.FirebaseUtils;
import com.jalvitix.app.utils.Utils;
import com.jalvitix.stubs.SendinblueServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * J61 join Note Insights: the banner, the terms and e-mail checks, the contact made on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteInsightsJobsTest extends SheetJobsBase {

    @After
    public void stopServer() {
        // Runs even when an assertion fails mid-test, so fixed port 8090 is free again and the
        // activity is closed before the next test.
        SendinblueServer.stop();
        PremiumJobsTest.close(main);
    }

    private static String loading(Dialog promo) throws InterruptedException {
        TextView loadingText = promo.findViewById(R.id.loadingText);
        // Waits at most 200 × 50 ms, about ten seconds, while the text is still "Sending…", then
        // returns whatever replaced it.
        for (int i = 0; i < 200 && "Sending…".contentEquals(loadingText.getText()); i++) {
            Thread.sleep(50);
            idle();
        }
        return loadingText.getText().toString();
    }

    @Test
    public void joinFromTheFifthStartChecksTermsAndEmailAndRetries() throws Exception {
        // Right after setup the count-down reads 1 and the banner is hidden. Setting it to 4 and
        // reopening makes the banner show.
        assertEquals(1, Utils.getSharedPreferences().getInt("countDownToNoteInsights", 0));
        assertFalse(main.findViewById(R.id.noteInsightsContainer).isShown());
        Utils.getSharedPreferences().edit().putInt("countDownToNoteInsights", 4).apply();
        main = PremiumJobsTest.reopen(main);
        assertTrue(main.findViewById(R.id.noteInsightsContainer).isShown());

        main.findViewById(R.id.noteInsightsButton).performClick();
        idle();
        Dialog promo = dialog();
        TextView email = promo.findViewById(R.id.emailEditText);
        // The signed-in account's e-mail is offered as the hint.
        assertEquals(FirebaseUtils.getUser().getEmail(), email.getHint().toString());
        tap(promo, R.id.createContactButton);
        assertEquals("Please accept the terms first.", ShadowToast.getTextOfLatestToast());
        tap(promo, R.id.termsCheckBox);
        // "reader@example", with no top-level domain, is refused.
        email.setText("reader@example");
        tap(promo, R.id.createContactButton);
        assertEquals("Please enter a valid email.", ShadowToast.getTextOfLatestToast());
        // the contacts server is not running yet
        email.setText("Reader@example.com");
        // With nothing listening on the port the request fails. The error replaces the sending
        // text and nothing is marked activated.
        tap(promo, R.id.createContactButton);
        assertEquals("Something went wrong. Please try again later.", loading(promo));
        assertFalse(Utils.getSharedPreferences().getBoolean("noteInsightsActivated", false));
        tap(promo, R.id.closeButton);
        assertTrue(main.findViewById(R.id.noteInsightsContainer).isShown());

        SendinblueServer.start(8090);
        main.findViewById(R.id.noteInsightsButton).performClick();
        idle();
        promo = dialog();
        tap(promo, R.id.termsCheckBox);
        ((TextView) promo.findViewById(R.id.emailEditText)).setText("Reader@example.com");
        // The same address is sent again, now answered by the stub.
        tap(promo, R.id.createContactButton);
        assertEquals("Note Insights activated. Thank you!", loading(promo));
        // The contact is looked up under the lower-case form of the typed address.
        JsonObject contact = SendinblueServer.getContact("reader@example.com");
        // The contact joins list 2 and carries the current premium state and the opt-in flag.
        assertEquals("[2]", contact.get("listIds").toString());
        JsonObject attributes = contact.getAsJsonObject("attributes");
        assertEquals("INITIAL_OFF", attributes.get("PREMIUM_STATE").getAsString());
        assertTrue(attributes.get("OPT_IN").getAsBoolean());
        assertFalse(main.findViewById(R.id.noteInsightsContainer).isShown());
        assertFalse(main.findViewById(R.id.showNoteInsights).isShown());
        // The premium state sent to the server is also kept locally.
        assertEquals("INITIAL_OFF", Utils.getSharedPreferences().getString("lastChangedPremiumStateAfterNoteInsightsActivation", null));
        // Moving the main looper on by three seconds lets the dialog close by itself after
        // success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(promo.isShowing());
    }
}
