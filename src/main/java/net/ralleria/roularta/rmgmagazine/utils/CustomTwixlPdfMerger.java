/*
 * Merges several password-protected PDF files into one new encrypted PDF using PlugPDF. addFile
 * collects existing files in call order; merge then opens each one with the stored password,
 * copies all its pages in order onto a fresh document, encrypts that document with the same
 * password and saves it to the output path. The file list belongs to the instance and is never
 * cleared, so a second merge call uses the same inputs again.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import android.content.Context;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.kits.TwixlPDFMerger;
import com.allalin.androidreader.kits.TwixlPDFMergerException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomTwixlPdfMerger extends TwixlPDFMerger {


    private List<File> list;
    private String pdfPassword;


    public CustomTwixlPdfMerger(Context context, String pdfPassword) {
        super(context);
        list = new ArrayList<>();
        this.pdfPassword = pdfPassword;
    }



    @Override
    public void addFile(File file) throws TwixlPDFMergerException {
        // Missing files are rejected when added, and merge checks each one again before opening
        // it.
        if (!file.exists()) {
            throw new TwixlPDFMergerException("Path not found: " + file.getPath());
        }

        list.add(file);
    }



    @Override
    public void merge(File outputFile, Context context) throws Exception {
        PDFDocument sourceDocument;
        // An empty list makes merge return without creating any output file.
        if (list.size() > 0) {
            try {
                // PlugPDF is initialised on every merge; an invalid license is logged and turned
                // into a TwixlPDFMergerException.
                PlugPDF.init(context, "YOUR_PLUGPDF_LICENSE_KEY"); //KEY FOR PDF
                PlugPDF.setUpdateCheckEnabled(false);
                PropertyManager.setMaximumZoomLevel(5.0D);
                PropertyManager.setPageGap(0);
            } catch (PlugPDFException.InvalidLicense invalidLicense) {
                TMLog.e(getClass(), "error ", invalidLicense);
                throw new TwixlPDFMergerException("Failed to initialize PlugPDF");
            }
            ArrayList<PDFDocument> sourceDocuments = new ArrayList<PDFDocument>();
            PDFDocument mergedDocument = new PDFDocument();
            for (int i = 0; ; i++) {
                if (i >= this.list.size()) {
                    // Refuses to overwrite an existing output, but this check runs only after all
                    // pages have been copied.
                    if (outputFile.exists()) {
                        throw new TwixlPDFMergerException("Output file already exists: " + outputFile.getPath());
                    }
                    // The same password serves as both user and owner password, and only the first
                    // permission flag is granted.
                    mergedDocument.setEncrypt(this.pdfPassword, this.pdfPassword, PDFDocument.getUserAccessPermissions(true, false, false, false, false, false, false));
                    mergedDocument.saveAsFile(outputFile.getAbsolutePath());
                    mergedDocument.release();
                    // Source documents stay open until the merged file is saved and released; then
                    // each one is released in turn.
                    for (int j = 0; ; j++) {
                        if (j >= sourceDocuments.size()) {
                            return;
                        }
                        sourceDocuments.get(j).release();
                    }

                }


                File inputFile = this.list.get(i);
                if (!inputFile.exists()) {
                    throw new TwixlPDFMergerException("Input file not found: " + inputFile.getPath());
                }
                // Each input is opened with the merger's single password, so all inputs must share
                // that password.
                sourceDocument = new PDFDocument(inputFile.getAbsolutePath(), this.pdfPassword);
                for (int k = 0; ; k++) {
                    if (k >= sourceDocument.getPageCount()) {
                        sourceDocuments.add(sourceDocument);
                        break;
                    }

                    // Pages are appended in order: inputs of 3 and 2 pages give a 5-page document
                    // with the first file's pages first.
                    mergedDocument.transplantPage(sourceDocument, k);
                }

            }
        }
    }
}
