/*
 * Shows the progress and outcome of turning an HTML page into a PDF, then lets the user open the
 * generated file or its folder. On a fresh start the view loads MyApplication.pdfHtmlContent into
 * a WebView whose PdfWebViewClient prints it and then calls updateView with the file's path,
 * folder and name. Those three fields are the only state. Once set, they switch the screen to its
 * finished form and are read by openPDF. They survive a configuration change through the retained
 * instance and a recreated process through the saved bundle. openFolder and openPDF both look for
 * a handling app first, and if there is none they show a dialog and record a non-fatal error.
 */
package com.jalvitix.app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalvitix.app.R;
import com.jalvitix.app.utils.ThemeUtils;
import com.jalvitix.app.utils.TrackUtils;

import java.io.File;
import java.util.List;

public class PdfFragment extends Fragment implements View.OnClickListener {

    private ViewGroup openButtonsContainer;
    private View cannotOpenFolderOrPDF;
    private TextView cannotOpenFolderOrPDFMessage, loadingText;
    private String folder, fileName;

    public static final String FILE_PATH = "filePath", FOLDER = "folder", FILE_NAME = "fileName";
    private String filePath;

    public PdfFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Retaining the instance keeps filePath, folder and fileName across a configuration
        // change. onViewCreated then sees a non-null filePath and shows the finished state instead
        // of printing a second PDF.
        setRetainInstance(true);
        return inflater.inflate(R.layout.fragment_pdf, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ThemeUtils.setGradientTheme(getActivity(), view.findViewById(R.id.container));

        loadingText = view.findViewById(R.id.loadingText);

        openButtonsContainer = view.findViewById(R.id.openButtonsContainer);

        View openFolder = view.findViewById(R.id.openFolder);
        openFolder.setOnClickListener(this);
        View openPDF = view.findViewById(R.id.openPDF);
        openPDF.setOnClickListener(this);
        cannotOpenFolderOrPDF = view.findViewById(R.id.cannotOpenFolderOrPDF);
        cannotOpenFolderOrPDF.setOnClickListener(this);
        cannotOpenFolderOrPDFMessage = view.findViewById(R.id.cannotOpenFolderOrPDFMessage);

        // The bundle restores the same three fields when the fragment is recreated with saved
        // state; it is null on first creation, so the retained values stay as they are.
        if (savedInstanceState != null){
            filePath = savedInstanceState.getString(FILE_PATH);
            folder = savedInstanceState.getString(FOLDER);
            fileName = savedInstanceState.getString(FILE_NAME);
        }

        // A known path means the PDF already exists, so only the buttons and messages are
        // restored. Otherwise the page is loaded, and generation starts when PdfWebViewClient sees
        // the page finish.
        if (filePath != null){
            updateView(filePath, folder, fileName);
        } else {
            WebView webView = view.findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true); // enable javascript
            // The client keeps a reference to this fragment so it can call updateView once the
            // printed file's name is known.
            webView.setWebViewClient(new PdfWebViewClient(this, webView));
            webView.loadDataWithBaseURL("", MyApplication.pdfHtmlContent, "text/html", "UTF-8", "");
        }
    }

    public void openFolder(){
        TrackUtils.sendEvent("pdf_folder_open");

        // The path string, with no scheme, becomes the intent data together with a folder MIME
        // type.
        String urlFolderPath = requireContext().getExternalFilesDir(PdfWebViewClient.PDF_FOLDER).toString(); // open PDF folder
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(urlFolderPath), "resource/folder"); // a directory

        PackageManager packageManager = getActivity().getPackageManager();
        // The package manager is queried first, so the chooser is only shown when at least one
        // activity accepts this folder intent. The catch below still covers an activity that can't
        // be started between the query and the start.
        List list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            try {
                startActivity(Intent.createChooser(intent, getString(R.string.openFolder)));
            } catch (ActivityNotFoundException e) {
                // The fallback message appends the folder's relative location so the user can find
                // the files by hand.
                DialogUtils.showMessage(getActivity(), getString(R.string.noAppForFolders), getString(R.string.noAppForFoldersMessage) + "\n\n" + "Android/data/com.jalvitix.app/files/" + PdfWebViewClient.PDF_FOLDER);
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("PdfFragment: problem opening pdf folder"));
            }
        } else {
            DialogUtils.showMessage(getActivity(), getString(R.string.noAppForFolders), getString(R.string.noAppForFoldersMessage) + "\n\n" + "Android/data/com.jalvitix.app/files/" + PdfWebViewClient.PDF_FOLDER);
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("PdfFragment: problem opening pdf folder"));
        }
    }

    /**
     * Called by PdfWebViewClient after printing. It needs the views bound in onViewCreated, so it
     * must not run before that. The stored values are also what onSaveInstanceState writes out,
     * and the message string is formatted with folder and fileName.
     */
    public void updateView(String filePath, String folder, String fileName){
        this.filePath = filePath;
        this.folder = folder;
        this.fileName = fileName;
        openButtonsContainer.setVisibility(View.VISIBLE);
        loadingText.setText(getString(R.string.pdfGeneratedSuccessfully));
        cannotOpenFolderOrPDF.setVisibility(View.VISIBLE);
        cannotOpenFolderOrPDFMessage.setText(getString(R.string.cannotOpenFolderOrPDFMessage, folder, fileName));
    }

    public void openPDF(){
        TrackUtils.sendEvent("pdf_file_open");

        // filePath must already be set, either by updateView or from restored state. Stripping
        // "file:" turns a URI-like path into a plain filesystem path; a value without that prefix
        // passes unchanged.
        File file = new File(filePath.replace("file:", ""));

        MimeTypeMap mime = MimeTypeMap.getSingleton();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the path's extension through fileExt, so a path ending in
        // ".pdf" gets the type the map registers for "pdf". The getUriForFile call below needs the
        // authority to match a FileProvider declared by the app and the file to lie under one of
        // its configured paths; otherwise it throws IllegalArgumentException.
        String type = mime.getMimeTypeFromExtension(fileExt(filePath));
        // Share the file through the app's FileProvider instead of a file:// URI
        Uri pdfUri = FileProvider.getUriForFile(
                getActivity(),
                getActivity().getPackageName() + ".utils.GenericFileProvider",
                file);

        intent.setDataAndType(pdfUri, type);
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving viewer read the content URI without
        // any storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager packageManager = getActivity().getPackageManager();
        List list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // This uses the same pattern as openFolder: query first, start the activity, and fall back
        // to a dialog showing the raw path if nothing can handle it.
        if (list.size() > 0) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DialogUtils.showMessage(getActivity(), getString(R.string.noAppForPdf), getString(R.string.noAppForPdfMessage) + "\n\n" + filePath);
                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("PdfFragment: problem opening pdf file"));
            }
        } else{
            DialogUtils.showMessage(getActivity(), getString(R.string.noAppForPdf), getString(R.string.noAppForPdfMessage) + "\n\n" + filePath);
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("PdfFragment: problem opening pdf file"));
        }
    }


    /**
     * Extracts a lower-case extension from a path or URL, or returns null when there is no dot.
     * The query string is cut first, then anything after a "%" or "/" inside the extension.
     * Example: "a/Report.PDF?x=1" becomes "a/Report.PDF", then "PDF", then "pdf"; "dir.v2/file"
     * gives "v2/file" and then "v2".
     */
    private static String fileExt(String url) {
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.contains("%")) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.contains("/")) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }

    @Override
    public void onClick(View view){
        // Each button either opens something or, for the cannotOpenFolderOrPDF row, toggles the
        // explanatory message between visible and gone.
        switch (view.getId()){
            case R.id.openFolder:
                openFolder();
                break;

            case R.id.openPDF:
                openPDF();
                break;

            case R.id.cannotOpenFolderOrPDF:
                cannotOpenFolderOrPDFMessage.setVisibility(cannotOpenFolderOrPDFMessage.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save the location of the generated PDF
        savedInstanceState.putString(FILE_PATH, filePath);
        // Before generation finishes all three values are null, so a fragment restored from this
        // bundle has a null filePath and generates the PDF again.
        savedInstanceState.putString(FOLDER, folder);
        savedInstanceState.putString(FILE_NAME, fileName);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }
}
