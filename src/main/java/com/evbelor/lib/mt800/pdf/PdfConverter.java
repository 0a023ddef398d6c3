package com.evbelor.lib.mt800.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Renders a page of a PDF file to a white bitmap of the given width.
 */
public class PdfConverter {

    public PdfConverter(Context context) {
    }

    /** The page, or null when the file cannot be read or has no such page. */
    public Bitmap toBitmap(File pdf, int pageIndex, int width) {
        try (ParcelFileDescriptor file = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(file)) {
            if (pageIndex < 0 || pageIndex >= renderer.getPageCount()) {
                return null;
            }
            try (PdfRenderer.Page page = renderer.openPage(pageIndex)) {
                int height = Math.max(1, width * page.getHeight() / page.getWidth());
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                return bitmap;
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
