/* Stand-in for Android's PDF renderer (pdfium has no native side under Robolectric): a Robolectric shadow that hands each page on to Apache PDFBox, which reads the page sizes and draws the page's content. */
package pdfrenderer;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        document = Loader.loadPDF(bytes.toByteArray());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = Shadow.newInstanceOf(PdfRenderer.Page.class);
        ShadowPage shadow = Shadow.extract(page);
        shadow.renderer = new PDFRenderer(document);
        shadow.index = index;
        shadow.page = document.getPage(index);
        return page;
    }

    /** Closes the document and, as Android's does, the file descriptor it was given. */
    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    /** A page: its size in points, turned as the page is shown, and its content drawn over the bitmap, fitted to it (the null transform). */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        PDFRenderer renderer;
        int index;
        PDPage page;

        @Implementation
        protected int getWidth() {
            return (int) (page.getRotation() % 180 == 0 ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
        }

        @Implementation
        protected int getHeight() {
            return (int) (page.getRotation() % 180 == 0 ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
        }

        @Implementation
        protected void render(Bitmap destination, android.graphics.Rect clip, android.graphics.Matrix transform, int mode) throws IOException {
            int width = destination.getWidth();
            int height = destination.getHeight();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setBackground(new java.awt.Color(0, true));
            renderer.renderPageToGraphics(index, graphics, (float) width / getWidth(), (float) height / getHeight());
            graphics.dispose();
            // The content goes over what the bitmap holds, as pdfium draws it.
            int[] pixels = new int[width * height];
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage sheet = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            sheet.setRGB(0, 0, width, height, pixels, 0, width);
            Graphics2D over = sheet.createGraphics();
            over.drawImage(image, 0, 0, null);
            over.dispose();
            destination.setPixels(sheet.getRGB(0, 0, width, height, pixels, 0, width), 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }
    }
}
