/*
 * Stand-in for the EBookDroid PDF codec (the native document of a PDF book): a plain replacement
 * that hands the page count, the page sizes, the outline and the page bitmaps on to Apache PDFBox
 * 3.0.8. Pages are drawn with java.awt (a JVM, such as Robolectric's host) and copied into an
 * android.graphics.Bitmap.
 */
package org.ebookdroid.droids.pdf.codec;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.ebookdroid.core.codec.OutlineLink;

public class PdfDocument implements Closeable {

    private final PDDocument document;

    private final PDFRenderer renderer;

    private PdfDocument(final PDDocument document) {
        this.document = document;
        this.renderer = new PDFRenderer(document);
    }

    /** Opens a PDF file; the file stays in use until close(). */
    public static PdfDocument open(final File file) throws IOException {
        return new PdfDocument(Loader.loadPDF(file));
    }

    public synchronized int getPageCount() {
        return document.getNumberOfPages();
    }

    /** Width of page index (0-based) in points, as shown (rotation applied). */
    public synchronized float getPageWidth(final int index) {
        final PDPage page = document.getPage(index);
        final PDRectangle box = page.getCropBox();
        return isSideways(page) ? box.getHeight() : box.getWidth();
    }

    /** Height of page index (0-based) in points, as shown (rotation applied). */
    public synchronized float getPageHeight(final int index) {
        final PDPage page = document.getPage(index);
        final PDRectangle box = page.getCropBox();
        return isSideways(page) ? box.getWidth() : box.getHeight();
    }

    private static boolean isSideways(final PDPage page) {
        return page.getRotation() % 180 != 0;
    }

    /** The outline in reading order, nested entries after their parent; empty when there is none. */
    public synchronized List<OutlineLink> getOutline() {
        final List<OutlineLink> links = new ArrayList<OutlineLink>();
        final PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
        if (outline != null) {
            addChildren(outline, 0, links);
        }
        return links;
    }

    private void addChildren(final PDOutlineNode node, final int level, final List<OutlineLink> links) {
        for (final PDOutlineItem item : node.children()) {
            int target = 0;
            try {
                final PDPage page = item.findDestinationPage(document);
                if (page != null) {
                    target = document.getPages().indexOf(page) + 1;
                }
            } catch (final IOException e) {
                // an entry whose destination cannot be read keeps no page
            }
            final String title = item.getTitle();
            links.add(new OutlineLink(title != null ? title : "", level, target));
            addChildren(item, level + 1, links);
        }
    }

    /**
     * Draws page index (0-based) at scale pixels per point and returns it as an ARGB_8888
     * bitmap of round(width * scale) x round(height * scale) pixels.
     */
    public synchronized Bitmap renderPage(final int index, final float scale) throws IOException {
        final BufferedImage image = renderer.renderImage(index, scale, ImageType.RGB);
        final int w = image.getWidth();
        final int h = image.getHeight();
        final int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    @Override
    public synchronized void close() throws IOException {
        document.close();
    }
}
