/*
 * Runs a print request through its PrintDocumentAdapter in the order the system uses. It calls
 * onStart, then onLayout with attributes built from the request, and, once layout reports
 * finished, onWrite of all pages into a fresh cache file. A finished write adds the file to
 * WRITTEN and counts its pages with PdfRenderer. Each outcome, including a layout or write
 * failure, is printed and followed by onFinish.
 */
package io.dcloud.HBuilder;

import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The system's print spooler in runs and tests (Robolectric has none): a job runs its adapter as the
 * system would (start, layout on the job's page size, write of all pages into a file, finish) and
 * prints what was written; the files are kept here.
 */
@Implements(PrintManager.class)
public class PrintSpooler {
    /**
     * Holds the files in the order their writes finished, in a list that can be read from any
     * thread.
     */
    public static final List<File> WRITTEN = new CopyOnWriteArrayList<>();

    @Implementation
    protected PrintJob print(final String name, final PrintDocumentAdapter adapter, PrintAttributes requested) {
        // A missing request or media size gives ISO A4, and a zero colour mode gives monochrome;
        // the resolution is always 300 dpi and the margins are always none.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(requested != null && requested.getMediaSize() != null ? requested.getMediaSize() : PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(requested != null && requested.getColorMode() != 0 ? requested.getColorMode() : PrintAttributes.COLOR_MODE_MONOCHROME)
                .setResolution(new PrintAttributes.Resolution("300", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // Numbered from the files written so far: after two written jobs, the next one goes to
        // print-job-3.pdf in the app's cache directory.
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "print-job-" + (WRITTEN.size() + 1) + ".pdf");
        System.out.println("== print job \"" + name + "\" on " + attributes.getMediaSize().getId());
        adapter.onStart();
        // The old attributes are null, as they are for a first layout.
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                // Truncation clears any file already under this name, so no old bytes trail the
                // new document.
                try (ParcelFileDescriptor out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            WRITTEN.add(file);
                            // PdfRenderer throws IOException on a file it cannot read as a PDF,
                            // and that is reported instead of a page count.
                            try (PdfRenderer written = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
                                finish(adapter, "written: " + file.length() + " bytes, " + written.getPageCount() + " pages");
                            } catch (IOException e) {
                                finish(adapter, "written: " + file.length() + " bytes, not a PDF (" + e.getMessage() + ")");
                            }
                        }

                        @Override
                        public void onWriteFailed(CharSequence error) {
                            finish(adapter, "write failed: " + error);
                        }
                    });
                } catch (IOException e) {
                    // An error opening the file is reported as a write failure, and onFinish still
                    // runs.
                    finish(adapter, "write failed: " + e);
                }
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                finish(adapter, "layout failed: " + error);
            }
        }, new Bundle());
        return null;
    }

    /**
     * Each callback path of a job ends here, so the adapter gets onFinish right after its outcome
     * is printed.
     */
    private static void finish(PrintDocumentAdapter adapter, String outcome) {
        System.out.println("== print job " + outcome);
        adapter.onFinish();
    }
}
