// Stand-in for the Radaee PDF SDK (com.radaee.pdf.Document): a document whose page count and page
// sizes are read from the real PDF file (with the PlugPDF stand-in's PDFDocument, on the served
// PDFBox, which decrypts with the password given); pages are drawn plain. Link annotations added
// through Page live in memory for as long as the document is open.
package com.radaee.pdf;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PlugPDFException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Document {

    private PDFDocument document;
    private Page[] pages;
    private String cachePath;

    /**
     * Opens the file. Returns 0 on success, -10 when the file cannot be read, -3 when it is not a
     * PDF with readable pages (or the password does not open it).
     */
    public int Open(String path, String password) {
        Close();
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            return -10;
        }
        try {
            document = new PDFDocument(data, data.length, password);
        } catch (PlugPDFException e) {
            // Radaee's Open returns -1 when the file needs a password; this stub returns -3 for a
            // missing or wrong password as well.
            return -3;
        }
        pages = new Page[document.getPageCount()];
        return 0;
    }

    /** Forgets the file and its annotations; a closed document has no pages. */
    public void Close() {
        document = null;
        pages = null;
        cachePath = null;
    }

    /** Kept only: the stand-in renders plain pages and needs no cache file. */
    public void SetCache(String path) {
        cachePath = path;
    }

    public int GetPageCount() {
        return document == null ? 0 : document.getPageCount();
    }

    /** Page width in points, as displayed (rotation applied). */
    public float GetPageWidth(int pageno) {
        return document.getPageSize(pageno).x;
    }

    /** Page height in points, as displayed (rotation applied). */
    public float GetPageHeight(int pageno) {
        return document.getPageSize(pageno).y;
    }

    /** The page, the same object on every call; null when the number is out of range. */
    public synchronized Page GetPage(int pageno) {
        if (pages == null || pageno < 0 || pageno >= pages.length) {
            return null;
        }
        if (pages[pageno] == null) {
            pages[pageno] = new Page();
        }
        return pages[pageno];
    }
}
