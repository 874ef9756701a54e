package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Writes the pages of a PrintDocumentAdapter into a PDF file without the system print dialog. It
 * lives in android.print because the layout and write callbacks can only be created from here.
 */
public class PdfPrint {

    private static final String TAG = PdfPrint.class.getSimpleName();
    private final PrintAttributes printAttributes;

    public PdfPrint(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    /**
     * Lays out the document with the attributes given to the constructor, then writes all its pages
     * to directory/fileName. Both steps finish asynchronously; failures are only logged.
     */
    public void print(final PrintDocumentAdapter printAdapter, final File directory, final String fileName) {
        printAdapter.onLayout(null, printAttributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor descriptor = open(directory, fileName);
                if (descriptor == null) {
                    return;
                }
                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        close(descriptor);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        Log.e(TAG, "Writing " + fileName + " failed: " + error);
                        close(descriptor);
                    }

                    @Override
                    public void onWriteCancelled() {
                        close(descriptor);
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                Log.e(TAG, "Layout of " + fileName + " failed: " + error);
            }
        }, null);
    }

    private static ParcelFileDescriptor open(File directory, String fileName) {
        directory.mkdirs();
        try {
            return ParcelFileDescriptor.open(new File(directory, fileName),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException e) {
            Log.e(TAG, "Cannot open " + fileName, e);
            return null;
        }
    }

    private static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot close the PDF file", e);
        }
    }
}
