/*
 * Prints the loaded HTML page to an A4 PDF file in the app's external files folder, once the
 * WebView reports the page finished and the storage permissions are granted. The file name is
 * built from the current time down to the second. The resulting path, folder and name are handed
 * to the owning PdfFragment through updateView. When either permission is missing, a permission
 * request is made instead and no file is printed for that page load.
 */
package com.jalvitix.app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalvitix.app.R;
import com.jalvitix.app.utils.Utils;

import java.io.File;

public class PdfWebViewClient extends WebViewClient {

    /**
     * Identifies this request in the permission result callback that receives the user's answer.
     */
    static final int READ_WRITE_EXTERNAL_PERMISSION_REQUEST_CODE = 711;
    /**
     * This is a subpath inside getExternalFilesDir, so the files land in the app's own
     * ".../files/DCIM/JalviTixPDFs/" and not in the shared DCIM folder.
     */
    static final String PDF_FOLDER = Environment.DIRECTORY_DCIM + "/JalviTixPDFs/";
    private WebView webView;
    private PdfFragment fragment;

    PdfWebViewClient(PdfFragment fragment, WebView webView){
        this.webView = webView;
        this.fragment = fragment;
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
        super.onPageFinished(view, url);

        // Wait until the page is rendered before printing it
        webView.post(new Runnable() {
            @Override
            public void run() {
                // showWritePermission both checks and, when needed, requests the permissions.
                // Printing follows only when it returns false, which means both permissions are
                // already granted.
                if (!showWritePermission(fragment.getActivity())) createWebPrintJob(webView);
            }
        });
    }

    private void createWebPrintJob(WebView webView) {
        String title = webView.getContext().getString(R.string.app_name) + " Document";

        // Print attributes are built only from KitKat on. Below that, printAttrs stays null and
        // neither print call runs, yet updateView is still called with the computed path.
        PrintAttributes printAttrs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            printAttrs = new PrintAttributes.Builder().
                    setMediaSize(PrintAttributes.MediaSize.ISO_A4).
                    setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600)).
                    setMinMargins(PrintAttributes.Margins.NO_MARGINS).
                    build();
        }

        File pdfFolder = webView.getContext().getExternalFilesDir(PDF_FOLDER);
        PdfPrint pdfPrint = new PdfPrint(printAttrs);
        // Two prints within the same second would produce the same name.
        String fileName = "PDF_" + Utils.getDateStringWithSeconds(Utils.getTime()) + ".pdf";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the adapter is given the title as the document name; KitKat uses
            // the overload without parameters.
            pdfPrint.print(webView.createPrintDocumentAdapter(title), pdfFolder, fileName);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pdfPrint.print(webView.createPrintDocumentAdapter(), pdfFolder, fileName);
        }

        // updateView receives the full file path, plus the relative folder and the bare name used
        // in the fragment's message.
        fragment.updateView(webView.getContext().getExternalFilesDir(PDF_FOLDER) + "/" + fileName, PDF_FOLDER, fileName);
    }

    /**
     * Returns true only when both the read and the write permission are granted.
     */
    private static boolean hasWritePermission(Activity context){
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                &&
                (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    private static boolean showWritePermission(Activity context){

        if (!hasWritePermission(context)) {
            ActivityCompat.requestPermissions(context, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    READ_WRITE_EXTERNAL_PERMISSION_REQUEST_CODE);
            return true;
        } else return false;
    }
}
