// Stand-in for the PDF SDK (com.epapyrus.plugpdf): a document whose page count, page sizes and
// outline and web links are read from the real PDF file with the served PDFBox (which decrypts
// with the password given); pages are drawn plain (white). For merging, the document keeps the
// sizes of transplanted pages, and saveAsFile writes (with PDFBox) a PDF of blank pages with
// those sizes, without encryption.
package com.epapyrus.plugpdf.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.epapyrus.plugpdf.core.annotation.AnnotLink;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PDFDocument {

    /** Page sizes in points, {width, height}, in page order. */
    private final List<float[]> pageSizes;
    private final List<OutlineItem> outline;
    private final List<Link> links;
    private boolean released;
    private String userPassword;
    private String ownerPassword;
    private int permissions;

    /** An empty document, to be filled with transplantPage. */
    public PDFDocument() {
        pageSizes = new ArrayList<>();
        outline = new ArrayList<>();
        links = new ArrayList<>();
    }

    public PDFDocument(String path, String password) throws PlugPDFException {
        this(readFile(path), password);
    }

    public PDFDocument(byte[] data, int length, String password) throws PlugPDFException {
        this(copy(data, length), password);
    }

    private PDFDocument(byte[] data, String password) throws PlugPDFException {
        this();
        try (PDDocument pdf = PDDocument.load(data, password)) {
            for (PDPage page : pdf.getPages()) {
                PDRectangle box = page.getMediaBox();
                boolean turned = page.getRotation() % 180 == 90;
                pageSizes.add(turned ? new float[] {box.getHeight(), box.getWidth()}
                        : new float[] {box.getWidth(), box.getHeight()});
                for (PDAnnotation annot : page.getAnnotations()) {
                    if (annot instanceof PDAnnotationLink link && link.getAction() instanceof PDActionURI uri
                            && annot.getRectangle() != null) {
                        links.add(new Link(pageSizes.size() - 1, annot.getRectangle(), uri.getURI()));
                    }
                }
            }
            addOutline(pdf, pdf.getDocumentCatalog().getDocumentOutline(), 0);
        } catch (IOException e) {
            throw new PlugPDFException("cannot read the PDF", e);
        }
        if (pageSizes.isEmpty()) {
            throw new PlugPDFException("no pages found");
        }
    }

    /** A web link on a page: its /Rect in page points and its address. */
    private record Link(int pageIdx, PDRectangle rect, String uri) {
    }

    /** Adds the node's items in order, each followed by its children (depth + 1). */
    private void addOutline(PDDocument pdf, PDOutlineNode node, int depth) throws IOException {
        for (PDOutlineItem item = node == null ? null : node.getFirstChild(); item != null;
                item = item.getNextSibling()) {
            PDPage page = item.findDestinationPage(pdf);
            outline.add(new OutlineItem(item.getTitle() == null ? "" : item.getTitle(),
                    page == null ? -1 : pdf.getPages().indexOf(page), depth));
            addOutline(pdf, item, depth + 1);
        }
    }

    private static byte[] readFile(String path) throws PlugPDFException {
        if (path == null) {
            throw new PlugPDFException("no path given");
        }
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new PlugPDFException("cannot read " + path, e);
        }
    }

    private static byte[] copy(byte[] data, int length) throws PlugPDFException {
        if (data == null) {
            throw new PlugPDFException("no data given");
        }
        byte[] result = new byte[Math.max(0, Math.min(length, data.length))];
        System.arraycopy(data, 0, result, 0, result.length);
        return result;
    }

    public int getPageCount() {
        return pageSizes.size();
    }

    /** Page size in points: x is the width, y the height (as displayed, after rotation). */
    public PointF getPageSize(int pageIdx) {
        float[] size = page(pageIdx);
        return new PointF(size[0], size[1]);
    }

    /** Outline entries in document order, nested ones with a larger depth; empty if none. */
    public List<OutlineItem> getOutline() {
        checkOpen();
        return new ArrayList<>(outline);
    }

    /**
     * The web link whose /Rect holds the point (page points, origin bottom left), as an AnnotLink
     * with destination "URI:" + address; null if none.
     */
    public AnnotLink getLinkAt(int pageIdx, float x, float y) {
        checkOpen();
        for (Link link : links) {
            if (link.pageIdx() == pageIdx && link.rect().contains(x, y)) {
                return new AnnotLink("URI:" + link.uri());
            }
        }
        return null;
    }

    /**
     * Draws the page plain: the top-left width x height area of the bitmap is filled white, with
     * background as its alpha (0 transparent to 255 opaque). The four values x0..y1 choose the
     * part of the page to render; a plain page looks the same everywhere, so they are not used.
     */
    public void drawPage(int pageIdx, Bitmap bitmap, int x0, int y0, int x1, int y1,
            int width, int height, double background) {
        page(pageIdx);
        int alpha = (int) Math.max(0, Math.min(255, Math.round(background)));
        int right = Math.min(width, bitmap.getWidth());
        int bottom = Math.min(height, bitmap.getHeight());
        if (right <= 0 || bottom <= 0) {
            return;
        }
        int color = Color.argb(alpha, 255, 255, 255);
        if (right == bitmap.getWidth() && bottom == bitmap.getHeight()) {
            bitmap.eraseColor(color);
            return;
        }
        int[] row = new int[right];
        Arrays.fill(row, color);
        for (int y = 0; y < bottom; y++) {
            bitmap.setPixels(row, 0, right, 0, y, right, 1);
        }
    }

    public boolean wasReleased() {
        return released;
    }

    public void release() {
        released = true;
    }

    /** Appends page pageIdx of source to this document (its size only; pages are plain). */
    public void transplantPage(PDFDocument source, int pageIdx) {
        checkOpen();
        pageSizes.add(source.page(pageIdx).clone());
    }

    /** Kept only: the stand-in writes files without encryption. */
    public void setEncrypt(String userPassword, String ownerPassword, int permissions) {
        this.userPassword = userPassword;
        this.ownerPassword = ownerPassword;
        this.permissions = permissions;
    }

    /**
     * Permission bits in the order print, modify, copy, annotate, fill forms, extract for
     * accessibility, assemble (the PDF permission flags 3, 4, 5, 6, 9, 10, 11).
     */
    public static int getUserAccessPermissions(boolean print, boolean modify, boolean copy,
            boolean annotate, boolean fillForms, boolean extractForAccessibility, boolean assemble) {
        int bits = 0;
        bits |= print ? 1 << 2 : 0;
        bits |= modify ? 1 << 3 : 0;
        bits |= copy ? 1 << 4 : 0;
        bits |= annotate ? 1 << 5 : 0;
        bits |= fillForms ? 1 << 8 : 0;
        bits |= extractForAccessibility ? 1 << 9 : 0;
        bits |= assemble ? 1 << 10 : 0;
        return bits;
    }

    /** Writes a PDF of blank pages with this document's page sizes. */
    public void saveAsFile(String path) throws PlugPDFException {
        checkOpen();
        try (PDDocument pdf = new PDDocument()) {
            for (float[] size : pageSizes) {
                pdf.addPage(new PDPage(new PDRectangle(size[0], size[1])));
            }
            pdf.save(path);
        } catch (IOException e) {
            throw new PlugPDFException("cannot write " + path, e);
        }
    }

    private float[] page(int pageIdx) {
        checkOpen();
        if (pageIdx < 0 || pageIdx >= pageSizes.size()) {
            throw new IndexOutOfBoundsException("page " + pageIdx + " of " + pageSizes.size());
        }
        return pageSizes.get(pageIdx);
    }

    private void checkOpen() {
        if (released) {
            throw new IllegalStateException("document was released");
        }
    }
}
