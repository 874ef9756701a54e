/*
 * Robolectric tests of PDF export from the toolbar, a note's editor menu and the selection menu,
 * checking the file that is written and how it is opened. The shadow WebView's print adapter
 * writes a PDF header followed by the loaded HTML, so a test can read note text straight from the
 * output file. render() follows the intent that starts PdfActivity, builds that screen and fires
 * its page-finished callback. The storage permission result must be delivered before printing, and
 * a grant makes the PDF screen start again, so render() is called a second time to reach the
 * written file.
 */
package com.jalvitix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalvitix.app.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Export to PDF (J54) from the toolbar, a selection and the editor, to the written file and its opening. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfJobsTest.PrintingWebView.class)
public class PdfJobsTest extends NotesTestBase {

    /** The host's renderer: Robolectric's WebView gives no print adapter; this one prints the loaded page as it is. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        /**
         * Reads the HTML from the last loadDataWithBaseURL call when the adapter is created, so
         * the page the app loaded before printing is what gets written.
         */
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(final String name) {
            final String html = getLastLoadDataWithBaseURL().data;
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal,
                                     LayoutResultCallback callback, Bundle extras) {
                    // Finishes layout at once with a document named after the print job; passing
                    // true reports changed content, so the print flow goes on to write.
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor file, CancellationSignal signal,
                                    WriteResultCallback callback) {
                    try {
                        // The output is not a real PDF: it is the header text followed by the raw
                        // HTML in UTF-8, enough for the tests to check the "%PDF" prefix and the
                        // order of the notes.
                        new FileOutputStream(file.getFileDescriptor()).write(("%PDF-1.4\n" + html).getBytes(StandardCharsets.UTF_8));
                        // Reports every requested page as written, so the app treats the export as
                        // complete.
                        callback.onWriteFinished(pages);
                    } catch (IOException e) {
                        // An I/O error is passed on as a failed write, carrying its message.
                        callback.onWriteFailed(e.getMessage());
                    }
                }
            };
        }
    }

    /** Opens the PDF screen the app started and lets its page finish loading, as the renderer does. */
    private static PdfActivity render(Activity from) {
        // Takes the next intent started by the given screen and asserts that it targets
        // PdfActivity.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), started.getComponent().getClassName());
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, started).setup().get();
        WebView web = pdf.findViewById(R.id.webView);
        // Robolectric never finishes loading a page, so the test calls the client's onPageFinished
        // itself; this is what moves the app on to the permission request or to printing.
        shadowOf(web).getWebViewClient().onPageFinished(web, "");
        // Runs the main-looper work queued by that callback.
        idle();
        return pdf;
    }

    @Test
    public void exportTheSheetAndOpenIt() throws Exception {
        open();
        add("Buy milk", 1);
        add("Call Bob", 2);
        toolbar(R.id.action_pdf);
        // Before premium, the PDF action opens the premium dialog and starts no screen.
        assertTrue(dialog() instanceof PremiumDialog && dialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        startTrial();
        toolbar(R.id.action_pdf);
        PdfActivity pdf = render(main);
        // The host's phone (Android 15) grants storage only to an app that targets API 29 or lower.
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Finishing the first page load asks for storage with request code 711.
        assertEquals(711, shadowOf(pdf).getLastRequestedPermission().requestCode);
        // Mirrors the device rule: targetSdkVersion 29 or lower is granted; for example, a target
        // of 34 gives PERMISSION_DENIED.
        int answer = pdf.getApplicationInfo().targetSdkVersion <= 29 ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // The grant is applied to the application before the callback, so a later self-check
            // agrees with the result passed in.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        }
        pdf.onRequestPermissionsResult(711, storage, new int[]{answer, answer});
        // After the result the PDF screen starts itself again; rendering that new screen prints
        // the file.
        pdf = render(pdf);
        java.io.File[] files = pdf.getExternalFilesDir(PdfWebViewClient.PDF_FOLDER).listFiles();
        assertEquals(1, files.length);
        // The name is PDF_, eight digits, an underscore, six digits, then .pdf.
        assertTrue(files[0].getName().matches("PDF_\\d{8}_\\d{6}\\.pdf"));
        String printed = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // The note added second is printed before the note added first.
        assertTrue(printed.indexOf("Call Bob") < printed.indexOf("Buy milk") && printed.contains("Buy milk"));
        // The loading text is replaced by the success string once the file is written.
        assertEquals(pdf.getString(R.string.pdfGeneratedSuccessfully), ((TextView) pdf.findViewById(R.id.loadingText)).getText().toString());

        // A PDF viewer opens the file through the app's file provider; no file manager: the folder is named.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        // Registers an activity that handles ACTION_VIEW for application/pdf with the DEFAULT
        // category, so the open button finds a viewer; nothing is registered for folders.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(pdf.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(pdf.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        tap(pdf.findViewById(R.id.openPDF));
        Intent view = shadowOf(pdf).getNextStartedActivity();
        // The URI uses the file provider's authority with the pdfs path, followed by the file's
        // own name.
        assertEquals("content://com.jalvitix.app.utils.GenericFileProvider/pdfs/" + files[0].getName(), view.getDataString());
        assertEquals("application/pdf", view.getType());
        // Reading through the content resolver proves that the provider maps the URI onto the
        // written file.
        assertTrue(new String(pdf.getContentResolver().openInputStream(view.getData()).readAllBytes(),
                StandardCharsets.UTF_8).startsWith("%PDF"));
        tap(pdf.findViewById(R.id.openFolder));
        // With no handler for folders, the app shows a message that includes the folder's name.
        assertTrue(texts().contains(pdf.getString(R.string.noAppForFolders)));
        assertTrue(texts().contains(PdfWebViewClient.PDF_FOLDER));
    }

    @Test
    public void exportSelectedNotesAndTheEditorsNote() {
        open();
        add("Buy milk", 1);
        add("Call Bob", 2);
        startTrial();
        tap(row("Call Bob").findViewById(R.id.text));
        tap(dialog().findViewById(R.id.miniMenu));
        // Exporting from the editor menu fills MyApplication.pdfHtmlContent with only that note.
        popupItem(R.id.action_pdf);
        assertTrue(MyApplication.pdfHtmlContent.contains("Call Bob"));
        assertFalse(MyApplication.pdfHtmlContent.contains("Buy milk"));
        // Consumes the intent this export started, so the later getNextStartedActivity call
        // returns the selection's intent.
        render(main);
        dialog().dismiss();

        select("Buy milk");
        // Exporting from the selection replaces pdfHtmlContent with only the selected note.
        selectionMenu(R.id.action_pdf);
        assertTrue(MyApplication.pdfHtmlContent.contains("Buy milk"));
        assertFalse(MyApplication.pdfHtmlContent.contains("Call Bob"));
        // The phone turns while the page loads: the new screen loads the same page.
        PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, shadowOf(main).getNextStartedActivity()).setup().recreate().get();
        // recreate() runs before any page-finished callback, and the new screen's WebView still
        // holds the selected note's HTML.
        assertTrue(shadowOf((WebView) pdf.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Buy milk"));
    }

    @Test
    public void storagePermissionIsAskedBeforePrinting() {
        open();
        add("Buy milk", 1);
        startTrial();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        toolbar(R.id.action_pdf);
        PdfActivity pdf = render(main);
        // A denial with request code 711 shows the storage toast, finishes the screen and writes
        // nothing.
        assertEquals(711, shadowOf(pdf).getLastRequestedPermission().requestCode);
        pdf.onRequestPermissionsResult(711, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(pdf.getString(R.string.needStoragePermissions), ShadowToast.getTextOfLatestToast());
        assertTrue(pdf.isFinishing());
        // The folder exists but is empty, so no printing happened before the permission was
        // granted.
        assertEquals(0, pdf.getExternalFilesDir(PdfWebViewClient.PDF_FOLDER).list().length);

        toolbar(R.id.action_pdf);
        pdf = render(main);
        // Granted before the callback so the app's own permission check passes; the following
        // render then writes exactly one file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        pdf.onRequestPermissionsResult(711, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, render(pdf).getExternalFilesDir(PdfWebViewClient.PDF_FOLDER).list().length);
    }
}
