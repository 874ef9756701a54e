/*
 * Drives the note editor's link-preview action against two local HTTP servers that are started
 * before each test and stopped after it: the preview stub on a fixed port, and a site that serves
 * one HTML page on a free port. The preview helper opens a new note, types text, picks the preview
 * menu entry and waits for the loading view to go. The tests then check what the editor shows,
 * what the saved note holds under link_preview, and what a tap on the list card opens. The second
 * test points at a path the site does not serve and expects a toast and no stored preview.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.jalvitix.app.R;
import com.jalvitix.stubs.LinkPreviewServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Issue 10, link preview (J28): the note's first link read by the link-preview server. */
@RunWith(RobolectricTestRunner.class)
public class LinkPreviewJobsTest extends NotesTestBase {

    private HttpServer site;
    private String page;

    /** The preview server on the port Remote Config names, and a site with one page. */
    @Before
    public void servers() throws Exception {
        LinkPreviewServer.start(8089);
        // Binding to port 0 lets the system pick a free port, and page reads it back from
        // getAddress, so no test hard-codes it.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/tea", exchange -> {
            // The page has a plain title and an og:title with an escaped ampersand, a description
            // meta tag and a relative og:image. The tests expect "Tea & cake" and an absolute
            // image URL, so the preview must take og:title, unescape entities and resolve relative
            // paths.
            byte[] html = ("<html><head><title>Plain title</title><meta property=\"og:title\" content=\"Tea &amp; cake\">"
                    + "<meta name=\"description\" content=\"All about tea\"><meta property=\"og:image\" content=\"/cup.png\">"
                    + "</head><body>Tea</body></html>").getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the encoded page, which matches what is written
            // below.
            exchange.sendResponseHeaders(200, html.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(html);
            }
        });
        site.start();
        // Only /tea has a context on this site, so any other path, such as /gone, gets the
        // server's 404.
        page = "http://127.0.0.1:" + site.getAddress().getPort() + "/tea";
    }

    @After
    public void stop() {
        // Both servers are stopped after each test, so the next test starts them again from a
        // clean state.
        LinkPreviewServer.stop();
        site.stop(0);
    }

    /** Opens a new note with that text and asks for its preview, waiting for the answer. */
    private Dialog preview(String text) throws InterruptedException {
        tap(screen().findViewById(R.id.fabAddNew));
        Dialog editor = dialog();
        ((TextView) editor.findViewById(R.id.text)).setText(text);
        tap(editor.findViewById(R.id.miniMenu));
        popupItem(R.id.action_link_preview);
        // Waits at most 200 × 50 ms, about ten seconds, for the loading view to leave. The loop
        // also ends on that limit, so a request that never answers fails the assertions that
        // follow instead of hanging the test.
        for (int i = 0; i < 200 && editor.findViewById(R.id.loadingLinkPreview).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
        return editor;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void previewOfTheFirstLinkIsSavedAndOpens() throws Exception {
        open();
        // The text holds two links and only the local page's data is expected, so the first link
        // is the one that gets previewed.
        Dialog editor = preview("Read " + page + " and https://example.org later");
        assertEquals(View.VISIBLE, editor.findViewById(R.id.linkPreviewContainer).getVisibility());
        assertEquals("Tea & cake", text(editor, R.id.linkPreviewTitle));
        assertEquals("All about tea", text(editor, R.id.linkPreviewDescription));
        tap(editor.findViewById(R.id.miniSave));

        // The sheet is expected to hold just this one note, so the first value read back is the
        // note that was saved.
        @SuppressWarnings("unchecked")
        Map<String, Object> stored = (Map<String, Object>) notes(sheet).values().iterator().next().get("link_preview");
        assertEquals("Tea & cake", stored.get("title"));
        assertEquals(page.replace("/tea", "/cup.png"), stored.get("image"));
        assertEquals(page, stored.get("url"));
        View card = rows().get(0).findViewById(R.id.linkPreviewContainer);
        assertEquals("All about tea", ((TextView) card.findViewById(R.id.linkPreviewDescription)).getText().toString());
        tap(card);
        // Tapping the card in the list must start an ACTION_VIEW intent on the stored url, which
        // is read from Robolectric's record of started activities.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(page, opened.getDataString());
    }

    @Test
    public void aPageThatFailsShowsTheError() throws Exception {
        open();
        // /gone has no context on the site, so the fetch fails with a 404.
        Dialog editor = preview("Gone: " + page.replace("/tea", "/gone"));
        assertEquals(main.getString(R.string.errorLinkPreview), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, editor.findViewById(R.id.linkPreviewContainer).getVisibility());
        tap(editor.findViewById(R.id.miniSave));
        // After the failed preview, the saved note has no link_preview entry.
        assertTrue(notes(sheet).values().iterator().next().get("link_preview") == null);
    }
}
